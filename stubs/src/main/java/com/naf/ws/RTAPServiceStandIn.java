// Stand-in for the NAF authentication operator's RTAP service (the remote server behind
// com.naf.ws.RTAPServiceInterface), answering from what the caller sends. Its main publishes it
// as the RTAPService SOAP endpoint on this machine, the address the server's NAF endpoint URL
// names (with "?wsdl"): java com.naf.ws.RTAPServiceStandIn [address [providerKeyHex [registrationUrl]]].
//
// It keeps, in memory, the users registered by deviceRegistrationRequest and the devices linked by
// linkRequest. A device's seed is HMAC-SHA1(provider key, device id); its 2FA data are RFC 6238
// TOTP codes (HMAC-SHA1 via javax.crypto, 30-second steps, 6 digits) over that seed, with the
// challenge (challenge/response devices) or the hashed transaction data (transaction signing)
// after the counter in the HMAC. The validity window is the number of steps either side.
// 2FA data come as ASCII digits or as HEX of them; end-to-end encrypted data are not supported.
//
// Status codes: 0 success, 101 unknown device, 102 device not linked with that device type,
// 201 device locked out (after 5 failures in a row), 202 revoked, 203 suspended,
// 301 verification failed, 302 code already used, 401 end user not registered, 999 other errors.
package com.naf.ws;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "RTAPService", portName = "RTAPServicePort", targetNamespace = "http://ws.naf.com/",
		endpointInterface = "com.naf.ws.RTAPServiceInterface")
public class RTAPServiceStandIn implements RTAPServiceInterface {

	private static final String OK = "0";
	private static final String INVALID_DEVICE_ID = "101";
	private static final String INVALID_DEVICE_TYPE = "102";
	private static final String LOCKED_OUT = "201";
	private static final String VERIFICATION_FAILED = "301";
	private static final String CODE_REUSED = "302";
	private static final String ACCOUNT_NOT_ENABLED = "401";
	private static final String OTHER = "999";

	private static final int STEP_SECONDS = 30;
	private static final int DIGITS = 6;
	private static final int MAX_FAILURES = 5;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final class Link {
		String userName;
		String status = OK;
		int failures;
		long lastStep;
		String challenge;
	}

	private final byte[] providerKey;
	private final String registrationUrl;
	/** userIdentifier -> userIdentifierFlag */
	private final Map<String, String> registeredUsers = new HashMap<String, String>();
	/** deviceId -> (deviceType -> link) */
	private final Map<String, Map<String, Link>> links = new HashMap<String, Map<String, Link>>();

	/**
	 * @param providerKey key the device seeds are derived from
	 * @param registrationUrl page where a registered user registers a device, given back in the
	 *            device registration answer
	 */
	public RTAPServiceStandIn(byte[] providerKey, String registrationUrl) {
		this.providerKey = providerKey.clone();
		this.registrationUrl = registrationUrl;
	}

	public static void main(String[] args) {
		String address = args.length > 0 ? args[0] : "http://localhost:8181/RTAPService";
		byte[] key = java.util.HexFormat.of().parseHex(args.length > 1 ? args[1] : "00");
		String registrationUrl = args.length > 2 ? args[2] : "http://localhost:8181/register";
		Endpoint.publish(address, new RTAPServiceStandIn(key, registrationUrl));
		System.out.println("RTAPService stand-in on " + address + "?wsdl");
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String[] status(String code, String message) {
		return new String[] { code, message };
	}

	// ------------------------------------------------------------ users and links

	@Override
	public synchronized DeviceRegistrationResponse deviceRegistrationRequest(String userIdentifierFlag, String userIdentifier,
			String aoId, String spId) {
		DeviceRegistrationResponse r = new DeviceRegistrationResponse();
		if (empty(userIdentifierFlag) || empty(userIdentifier) || empty(aoId) || empty(spId)) {
			r.setStatusCode(OTHER);
			r.setStatusMessage("Missing parameter");
			return r;
		}
		registeredUsers.put(userIdentifier, userIdentifierFlag);
		r.setStatusCode(OK);
		r.setStatusMessage("User " + userIdentifier + " registered");
		r.setUrlMessage(registrationUrl + "?sp=" + spId + "&user=" + userIdentifier);
		return r;
	}

	@Override
	public synchronized VerificationResponse verificationRequest(String nafUserName, String userIdentifier,
			String userIdentifierFlag, String aoId, String spId) {
		VerificationResponse r = new VerificationResponse();
		String flag = userIdentifier == null ? null : registeredUsers.get(userIdentifier);
		if (empty(nafUserName) || flag == null || !flag.equals(userIdentifierFlag)) {
			r.setStatusCode(ACCOUNT_NOT_ENABLED);
			r.setStatusMessage("End user " + nafUserName + " is not registered with identifier " + userIdentifier);
			return r;
		}
		r.setStatusCode(OK);
		r.setStatusMessage("End user " + nafUserName + " verified");
		return r;
	}

	@Override
	public synchronized LinkResponse linkRequest(String nafUserName, String deviceId, String deviceType, String aoId,
			String spId, String twoFAData, String e2eeFlag, String twoFADataEncoding, String validityWindows, String challenge) {
		LinkResponse r = new LinkResponse();
		String[] s;
		if (empty(nafUserName) || empty(deviceId) || empty(deviceType)) {
			s = status(OTHER, "Missing parameter");
		} else {
			Map<String, Link> byType = links.get(deviceId);
			Link existing = byType == null ? null : byType.get(deviceType);
			if (existing != null && !existing.userName.equals(nafUserName)) {
				s = status(OTHER, "Device " + deviceId + " is linked to another user");
			} else {
				Link link = existing != null ? existing : new Link();
				link.userName = nafUserName;
				byte[] extra = empty(challenge) ? null : utf8(challenge);
				s = check(link, deviceId, twoFAData, e2eeFlag, twoFADataEncoding, validityWindows, extra);
				if (OK.equals(s[0])) {
					if (byType == null) {
						byType = new HashMap<String, Link>();
						links.put(deviceId, byType);
					}
					byType.put(deviceType, link);
					s = status(OK, "Device " + deviceId + " linked to " + nafUserName);
				}
			}
		}
		r.setStatusCode(s[0]);
		r.setStatusMessage(s[1]);
		return r;
	}

	@Override
	public synchronized UnlinkingResponse unlinkingRequest(String deviceId, String deviceType, String aoId, String spId,
			String reasonCode, String remark) {
		UnlinkingResponse r = new UnlinkingResponse();
		Map<String, Link> byType = deviceId == null ? null : links.get(deviceId);
		if (byType == null) {
			r.setStatusCode(INVALID_DEVICE_ID);
			r.setStatusMessage("Device " + deviceId + " is not linked");
		} else if (byType.remove(deviceType) == null) {
			r.setStatusCode(INVALID_DEVICE_TYPE);
			r.setStatusMessage("Device " + deviceId + " is not linked as " + deviceType);
		} else {
			if (byType.isEmpty()) {
				links.remove(deviceId);
			}
			r.setStatusCode(OK);
			r.setStatusMessage("Device " + deviceId + " unlinked as " + deviceType + ", reason " + reasonCode);
		}
		return r;
	}

	private Link linked(String deviceId, String deviceType, String[] out) {
		Map<String, Link> byType = deviceId == null ? null : links.get(deviceId);
		if (byType == null) {
			out[0] = INVALID_DEVICE_ID;
			out[1] = "Device " + deviceId + " is not linked";
			return null;
		}
		Link link = byType.get(deviceType);
		if (link == null) {
			out[0] = INVALID_DEVICE_TYPE;
			out[1] = "Device " + deviceId + " is not linked as " + deviceType;
		}
		return link;
	}

	// ------------------------------------------------------------ challenges and 2FA data

	@Override
	public synchronized ChallengeResponse challengeRequest(String deviceId, String deviceType, String aoId, String spId,
			String requestType) {
		ChallengeResponse r = new ChallengeResponse();
		String[] s = new String[2];
		Link link = linked(deviceId, deviceType, s);
		if ("1".equals(requestType) && link == null) {
			r.setStatusCode(s[0]);
			r.setStatusMessage(s[1]);
			return r;
		}
		byte[] b = new byte[4];
		RANDOM.nextBytes(b);
		String challenge = hex(b);
		if (link != null) {
			link.challenge = challenge;
		}
		r.setStatusCode(OK);
		r.setStatusMessage("Challenge issued");
		r.setChallenge(challenge);
		return r;
	}

	@Override
	public synchronized AuthenticationResponse authenticationRequest(String deviceId, String deviceType, String aoId,
			String spId, String twoFAData, String e2eeFlag, String twoFADataEncoding, String validityWindows, String challenge) {
		AuthenticationResponse r = new AuthenticationResponse();
		String[] s = new String[2];
		Link link = linked(deviceId, deviceType, s);
		if (link != null) {
			String c = !empty(challenge) ? challenge : link.challenge;
			s = check(link, deviceId, twoFAData, e2eeFlag, twoFADataEncoding, validityWindows, empty(c) ? null : utf8(c));
			if (OK.equals(s[0])) {
				link.challenge = null;
			}
		}
		r.setStatusCode(s[0]);
		r.setStatusMessage(s[1]);
		return r;
	}

	@Override
	public synchronized TransactionSigningVerificationResponse transactionSigningVerificationRequest(String deviceId,
			String deviceType, String aoId, String spId, String twoFAData, String e2eeFlag, String twoFADataEncoding,
			String hashedTransactionInfo, String validityWindows) {
		TransactionSigningVerificationResponse r = new TransactionSigningVerificationResponse();
		String[] s = new String[2];
		Link link = linked(deviceId, deviceType, s);
		if (link != null) {
			s = empty(hashedTransactionInfo) ? status(OTHER, "Transaction data missing")
					: check(link, deviceId, twoFAData, e2eeFlag, twoFADataEncoding, validityWindows, utf8(hashedTransactionInfo));
		}
		r.setStatusCode(s[0]);
		r.setStatusMessage(s[1]);
		return r;
	}

	/** Checks 2FA data for a linked (or being linked) device and updates its counters. */
	private String[] check(Link link, String deviceId, String twoFAData, String e2eeFlag, String encoding,
			String validityWindows, byte[] extra) {
		if (!OK.equals(link.status)) {
			return status(link.status, "Device " + deviceId + " is not active");
		}
		if ("1".equals(e2eeFlag) || "Y".equalsIgnoreCase(e2eeFlag) || "true".equalsIgnoreCase(e2eeFlag)) {
			return status(OTHER, "End-to-end encrypted 2FA data are not supported");
		}
		String code = twoFAData;
		if ("HEX".equalsIgnoreCase(encoding) && code != null) {
			byte[] b = unhex(code);
			code = b == null ? null : new String(b, StandardCharsets.US_ASCII);
		} else if (encoding != null && !"ASCII".equalsIgnoreCase(encoding)) {
			return status(OTHER, "Unknown 2FA data encoding " + encoding);
		}
		int window = 1;
		try {
			window = Math.max(0, Integer.parseInt(validityWindows.trim()));
		} catch (RuntimeException e) {
			// no usable window given, keep 1 step
		}
		byte[] seed = hmac(providerKey, utf8(deviceId));
		long now = System.currentTimeMillis() / 1000 / STEP_SECONDS;
		long match = Long.MIN_VALUE;
		if (code != null && code.length() == DIGITS) {
			for (int d = 0; d <= window && match == Long.MIN_VALUE; d++) {
				if (code.equals(totp(seed, now + d, extra))) {
					match = now + d;
				} else if (d > 0 && code.equals(totp(seed, now - d, extra))) {
					match = now - d;
				}
			}
		}
		if (match == Long.MIN_VALUE) {
			link.failures++;
			if (link.failures >= MAX_FAILURES) {
				link.status = LOCKED_OUT;
				return status(LOCKED_OUT, "Device " + deviceId + " locked out after " + link.failures + " failures");
			}
			return status(VERIFICATION_FAILED, "2FA data not valid for device " + deviceId);
		}
		if (match <= link.lastStep) {
			return status(CODE_REUSED, "2FA data already used for device " + deviceId);
		}
		link.lastStep = match;
		link.failures = 0;
		return status(OK, "2FA data valid for device " + deviceId);
	}

	// ------------------------------------------------------------ crypto helpers

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] hmac(byte[] key, byte[]... parts) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			for (byte[] p : parts) {
				mac.update(p);
			}
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** RFC 6238 TOTP (RFC 4226 over the step number), with optional extra input after the counter. */
	private static String totp(byte[] seed, long step, byte[] extra) {
		byte[] counter = ByteBuffer.allocate(8).putLong(step).array();
		byte[] h = extra == null ? hmac(seed, counter) : hmac(seed, counter, extra);
		int off = h[h.length - 1] & 0xf;
		int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	private static byte[] unhex(String s) {
		if ((s.length() & 1) != 0) {
			return null;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
