/*
 * Issues and checks one-time passwords sent by SMS for a token. initNewToken activates the token
 * and writes its policy id, an optional PAC and a zero bad-login count into the token's internal
 * JSON. It may also rebuild the token UUID from the real actor id and the PAC. generateOTP then
 * creates a random OTP and stores only its hash, keyed by the token UUID, with a creation time and
 * a zeroed use count. It returns a Challenge that carries the OTP and its issue and expiry times.
 * verifyOTP reads those values back, rejects expired tokens, and counts uses and failures, moving
 * the token to Invalidated, Locked or Expired as the policy requires.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.SmsOtpTokenPolicy;
import com.galtenex.am.core.pwdbasic.BasicPasswordAlgorithm;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.ITokenPolicy;
import com.galtenex.am.core.tokenmgmt.ITokenVendorHandler;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenEvent;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;

import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsOtpTokenHandler implements ITokenVendorHandler{
	/**
	 * Keys into the token's internal JSON, shared by generateOTP, initNewToken, verifyOTP and
	 * getTokenProperties, so a key written by one method is read back by another.
	 */
	private static final String OTP_HASH_ATTR = "hash";
	public static final String USE_COUNT_ATTR = "useCount";
	public static final String TOKEN_UUID = "tokenUUID";
	public static final String BAD_LOGIN_COUNT = "badLoginCount";
	private static final String OTP_CREATED_TIME="created";
	public static final String SERVICE_CONTEXT = "serviceContext";
	public static final String SERVICE_CONTEXT_AuthnService = "AuthnService";

	/**
	 * Marks the params as coming from the authentication service; verifyOTP then reports a lockout
	 * as an ordinary verification failure.
	 */
	public static void setServiceContextAuthn(Map<String, String> params) {
		params.put(SERVICE_CONTEXT, SERVICE_CONTEXT_AuthnService);
	}

	public static boolean isServiceContextAuthn(Map<String, String> params) {
		return params != null && SERVICE_CONTEXT_AuthnService.equals(params.get(SERVICE_CONTEXT));
	}

	static Logger logger = Logger.getLogger(SmsOtpTokenHandler.class);
	/**
	 * Maps the policy's character-set names to PasswordFormat values; a name not listed here
	 * yields null, which is passed to PasswordGenerationSpec unchanged.
	 */
	private static HashMap<String, PasswordFormat> formatMap;
	/**
	 * Reassigned from the policy handler on each generateOTP and initNewToken call, so it holds
	 * the scheme of the most recent call on this instance.
	 */
	private BasicPasswordAlgorithm.Scheme defaultHashScheme;

	static {
		formatMap = new HashMap<String, PasswordFormat>(8);
		formatMap.put("Numeric", PasswordFormat.Numeric);
		formatMap.put("LowercaseAlphabetic", PasswordFormat.LowercaseAlphabetic);
		formatMap.put("UppercaseAlphabetic", PasswordFormat.UppercaseAlphabetic);
		formatMap.put("MixedcaseAlphabetic", PasswordFormat.MixedcaseAlphabetic);
		formatMap.put("UppercaseAlphanumeric", PasswordFormat.UppercaseAlphanumeric);
		formatMap.put("MixedcaseAlphanumeric", PasswordFormat.MixedcaseAlphanumeric);
		formatMap.put("LowercaseAlphanumeric", PasswordFormat.LowercaseAlphanumeric);
	}

	public void initialize(IServerContext serverContext, IBaseObject module){

	}

	/**
	 * Sets the token to Expired and throws when the computed expiry instant is already past; the
	 * first two locals only feed the log message.
	 */
	private void checkTokenExpiry(Token token, ITokenPolicy policy) throws TokenException{
		long expiryInMiliSeconds = policy.getAttributeIntegerValueWithDefault("SMSExpirySecond") * 1000;
		long creationTimeInMiliSeconds = token.getCreatedTime().getTime();
		long now = System.currentTimeMillis();

		if (getExpiredTimeInMilis(token, policy) < now) {
			token.setStatus(ObjectStatus.Expired);
			logger.warn("Token " + token.getUUID() + " expired. Created " + creationTimeInMiliSeconds + ",now=" + now
					+ ",toExpire=" + expiryInMiliSeconds);
			throw new TokenException.ContainsAuthenticationException(
					new AuthenticationException.DeniedByPolicyTokenExpired());
		}
	}

	/**
	 * Expiry is the later of the token's and the OTP's creation times plus SMSExpirySecond,
	 * optionally moved to the last millisecond of the day it falls on, in the JVM's default time
	 * zone. Example: an OTP created at 10:00:00 with SMSExpirySecond=300 expires at 10:05:00, or
	 * at 23:59:59.999 that day when SMSExtendExpiryToEndOfDay is set. The token's creation time
	 * must be non-null.
	 */
	private long getExpiredTimeInMilis(Token token, ITokenPolicy policy) {
		long expiryInMiliSeconds = policy.getAttributeIntegerValueWithDefault("SMSExpirySecond") * 1000;
		long creationTimeInMiliSeconds = token.getCreatedTime().getTime();
		JSONObject json = token.getInternalData();
		Date otpCreated = JSONUtil.optDate(json, OTP_CREATED_TIME);

		// A regenerated OTP counts from its own creation time
		if (otpCreated != null) {
			if (otpCreated.after(token.getCreatedTime())) {
				creationTimeInMiliSeconds = otpCreated.getTime();
			}
		}
				
		GregorianCalendar end = new GregorianCalendar();
		end.setTimeInMillis(creationTimeInMiliSeconds + expiryInMiliSeconds);
		
		if (policy.getAttributeBooleanValueWithDefault("SMSExtendExpiryToEndOfDay")) {
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			end.set(Calendar.MILLISECOND, 999);
		}
		
		return end.getTimeInMillis();
	}

	/**
	 * A null policy falls back to the cached DefaultSmsOtpPolicy; if that is also missing, the
	 * call aborts with IllegalStateException instead of running with no policy.
	 */
	private ITokenPolicy resolveTokenPolicy(ITokenPolicy clientSuppliedTokenPolicy){
		ITokenPolicy policy = clientSuppliedTokenPolicy;

		if (clientSuppliedTokenPolicy == null) {
			policy = (ITokenPolicy) PolicyRepository.getInstance().getCachedPolicy("DefaultSmsOtpPolicy",
					ObjectClass.TokenPolicy);
			
			if (policy == null) {
				throw new IllegalStateException("No token policy supplied and cannot find DefaultSmsOtpPolicy from DB");
			}
		}

		return policy;
	}

	/**
	 * The handler registered under the policy id supplies the OTP and PAC lengths, character sets,
	 * hash scheme and reuse flag.
	 */
	private SmsOtpTokenPolicy getTokenPolicyHandler(ITokenPolicy policy){
		SmsOtpTokenPolicy handler = (SmsOtpTokenPolicy) J2seServerContext.getInstance().getModuleHandler(
				ObjectClass.TokenPolicy, policy.getId());

		if (handler == null) {
			throw new IllegalStateException("Cannot find handler for policy " + policy.getId());
		}

		return handler;
	}

	/**
	 * Returns null unless both hashAlgo and hashSalt are present in params. The digest is taken
	 * over the OTP followed by the salt string, and the hex of the decoded salt bytes is then
	 * appended, so the result is the digest hex followed by the salt hex.
	 */
	private String hashOtp(String otp, Map<String, String> params) {
		String h = null;
		String hashAlgo = params.get("hashAlgo");
		String hashSalt = params.get("hashSalt");
		if (hashAlgo != null && hashSalt != null) {
			byte[] salt = EncodingUtil.toBytes(hashSalt);
			if (salt.length < 4)
				throw new SystemException.SecurityException("hashSalt should be at least 4 bytes");

			String msg = otp + hashSalt;
			try {
				byte[] hb = CryptoUtil.digest(hashAlgo, msg);
				h = EncodingUtil.hexBinEncodeAsString(hb);
				h += EncodingUtil.hexBinEncodeAsString(salt);
			} catch (NoSuchAlgorithmException e) {
				throw new SystemException.SecurityException(e.getClass() + ": " + e.getMessage(), e);
			}
		}
		return h;
	}

	public IResponse generateOTP(Token token, ITokenPolicy policy, String[] inputSeeds,
			Map<String, String> auditParams) throws TokenException {
		ITokenPolicy policy0 = policy;
		policy = resolveTokenPolicy(policy0);
		SmsOtpTokenPolicy handler = getTokenPolicyHandler(policy);
		int length = handler.getOTPLength();
		String format = handler.getOTPCharSet();
		boolean returnOTPToClient = handler.returnOTPInResponse();
		long expiryInSeconds = handler.getExpiryInSeconds();
		defaultHashScheme = BasicPasswordAlgorithm.Scheme.valueOf(handler
				.getHashScheme());
		if (defaultHashScheme == null) {
			throw new IllegalStateException("Default hash scheme cannot be null");
		}

		InputSeeds seeds = new InputSeeds(inputSeeds);
		PasswordGenerationSpec spec = new PasswordGenerationSpec(length, formatMap.get(format), seeds,
				String.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
		DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();
		String password = algo.generatePassword(spec);
		// The hash is bound to the token UUID, so verifyOTP must see the same UUID; initNewToken's
		// UUID rewrite has to happen before this call.
		String hash = BasicPasswordAlgorithm.getInstance().toPasswordHash(defaultHashScheme, token.getUUID(),
				password, null);
		JSONObject json = token.getInternalData();

		// The new creation time is written before getExpiredTimeInMilis below, so expiry counts
		// from this OTP. Resetting useCount lets a regenerated OTP be used again, while
		// badLoginCount keeps its value.
		JSONUtil.put(json, OTP_CREATED_TIME, new Date());
		JSONUtil.put(json, USE_COUNT_ATTR, 0); // count number of use
		JSONUtil.put(json, OTP_HASH_ATTR, hash);
		token.setInternalData(json);

		Challenge challenge = new Challenge();
		challenge.setSecureAttribute("otp", new Password(password));

		// PAC written by initNewToken, if any; optString returns an empty string when the key is
		// absent, and then no PAC attribute is added.
		String pac = json.optString("pac");

		if (pac != null && pac.length() > 0) {
			challenge.setMessage("PAC=" + pac);
			challenge.setAttribute("pac", pac);
		}

		challenge.setAttribute("returnOTPToClient", returnOTPToClient);

		challenge.setAttribute(TOKEN_UUID, token.getUUID());

		// Must come before getExpiredTimeInMilis, which dereferences the token's creation time.
		if (token.getCreatedTime() == null) {
			token.setCreatedTime(new Date());
		}

		challenge.setAttribute("issuetime", DateFormat.getTimeInstance().format(token.getCreatedTime()));
		challenge.setAttribute("issuedate", DateFormat.getDateInstance().format(token.getCreatedTime()));
		challenge.setAttribute("issueTimeMilis", String.valueOf(token.getCreatedTime().getTime()));

		long end = getExpiredTimeInMilis(token, policy);
		Date endd = new Date(end);

		challenge.setAttribute("expiredtime", DateFormat.getTimeInstance().format(endd));
		challenge.setAttribute("expireddate", DateFormat.getDateInstance().format(endd));
		challenge.setAttribute("expiredTimeMilis", String.valueOf(end));
		challenge.setAttribute("timeout", String.valueOf(expiryInSeconds));

		// The token UUID serves as the delivery search key
		challenge.setAttribute("deliverySearchKey", token.getUUID());
		// auditParams is read directly here, so it must be non-null; the salted hash is added only
		// when it carries both hashAlgo and hashSalt.
		String hashOtp = hashOtp(password, auditParams);
		if (hashOtp != null)
			challenge.setAttribute("otpHash", hashOtp);

		return challenge;
	}

	/**
	 * Returns no response; its effect lies entirely in the token's status, vendor and serial, UUID
	 * and internal data.
	 */
	public IResponse initNewToken(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, Object> params){
		token.setStatus(ObjectStatus.Activated);
		String uuid = token.getUUID();
		String serialNum = uuid;
		// For an external UUID the serial number is only the external part; otherwise the whole
		// UUID is used.
		if (UUIDUtil.isExternal(uuid)) {
			serialNum = UUIDUtil.getExternalUUID(uuid);
		}
		token.setVendorAndSerialNum("SMS", serialNum);

		ITokenPolicy policy0 = policy;
		policy = resolveTokenPolicy(policy0);
		SmsOtpTokenPolicy handler = getTokenPolicyHandler(policy);

		int pacLength = handler.getPACLength();
		String pacFormat = handler.getPACCharSet();
		boolean isPacEnabled = handler.isPACEnabled();

		defaultHashScheme = BasicPasswordAlgorithm.Scheme.valueOf(handler
				.getHashScheme());
		if (defaultHashScheme == null) {
			throw new AssertionError("Default has scheme cannot be null");
		}

		InputSeeds seeds = new InputSeeds(inputSeeds);
		PasswordGenerationSpec pacSpec = new PasswordGenerationSpec(pacLength, formatMap.get(pacFormat), seeds,
				String.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));

		DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();

		String pac = null;

		if (isPacEnabled) {
			// Generated only when the policy enables PAC; an empty result aborts initialization.
			pac = algo.generatePassword(pacSpec);

			if (pac == null || pac.length() < 1) {
				throw new AssertionError("Unacceptable PAC: " + pac);
			}
		}

		// Optionally derive the token UUID from the real actor id and the PAC
		String realActorId = (String) params.get("realActorId");
		// When this param is set, the token UUID becomes realActorId followed by the PAC. For
		// example, realActorId u1 and PAC 4821 give u14821. Without PAC it is realActorId alone,
		// so repeated tokens for one actor share a UUID.
		if (params.get("useRealActorIdNPACAsTokenUUID") != null) {
			if (UUIDUtil.isExternal(uuid))
				throw new IllegalStateException(
						"This use case is only supported on SystemTokenStore, you must pass the store id as SystemTokenStore");

			if (!isPacEnabled) {
				logger.warn("Detected use of real actor id without PAC with realActorId=" + realActorId
						+
						", if multiple use is not allowed, this may work only once in day depends on frequency of housekeeping");
			}

			if (realActorId == null)
				throw new IllegalArgumentException(
						"Expect realActorId to be set when useRealActorIdNPACASTokenUUID param is set");

			String tokenUUID = realActorId;
			if (isPacEnabled && pac != null) {
				tokenUUID += pac;
			}
			token.setUUID(tokenUUID);
		}

		JSONObject json = token.getInternalData();
		JSONUtil.put(json, "tokenPolicyId", policy.getId());
		if (isPacEnabled) {
			JSONUtil.put(json, "pac", pac);
		}
		// Failures count from zero for each new token; generateOTP does not reset this counter.
		JSONUtil.put(json,BAD_LOGIN_COUNT,0);
		
		if (realActorId != null) JSONUtil.put(json, "realActorId", realActorId);

		
		token.setInternalData(json);

		if (logger.isTraceEnabled()) {
			logger.trace("Internal data for token " + token.getUUID() + "=" + json.toString());
		}

		return null;
	}

	public IResponse verifyOTP(Token token, String otp, Map<String, String> params) throws 
			TokenException {
		JSONObject json;
		String otpHashFromDB;

		json = token.getInternalData();
		// Policy id stored by initNewToken, with DefaultSmsOtpPolicy used for tokens that have
		// none.
		String tokenPolicyId = json.optString("tokenPolicyId", "DefaultSmsOtpPolicy");
		ITokenPolicy policy = (ITokenPolicy) PolicyRepository.getInstance().getCachedPolicy(tokenPolicyId,
				ObjectClass.TokenPolicy);

		// Expiry is checked before the OTP, so an expired token is rejected even with a correct
		// OTP, and its counters are left unchanged.
		checkTokenExpiry(token, policy);

		Challenge challenge = new Challenge();

		try {
			// A token that generateOTP never gave an OTP has no stored hash and fails here with a
			// system JSON exception.
			otpHashFromDB = json.getString(OTP_HASH_ATTR);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}

		boolean isOtpCorrect = BasicPasswordAlgorithm.getInstance().verifyPassword(token.getUUID(),
				otp, otpHashFromDB);
		SmsOtpTokenPolicy handler = (SmsOtpTokenPolicy) J2seServerContext.getInstance().getModuleHandler(
				ObjectClass.TokenPolicy, policy.getId());
		int badLoginCount = json.optInt(BAD_LOGIN_COUNT);
		int useCount = json.optInt(USE_COUNT_ATTR);

		if (logger.isTraceEnabled()) {
			logger.trace("Verify otp with token uuid " + token.getUUID() + ", badLoginCount=" + badLoginCount
					+ ",OTP reusable=" + handler.isOTPReusable() + ",useCount=" + useCount);
		}

		if (isOtpCorrect) {
			// With reuse disabled, the first correct OTP raises useCount to 1 and passes; a second
			// raises it to 2 and invalidates the token.
			useCount++;
			JSONUtil.put(json, USE_COUNT_ATTR, useCount);
			token.setInternalData(json);

			if (!handler.isOTPReusable() && useCount > 1) {
				token.setStatus(ObjectStatus.Invalidated);

				throw new TokenException.ContainsAuthenticationException(
						new AuthenticationException.DeniedByPolicyOtpReuseNotAllowed());
			}

			if (logger.isTraceEnabled()) {
				logger.trace("Internal data for token " + token.getUUID() + "=" + json.toString());
			}

			return challenge;
		}

		TokenException te = null;
		badLoginCount++;
		JSONUtil.put(json,BAD_LOGIN_COUNT, badLoginCount);
		token.setInternalData(json);

		logger.debug("Bad login count for token " + token.getUUID() + " incremented to " + badLoginCount);

		// A maximum of zero or less disables locking. Example: with a maximum of 3, the third
		// wrong OTP (count 3) locks the token.
		if (policy.getAttributeIntegerValueWithDefault("SMSMaximumBadLoginCount") > 0
				&& badLoginCount >= policy.getAttributeIntegerValueWithDefault("SMSMaximumBadLoginCount")) {
			logger.debug("Max badLoginCount reached. Locking token " + token.getUUID());
			token.setStatus(ObjectStatus.Locked);

			// In the authentication service context the token is locked but the
			// generic verification failure below is thrown instead
			if (!isServiceContextAuthn(params)) {
				te = new TokenException.ContainsAuthenticationException(
						new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached());
				te.getParams().put("thresholdExceeded", BasicType.valueOf(true));
				te.getParams().put("errorCount", BasicType.valueOf(badLoginCount));
				throw te;
			}
		}

		// This path runs when no lockout applies, or on a lockout in the authentication service
		// context. The failure carries the PAC (empty if none) and the running error count, with
		// thresholdExceeded set to false.
		String pac = json.optString("pac");
		challenge.setAttribute("pac", pac);
		challenge.setMessage("PAC=" + pac);
		TokenEvent.ev_set(challenge, token, params);
		te = new TokenException.VerificationFailed(challenge.toChallengeTO());
		te.getParams().put("thresholdExceeded", BasicType.valueOf(false));
		te.getParams().put("errorCount", BasicType.valueOf(badLoginCount));
		throw te;
	}

	/**
	 * Returns one map of the PAC, policy id, counters and realActorId as strings, each empty when
	 * its key is missing from the internal data.
	 */
	public List<Map<String, String>> getTokenProperties(Token token, Map<String, String> params) throws TokenException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		JSONObject json = token.getInternalData();

		map.put("pac", json.optString("pac"));
		map.put("tokenPolicyId", json.optString("tokenPolicyId"));
		map.put(USE_COUNT_ATTR, json.optString(USE_COUNT_ATTR));
		map.put(BAD_LOGIN_COUNT,json.optString(BAD_LOGIN_COUNT));
		String realActorId = json.optString("realActorId");
		if (realActorId != null) map.put("realActorId", json.optString("realActorId"));
		list.add(map);

		return list;
	}

	/**
	 * These three methods perform no work for SMS tokens and return null.
	 */
	public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName, String initKey, String operKey,
			String adminKey, Map<String, String> params) throws TokenException {
		return null;
	}

	public JSONObject serializeSecurityData(byte[] securityData) {
		return null;
	}

	public byte[] deserializeSecurityData(JSONObject securityData) {
		return null;
	}
}
