package com.galtenex.am.core.auth;

import com.galtenex.am.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A RADIUS client (RFC 2865) for password authentication: sends an Access-Request holding the
 * user name, the password hidden with the shared secret (PAP) and the attributes the caller adds,
 * and reads the server's answer: its code (2 = Access-Accept, 3 = Access-Reject, 11 =
 * Access-Challenge), Reply-Message and other attributes.
 * <p>
 * One instance serves one user; close it when done. The accounting port is not used: this
 * client only authenticates.
 */
public class RadiusClient {

	static Logger logger = Logger.getLogger(RadiusClient.class);

	public static final int ACCESS_REQUEST = 1;

	private static final int ATTR_USER_NAME = 1;
	private static final int ATTR_USER_PASSWORD = 2;
	private static final int ATTR_REPLY_MESSAGE = 18;

	/**
	 * How long to wait for the server's answer, in milliseconds; on expiry the socket throws
	 * SocketTimeoutException.
	 */
	private static final int SOCKET_TIMEOUT_MILLIS = 10000;

	private static final int MAX_PACKET_LENGTH = 4096;

	private static final SecureRandom random = new SecureRandom();

	private final InetAddress host;
	private final int authenticationPort;
	private final byte[] sharedSecret;
	private final String userName;
	private final DatagramSocket socket;

	private String replyMessage;
	private final Map<Integer, byte[]> responseAttributes = new HashMap<Integer, byte[]>();

	public RadiusClient(String hostName, int authenticationPort, int accountingPort, String sharedSecret, String userName)
			throws IOException {
		this.host = InetAddress.getByName(hostName);
		this.authenticationPort = authenticationPort;
		this.sharedSecret = EncodingUtil.toBytes(sharedSecret);
		this.userName = userName;
		this.socket = new DatagramSocket();
		this.socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
	}

	/**
	 * Writes one attribute (type, length, value) to attributes, to be sent with the request.
	 */
	public void setAttribute(int type, byte[] value, ByteArrayOutputStream attributes) {
		// 253 is the largest value a one-byte length can carry, because the length also counts the
		// type and length bytes: 253 + 2 = 255.
		if (value.length > 253) {
			throw new IllegalArgumentException("RADIUS attribute " + type + " is longer than 253 bytes");
		}
		attributes.write(type);
		// The length covers the two header bytes, so a 5-byte value is written with length 7.
		attributes.write(value.length + 2);
		attributes.write(value, 0, value.length);
	}

	/**
	 * Sends an Access-Request for the user with the given password and the attributes written with
	 * setAttribute, and waits for the answer.
	 *
	 * @return the code of the server's answer
	 */
	public int authenticate(String password, ByteArrayOutputStream attributes) throws IOException {
		// Cleared first so that an answer from an earlier call never leaks into this one, even
		// when this call fails.
		replyMessage = null;
		responseAttributes.clear();

		// The identifier is one byte, 0 to 255; answers carrying any other identifier are skipped
		// below.
		int identifier = random.nextInt(256);
		byte[] requestAuthenticator = new byte[16];
		// A new authenticator for each request; both the hidden password and the expected response
		// authenticator depend on it.
		random.nextBytes(requestAuthenticator);

		ByteArrayOutputStream requestAttributes = new ByteArrayOutputStream();
		setAttribute(ATTR_USER_NAME, EncodingUtil.toBytes(userName), requestAttributes);
		setAttribute(ATTR_USER_PASSWORD, hidePassword(EncodingUtil.toBytes(password), requestAuthenticator), requestAttributes);
		if (attributes != null) {
			// Caller attributes always follow User-Name and User-Password in the packet.
			attributes.writeTo(requestAttributes);
		}

		byte[] request = toPacket(ACCESS_REQUEST, identifier, requestAuthenticator, requestAttributes.toByteArray());
		socket.send(new DatagramPacket(request, request.length, host, authenticationPort));

		// A datagram longer than the buffer is cut to its size by receive.
		byte[] buffer = new byte[MAX_PACKET_LENGTH];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			// Each receive waits up to SOCKET_TIMEOUT_MILLIS, so every skipped packet starts a new
			// wait.
			socket.receive(packet);
			// Only the received bytes are copied, because the buffer is reused for every packet.
			byte[] response = Arrays.copyOf(packet.getData(), packet.getLength());
			// 20 bytes is the header: code, identifier, two length bytes and a 16-byte
			// authenticator.
			if (response.length < 20 || (response[1] & 0xff) != identifier) {
				// not the answer to this request
				logger.debug("Ignored RADIUS packet of " + response.length + " bytes from " + packet.getAddress());
				continue;
			}
			// Big-endian length from bytes 2 and 3; any bytes past it are dropped below.
			int length = ((response[2] & 0xff) << 8) | (response[3] & 0xff);
			if (length < 20 || length > response.length) {
				throw new IOException("Malformed RADIUS response, length=" + length);
			}
			response = Arrays.copyOf(response, length);
			// A mismatch is thrown as an error rather than skipped like a foreign packet, so the
			// wait ends here.
			if (!Arrays.equals(Arrays.copyOfRange(response, 4, 20), responseAuthenticator(response, requestAuthenticator))) {
				throw new IOException("RADIUS response authenticator does not match; wrong shared secret?");
			}
			readAttributes(response);
			// The code byte read unsigned, e.g. 2, 3 or 11.
			return response[0] & 0xff;
		}
	}

	/**
	 * The Reply-Message of the last answer (several are joined), null when there was none.
	 */
	public String getReplyMessage() {
		return replyMessage;
	}

	/**
	 * The value of the attribute of the given type in the last answer, null when there was none.
	 */
	public byte[] getResponseAttrValue(int type) {
		return responseAttributes.get(type);
	}

	public void close() {
		socket.close();
	}

	private static byte[] toPacket(int code, int identifier, byte[] authenticator, byte[] attributes) {
		// The header is 20 bytes, so three 10-byte attributes give 20 + 30 = 50.
		int length = 20 + attributes.length;
		if (length > MAX_PACKET_LENGTH) {
			throw new IllegalArgumentException("RADIUS packet longer than " + MAX_PACKET_LENGTH + " bytes");
		}
		byte[] packet = new byte[length];
		packet[0] = (byte) code;
		packet[1] = (byte) identifier;
		// Written big-endian; the limit of 4096 above keeps it within the two bytes.
		packet[2] = (byte) (length >> 8);
		packet[3] = (byte) length;
		// Copies exactly 16 bytes, so the authenticator must be at least that long.
		System.arraycopy(authenticator, 0, packet, 4, 16);
		System.arraycopy(attributes, 0, packet, 20, attributes.length);
		return packet;
	}

	/**
	 * User-Password: the password, padded with zeros to a multiple of 16 bytes, each block XORed
	 * with MD5(secret + previous block), the first with MD5(secret + request authenticator).
	 */
	private byte[] hidePassword(byte[] password, byte[] requestAuthenticator) {
		// With the 128-byte limit the hidden value is at most 128 bytes, well under the 253
		// allowed for an attribute.
		if (password.length > 128) {
			throw new IllegalArgumentException("RADIUS password is longer than 128 bytes");
		}
		// Rounds up to whole 16-byte blocks: 0 bytes -> 16, 16 -> 16, 17 -> 32; an empty password
		// still yields one block.
		int length = Math.max(16, (password.length + 15) / 16 * 16);
		byte[] hidden = Arrays.copyOf(password, length);
		byte[] previous = requestAuthenticator;
		for (int i = 0; i < length; i += 16) {
			MessageDigest md5 = md5();
			md5.update(sharedSecret);
			md5.update(previous);
			byte[] b = md5.digest();
			for (int j = 0; j < 16; j++) {
				hidden[i + j] ^= b[j];
			}
			// The chain continues from the hidden block, not the clear one, which is what the
			// server undoes.
			previous = Arrays.copyOfRange(hidden, i, i + 16);
		}
		return hidden;
	}

	/**
	 * MD5(code + identifier + length + request authenticator + attributes + secret).
	 */
	private byte[] responseAuthenticator(byte[] response, byte[] requestAuthenticator) {
		MessageDigest md5 = md5();
		// Only code, identifier and length are taken from the response; its own authenticator
		// (bytes 4 to 19) is replaced by the request's.
		md5.update(response, 0, 4);
		md5.update(requestAuthenticator);
		md5.update(response, 20, response.length - 20);
		md5.update(sharedSecret);
		return md5.digest();
	}

	private void readAttributes(byte[] response) throws IOException {
		int pos = 20;
		// Each attribute needs at least its type and length bytes; a single trailing byte is left
		// unread.
		while (pos + 2 <= response.length) {
			int type = response[pos] & 0xff;
			int length = response[pos + 1] & 0xff;
			// A length below 2 would never advance pos, and one past the end would read beyond the
			// packet.
			if (length < 2 || pos + length > response.length) {
				throw new IOException("Malformed RADIUS attribute " + type + " in response");
			}
			byte[] value = Arrays.copyOfRange(response, pos + 2, pos + length);
			if (type == ATTR_REPLY_MESSAGE) {
				String message = EncodingUtil.toString(value);
				// Several Reply-Messages are joined with no separator between them.
				replyMessage = replyMessage == null ? message : replyMessage + message;
			}
			// Only the first value of a repeated attribute type is kept.
			if (!responseAttributes.containsKey(type)) {
				responseAttributes.put(type, value);
			}
			pos += length;
		}
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not available", e);
		}
	}
}
