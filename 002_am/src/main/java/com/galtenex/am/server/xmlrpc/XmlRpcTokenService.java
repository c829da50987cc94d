/*
 * XML-RPC facing methods for token management and token-based authentication. The public methods
 * take wire-level arguments: strings, Object arrays and untyped maps. They convert these with
 * MapSerializer or TypeUtil and hand the work to one of several services: a shared TokenService, a
 * GenericTokenService built per call, the event repository or the generalized update service. The
 * result is converted back with MapSerializer.translateToXmlRpcType. Most methods wrap the work in
 * a MethodLogger enter/exit pair, turn a null service result into an empty map or array, and pass
 * any Throwable to MapSerializer.handleException. The verification-style methods also feed the
 * measured response time into ServerStatistics in their finally blocks; the instance keeps no
 * per-call state beyond the service objects created with it.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventRepository;
import com.galtenex.am.core.tokenmgmt.GenericTokenService;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.ITokenPolicy;
import com.galtenex.am.core.tokenmgmt.OathToken;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenArgs;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.util.instruction.InstructionEngine;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.DeliveryResult;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.NAFResultTO;
import com.galtenex.am.dto.bean.NAFTokenRequestTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.SearchParams;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.TokenGroupTokenStatusCountTO;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.TokenInfoBeanWithClearSeed;
import com.galtenex.am.dto.bean.TokenSpecTO;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.ServerStatistics;
import com.galtenex.am.server.service.AuthorizationService;
import com.galtenex.am.server.service.GeneralizedUpdateService;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.server.service.TokenService;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService.MethodLogger;
import com.galtenex.am.util.QueryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Toward the XML-RPC layer the public methods return a map, array, string, Boolean or byte array
 * on success. On failure they do whatever MapSerializer.handleException does with the Throwable;
 * the trailing return null in those methods is reached only if handleException returns instead of
 * throwing.
 */
public class XmlRpcTokenService {

	/**
	 * Shared by all instances. MethodLogger entries, the StopWatch slow-call warnings and the
	 * trace lines of the verify and multi-device methods all go here, so its debug level also
	 * decides whether verifyOTPBySerialNum times itself.
	 */
	static Logger logger = Logger.getLogger(XmlRpcTokenService.class);

	/**
	 * One TokenService per instance, used by the serial-number and UUID based methods. The Ex,
	 * signature-generation and seed-generation methods do not use it; they build a
	 * GenericTokenService from the J2seServerContext on each call instead.
	 */
	private TokenService ts = new TokenService();


	/**
	 * Cuts the session token to at most 16 characters so log entries identify a session without
	 * carrying the whole token. Null becomes the text "null", a 10-character token is kept as is,
	 * and a 40-character token is logged as its first 16 characters. Only logging uses it; every
	 * service call still receives the full token.
	 */
	private final String getShorterSessionToken(String sessionToken) {
		if (sessionToken == null)
			return "null";
		if (sessionToken.length() < 16)
			return sessionToken;
		return sessionToken.substring(0, 16);
	}
	
	
	/**
	 * Two lookup modes. When params contains tokenUUID, the token is fetched directly and returned
	 * as a one-element array, and tokenSearchParams and userStoreId are ignored. Otherwise
	 * tokenSearchParams is converted into TokenSearchParams and a search runs with the same
	 * template and params. No MethodLogger entry is made for this method.
	 */
	public Object[] findTokens(String sessionToken, String userStoreId, Map tokenSearchParams, Map template, Map params)
			throws XmlRpcException {
		try {
			// The template is converted to a TokenInfoBean before the branch because both modes
			// pass it on, the first to setTokenInfo and the second to the search.
			TokenInfoBean tpl = (TokenInfoBean) MapSerializer.convertFromXmlRpcType(
					TokenInfoBean.class, null, template);
			if (params != null && params.containsKey("tokenUUID")) {
				// A token that is not found by UUID is reported as ObjectNotFound carrying the
				// UUID, not as an empty array.
				Token tok = this.ts.findTokenByUUID(sessionToken, (String) params.get("tokenUUID"), true, null);
				if (tok == null)
					throw new QueryException.ObjectNotFound("tokenUUID="+params.get("tokenUUID"));
				TokenInfoBean tokinfo = new TokenInfoBean();
				tok.setTokenInfo(tokinfo, tpl);
				return new Object[] { MapSerializer.translateToXmlRpcType(tokinfo) };
			}
	
			SearchParams.TokenSearchParams sp = (SearchParams.TokenSearchParams)MapSerializer.convertFromXmlRpcType(
					SearchParams.TokenSearchParams.class, null, tokenSearchParams);
	        List<TokenInfoBean> tos = this.ts.findTokens(sessionToken, userStoreId, sp, tpl, params);
	        // A null list from the search counts as not found, while an empty list is returned as
	        // an empty array.
	        if (tos == null)
	        	throw new QueryException.ObjectNotFound();
	        return (Object[]) MapSerializer.translateToXmlRpcType(tos);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		}
	}
	
	/**
	 * Activation is two public calls in sequence. The OTP is verified first; only if that call
	 * returns rather than throws is the token status set to Activated through
	 * changeTokenStatusBySerialNum. The contents of the verification map are not inspected before
	 * the status change. Each inner call writes its own MethodLogger entry nested inside this one.
	 */
	public Map activateTokenByOTPSerial(String sessionToken, String storeId, String vendor, String serialNum,
			String otp, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "activateTokenByOTPSerial", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum);
		try {
			Map verifyMap = verifyOTPBySerialNum(sessionToken, storeId, vendor, serialNum, otp, params);

			changeTokenStatusBySerialNum(sessionToken, storeId, vendor, serialNum, 
					EnumConstant.ObjectStatus.Activated.name(), params);

			// verifyMap was already translated by verifyOTPBySerialNum; it goes through
			// translateToXmlRpcType once more before being returned.
			if (verifyMap == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(verifyMap);

		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	/**
	 * Besides delegating to TokenService, this method times itself with a StopWatch. Timing is
	 * switched on when debug logging is enabled or params carries any value under
	 * "$dev.StopWatch.enabled". The laps are logged as a warning when the total exceeds the
	 * configured warning threshold, when trace logging is on, or when that key was supplied.
	 * params must be non-null, since it is read before the service call.
	 */
	public Map verifyOTPBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			String otp, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "verifyOTPBySerialNum", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum);
		// The finally block disables the watch whenever it was enabled, so the next call decides
		// afresh whether to time itself.
		StopWatch w = StopWatch.getInstance();
		try {
			boolean usingStopWatch = params.get("$dev.StopWatch.enabled") != null;
			if (logger.isDebugEnabled() || usingStopWatch)
				w.setEnabled(true);
			// Resetting right before the service call makes the first lap cover only
			// TokenService.verifyOTPBySerialNum.
			w.reset();
			
			ChallengeTO c = this.ts.verifyOTPBySerialNum(sessionToken, storeId, vendor, serialNum, otp, params);
			// The two lap names separate the service call from the map conversion in the logged
			// message.
			w.lapse("XmlRpc.verifyOtp.tsVerify");

			logger.trace("verifyOTPBySerialNum: " + storeId + " " + vendor + " " + serialNum + " -> " + c);
			// A null ChallengeTO returns an empty map early, which also skips the threshold check
			// below.
			if (c == null)
				return new HashMap();
			Map m = (Map) MapSerializer.translateToXmlRpcType(c);
			w.lapse("XmlRpc.verifyOtp.toMap");
			
			// total("exit") is read whether or not the watch is enabled, but it is compared with
			// the threshold only when timing is on.
			int respTime = w.total("exit");
			if (w.isEnabled()) {
				// The threshold comes from the ServerMonitoringConfiguration module registered
				// under its simple class name in the Configuration object class. It is looked up
				// on each timed call, not cached.
				ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)J2seServerContext.getInstance().getModuleHandler(
						EnumConstant.ObjectClass.Configuration, ServerMonitoringConfiguration.class.getSimpleName());
				int threshold = config.getAverageAuthenticationResponseTimeWarn();
				// Example: with a threshold of 500 and a total of 620 the lap log is written; with
				// a total of 300 it is written only if trace logging is on or the StopWatch key
				// was supplied.
				if (respTime > threshold || logger.isTraceEnabled() || usingStopWatch)
					logger.warn(w.getLogMsg());
				
				// Clears the laps after logging, before the finally block disables the watch.
				w.reset();
			}
			
			return m;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			if (w.isEnabled())
				w.setEnabled(false);
			ml.exit();
			
			// Runs on success and failure alike. Calendar is set to resp milliseconds since the
			// epoch and its MILLISECOND field is read back, which for non-negative resp equals
			// resp modulo 1000. For resp = 1234, ServerStatistics receives 234 and 1234.
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}

	/**
	 * UUID-addressed counterpart of verifyOTPBySerialNum without the StopWatch timing. It still
	 * records the response time in ServerStatistics in finally, whether verification succeeded or
	 * failed.
	 */
	public Map verifyOTP(String sessionToken, String tokenUUID, String otp, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "verifyOTP", getShorterSessionToken(sessionToken), tokenUUID);
		try {
			ChallengeTO c = this.ts.verifyOTP(sessionToken, tokenUUID, otp, params);

			logger.trace("verifyOTP: " + tokenUUID + " -> " + c);
			if (c == null)
				return new HashMap();
			return  (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}

	/**
	 * Resolves the token from one argument map instead of positional parameters. The same map is
	 * read twice: as TokenIdentityArgs to find the token by UUID or serial number, and as
	 * VerifyOtpArgs carrying the OTP fields. The resolved token is attached to the second before
	 * GenericTokenService.verifyOTP runs under the restored session. args0 is parsed before the
	 * try, so a failure there propagates directly, without handleException or response-time
	 * recording.
	 */
	@SuppressWarnings(value = { "unchecked" })
	public Map verifyOTPEx(String sessionToken, Map verifyOtpArgs, Map<String,String> params) throws XmlRpcException { 
		TokenArgs.TokenIdentityArgs args0 = new TokenArgs.TokenIdentityArgs();
		args0.setFrom(verifyOtpArgs);
		MethodLogger ml = MethodLogger.enter(logger, "verifyOTPEx", getShorterSessionToken(sessionToken), 
				"uuid=" + args0.getUUID() + ", serialNum=" + args0.getSerialNumber());
		try {
			// A new GenericTokenService is built from the server context on each call. ensureToken
			// runs inside the try, so a token that cannot be resolved goes through
			// handleException.
			GenericTokenService gs = new GenericTokenService(J2seServerContext.getInstance());
			TokenArgs.VerifyOtpArgs args = new TokenArgs.VerifyOtpArgs();
			args.setFrom(verifyOtpArgs);
			Token token = gs.ensureToken(args0);
			args.setToken(token);
			// The verifyOTP result is cast to Challenge, and toChallengeTO turns it into the
			// transfer object that is serialized.
			Challenge ch = (Challenge)gs.verifyOTP(Session.restore(sessionToken), args);
			ChallengeTO c = ch.toChallengeTO();
			if (c == null)
				return new HashMap();
			return  (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}

	
	// ---- authentication methods

	public Map generateOTPBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			String policyId, List<String> inputSeeds, Map params)
	throws XmlRpcException	{
		// The inputSeeds list is copied into a String array in its original order. A null list
		// fails inside the try and goes to handleException; policyId is passed through unchanged.
		MethodLogger ml = MethodLogger.enter(logger, "generateOTPBySerialNum", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum, policyId);
		try {
			ChallengeTO c = this.ts.generateOTPBySerialNum(sessionToken, storeId, vendor, serialNum, policyId, 
					inputSeeds.toArray(new String[inputSeeds.size()]), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	/**
	 * UUID-addressed form of generateOTPBySerialNum; the two differ only in how the token is
	 * identified.
	 */
	public Map generateOTP(String sessionToken, String tokenUUID, String policyId, List<String> inputSeeds, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "generateOTP", getShorterSessionToken(sessionToken), 
				tokenUUID, policyId);
		try {
			ChallengeTO c = this.ts.generateOTP(sessionToken, tokenUUID, policyId, 
					inputSeeds.toArray(new String[inputSeeds.size()]), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map generateChallengeBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			Map<String,String> params)
	throws XmlRpcException	{
		// Challenge generation, by serial number here and by UUID in generateChallenge below.
		// Neither method records authentication response time, unlike the verify methods.
		MethodLogger ml = MethodLogger.enter(logger, "generateChallengeBySerialNum", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum);
		try {
			ChallengeTO c = this.ts.generateChallengeBySerialNum(sessionToken, storeId, vendor, serialNum, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map generateChallenge(String sessionToken, String tokenUUID, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "generateChallenge", getShorterSessionToken(sessionToken), 
				tokenUUID);
		try {
			ChallengeTO c = this.ts.generateChallenge(sessionToken, tokenUUID, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map verifyResponseBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			String challenge, String response, Map<String,String> params)
	throws XmlRpcException	{
		// The challenge is included in the MethodLogger entry but the response is not.
		MethodLogger ml = MethodLogger.enter(logger, "verifyResponseBySerialNum", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum, challenge);
		try {
			ChallengeTO c = this.ts.verifyResponseBySerialNum(sessionToken, storeId, vendor, serialNum, 
					challenge, response, params);

			if (c == null)
				return new HashMap();
			return (Map)MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map verifyResponse(String sessionToken, String tokenUUID, String challenge, String response, Map<String,String> params)
	throws XmlRpcException	{
		// Same as verifyResponseBySerialNum with the token addressed by UUID; response-time
		// statistics are not recorded here.
		MethodLogger ml = MethodLogger.enter(logger, "verifyResponse", getShorterSessionToken(sessionToken), 
				tokenUUID, challenge);
		try {
			ChallengeTO c = this.ts.verifyResponse(sessionToken, tokenUUID, challenge, response, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map verifyDigitalSignatureBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			List<String> data, String signature, Map<String,String> params)
	throws XmlRpcException	{
		// The signed data list is flattened to a String array in its original order before it
		// reaches TokenService; the signature itself is not logged.
		MethodLogger ml = MethodLogger.enter(logger, "verifyDigitalSignatureBySerialNum", 
				getShorterSessionToken(sessionToken), storeId, vendor, serialNum);
		try {
			ChallengeTO c = this.ts.verifyDigitalSignatureBySerialNum(sessionToken, storeId, vendor, serialNum, 
					data.toArray(new String[data.size()]), signature, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map verifyDigitalSignature(String sessionToken, String tokenUUID, List<String> data, String signature, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "verifyDigitalSignature", getShorterSessionToken(sessionToken), 
				tokenUUID);
		try {
			ChallengeTO c = this.ts.verifyDigitalSignature(sessionToken, tokenUUID, 
					data.toArray(new String[data.size()]), signature, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	/**
	 * Argument-map form of digital signature verification. Identity and signature arguments are
	 * parsed from the same map and the token is resolved. Entries from params are then merged over
	 * the argument map. All of this comes before the try, so a token that cannot be resolved or a
	 * malformed map propagates directly rather than through handleException. The MethodLogger
	 * entry uses the name verifyDigitalSignature.
	 */
	public Map verifyDigitalSignatureEx(String sessionToken, Map verifyDigitalSignatureArgs, Map<String,String> params) throws XmlRpcException { 
		TokenArgs.TokenIdentityArgs args0 = new TokenArgs.TokenIdentityArgs();
		args0.setFrom(verifyDigitalSignatureArgs);
		MethodLogger ml = MethodLogger.enter(logger, "verifyDigitalSignature", getShorterSessionToken(sessionToken), 
				"uuid=" + args0.getUUID() + ", serialNumber=" + args0.getSerialNumber());
		GenericTokenService gs = new GenericTokenService(J2seServerContext.getInstance());
		
		Token token = gs.ensureToken(args0);
		TokenArgs.VerifyDigitalSignatureArgs args = new TokenArgs.VerifyDigitalSignatureArgs();
		args.setFrom(verifyDigitalSignatureArgs);
		args.setToken(token);
		args.getData();
		args.getSignature();
		
		
		if (params != null) // this may overwrite data and/or signature
				args.toMap().putAll(params);
		try {
			// Assertions are checked against the resolved token before the session is restored. If
			// ensureAssertions throws, verification is not attempted.
			gs.ensureAssertions(token, args.getAssignmentAssertion());
			Session session = Session.restore(sessionToken);
			Challenge ch = (Challenge)gs.verifyDigitalSignature(session, args);
			ChallengeTO c = ch.toChallengeTO();
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	
	/**
	 * The shared secret is passed to TokenService but kept out of the MethodLogger entry, which
	 * lists only the store and vendor, not even the serial number.
	 */
	public Map generateActivationCodeBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			String sharedSecret, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "generateActivationCodeBySerialNum", 
				getShorterSessionToken(sessionToken), storeId, vendor);
		try {
			ChallengeTO c = this.ts.generateActivationCodeBySerialNum(sessionToken, storeId, vendor, serialNum, 
					sharedSecret, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map generateActivationCode(String sessionToken, String tokenUUID, String sharedSecret, Map<String,String> params)
	throws XmlRpcException	{
		// UUID form of activation code generation; the shared secret is likewise left out of the
		// log.
		MethodLogger ml = MethodLogger.enter(logger, "generateActivationCode", getShorterSessionToken(sessionToken), 
				tokenUUID);
		try {
			ChallengeTO c = this.ts.generateActivationCode(sessionToken, tokenUUID, sharedSecret, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map getUnlockTokenCodeBySerialNum(String sessionToken, String storeId, String vendor, String serialNum, 
			String challenge, Map<String,String> params)
	throws XmlRpcException	{
		// Unlock code lookup yields a ResultTO rather than a ChallengeTO; a null result still
		// becomes an empty map. The challenge is logged.
		MethodLogger ml = MethodLogger.enter(logger, "getUnlockTokenCodeBySerialNum", 
				getShorterSessionToken(sessionToken), storeId, vendor, serialNum, challenge);
		try {
			ResultTO c = this.ts.getUnlockTokenCodeBySerialNum(sessionToken, storeId, vendor, serialNum, challenge, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map getUnlockTokenCode(String sessionToken, String tokenUUID, String challenge, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "getUnlockTokenCode", getShorterSessionToken(sessionToken), 
				tokenUUID, challenge);
		try {
			ResultTO c = this.ts.getUnlockTokenCode(sessionToken, tokenUUID, challenge, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map resyncTokenBySerialNum(String sessionToken, String storeId, String vendor, String serialNum, 
			Map<String,String> params)
	throws XmlRpcException	{
		// Only the token identity and params are passed on for resynchronisation; no OTP values
		// are taken as separate arguments.
		MethodLogger ml = MethodLogger.enter(logger, "resyncTokenBySerialNum", 
				getShorterSessionToken(sessionToken), storeId, vendor, serialNum);
		try {
			ResultTO c = this.ts.resyncTokenBySerialNum(sessionToken, storeId, vendor, serialNum, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map resyncToken(String sessionToken, String tokenUUID, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "resyncToken", getShorterSessionToken(sessionToken), 
				tokenUUID);
		try {
			ResultTO c = this.ts.resyncToken(sessionToken, tokenUUID, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map syncTokenAndHostBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			String challenge1, String password1, String challenge2, String password2, Map<String,String> params)
	throws XmlRpcException	{
		// The two challenge/password pairs are passed to TokenService in the order received. Only
		// the token identity is logged, never the passwords.
		MethodLogger ml = MethodLogger.enter(logger, "syncTokenAndHostBySerialNum", 
				getShorterSessionToken(sessionToken), storeId, vendor, serialNum);
		try {
			ChallengeTO c = this.ts.syncTokenAndHostBySerialNum(sessionToken, storeId, vendor, serialNum, 
					challenge1, password1, challenge2, password2, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map syncTokenBlobsBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			Map<String,String> params)
	throws XmlRpcException	{
		// Blob synchronisation by serial number; only the token identity and params are passed on,
		// and the result is a ChallengeTO.
		MethodLogger ml = MethodLogger.enter(logger, "syncTokenBlobsBySerialNum", 
				getShorterSessionToken(sessionToken), storeId, vendor, serialNum);
		try {
			ChallengeTO c = this.ts.syncTokenBlobsBySerialNum(sessionToken, storeId, vendor, serialNum, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map resetStaticPasswordBySerialNum(String sessionToken, String storenID, String vendor, String serialNum,
			Map<String,String> params)
	throws XmlRpcException	{
		// Static password reset by serial number; resetStaticPassword below does the same for a
		// token addressed by UUID.
		MethodLogger ml = MethodLogger.enter(logger, "resetStaticPasswordBySerialNum", 
				getShorterSessionToken(sessionToken), storenID, vendor, serialNum);
		try {
			ResultTO c = this.ts.resetStaticPasswordBySerialNum(sessionToken, storenID, vendor, serialNum, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map resetStaticPassword(String sessionToken, String tokenUUID, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "resetStaticPassword", 
				getShorterSessionToken(sessionToken), tokenUUID);
		try {
			ResultTO c = this.ts.resetStaticPassword(sessionToken, tokenUUID, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map changeStaticPasswordBySerialNum(String sessionToken, String storeID, String vendor, String serialNum, 
			String password1, String password2, Map<String,String> params)
	throws XmlRpcException	{
		// password1 and password2 are passed to TokenService in that order without any comparison
		// here, and neither is logged.
		MethodLogger ml = MethodLogger.enter(logger, "changeStaticPasswordBySerialNum", 
				getShorterSessionToken(sessionToken), storeID, vendor, serialNum);
		try {
			ResultTO c = this.ts.changeStaticPasswordBySerialNum(sessionToken, storeID, vendor, serialNum, 
					password1, password2, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map changeStaticPassword(String sessionToken, String tokenUUID, String password1, String password2, 
			Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "changeStaticPassword", 
				getShorterSessionToken(sessionToken), tokenUUID);
		try {
			ResultTO c = this.ts.changeStaticPassword(sessionToken, tokenUUID, password1, password2, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map changeTokenStatusBySerialNum(String sessionToken, String storeID, String vendor, String serialNum, 
			String status, Map<String,String> params)
	throws XmlRpcException	{
		// status is a free string handed to TokenService; activateTokenByOTPSerial calls this
		// method with the name of EnumConstant.ObjectStatus.Activated. The status is not logged
		// here, whereas changeTokenStatus below logs it.
		MethodLogger ml = MethodLogger.enter(logger, "changeTokenStatusBySerialNum", 
				getShorterSessionToken(sessionToken), storeID, vendor, serialNum);
		try {
			ResultTO c = this.ts.changeTokenStatusBySerialNum(sessionToken, storeID, vendor, serialNum, 
					status, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map changeTokenStatus(String sessionToken, String tokenUUID, String status, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "changeTokenStatus", 
				getShorterSessionToken(sessionToken), tokenUUID, status);
		try {
			ResultTO c = this.ts.changeTokenStatus(sessionToken, tokenUUID, status, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] getTokenPropertiesBySerialNum(String sessionToken, String storeID, String vendor, String serialNum, 
			Map<String,String> params)
	throws XmlRpcException	{
		// Properties come back as a list of string maps. Both a null list and an empty list are
		// returned as an empty array.
		MethodLogger ml = MethodLogger.enter(logger, "getTokenPropertiesBySerialNum", 
				getShorterSessionToken(sessionToken), storeID, vendor, serialNum);
		try {
			List<Map<String, String>> c = this.ts.getTokenPropertiesBySerialNum(sessionToken, storeID, vendor, serialNum, params);

			if (c == null)
				return new Object[0];
			return (Object[]) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] getTokenProperties(String sessionToken, String tokenUUID, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "getTokenProperties", 
				getShorterSessionToken(sessionToken), tokenUUID);
		try {
			List<Map<String, String>> c = this.ts.getTokenProperties(sessionToken, tokenUUID, params);

			if (c == null)
				return new Object[0];
			return (Object[]) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map setTokenPropertiesBySerialNum(String sessionToken, String storeID, String vendor, String serialNum, Map properties,
			Map<String,String> params)
	throws XmlRpcException	{
		// The properties map is passed to TokenService as received, without
		// MapSerializer.convertFromXmlRpcType.
		MethodLogger ml = MethodLogger.enter(logger, "setTokenPropertiesBySerialNum", 
				getShorterSessionToken(sessionToken), storeID, vendor, serialNum);
		try {
			ResultTO c = this.ts.setTokenPropertiesBySerialNum(sessionToken, storeID, vendor, serialNum, properties,
					params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map setTokenProperties(String sessionToken, String tokenUUID, Map properties, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "setTokenProperties", 
				getShorterSessionToken(sessionToken), tokenUUID);
		try {
			ResultTO c = this.ts.setTokenProperties(sessionToken, tokenUUID, properties, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map deleteToken(String sessionToken, String tokenUUID, Map<String,String> params)
	throws XmlRpcException	{
		// Deletes by UUID; a null ResultTO becomes an empty map, as elsewhere in the class.
		MethodLogger ml = MethodLogger.enter(logger, "deleteToken", 
				getShorterSessionToken(sessionToken), tokenUUID);
		try {
			ResultTO c = this.ts.deleteToken(sessionToken, tokenUUID, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}	

	
	
	public Map deleteTokenByTokenSerialNumber(String sessionToken, 
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber, 
			Map<String,String> params)
	throws XmlRpcException {
		// Deletes one token identified by store, vendor and serial number; all three are logged.
		MethodLogger ml = MethodLogger.enter(logger, "deleteTokenByTokenSerialNumber", 
				getShorterSessionToken(sessionToken),
				tokenStoreId, tokenVendorId, tokenSerialNumber);
		try {
			ResultTO c = this.ts.deleteTokenByTokenSerialNumber(
					sessionToken, tokenStoreId, tokenVendorId, tokenSerialNumber, params);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	/**
	 * Formats an array for logging. Null gives "<null>", an array holding A and B gives "[A,B]",
	 * and null elements print as "null".
	 */
	static String toString(Object[] ss) {
		if (ss == null) return "<null>";
		StringBuffer b = new StringBuffer("[");
		for (int i=0; i<ss.length; i++) {
			if (i>0) b.append(',');
			b.append(ss[i]);
		}
		return b.append(']').toString();
	}
	
	/**
	 * Calls toString on each element, keeping length and order. The array and every element must
	 * be non-null, otherwise a NullPointerException is raised.
	 */
	static String[] toStrings(Object[] oo) {
		String[] ss = new String[oo.length];
		for (int i=0; i<ss.length; i++)
			ss[i] = oo[i].toString();
		return ss;
	}

	/**
	 * Takes three parallel arrays; element i of each identifies one token. The arrays are
	 * formatted with toString before the try and converted with toStrings inside it, so a null
	 * array is logged as "<null>" and then fails inside the try.
	 */
	public Map deleteTokensByTokenSerialNumber(String sessionToken, 
			Object[] tokenStoreId, Object[] tokenVendorId, Object[] tokenSerialNumber, 
			Map<String,String> params)
	throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(logger, "deleteTokensByTokenSerialNumber", 
				getShorterSessionToken(sessionToken),
				toString(tokenStoreId), toString(tokenVendorId), toString(tokenSerialNumber));
		try {
			ResultTO c = this.ts.deleteTokensByTokenSerialNumber(
					sessionToken, toStrings(tokenStoreId), toStrings(tokenVendorId), toStrings(tokenSerialNumber), params);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	//---- assignment methods
	
	public Map assignTokenBySerialNumId(String sessionToken, String tokenStoreId, Object[] tokensToAssign, Object[] tokensToUnassign, 
			String userStoreId, String userId, Map<String,String> params) 
	throws XmlRpcException {
		// The assign and unassign arrays become rows of two strings through TypeUtil.getArrays.
		// The dump below reads columns 0 and 1 of each row, and execute builds the rows as vendor
		// and serial number pairs. Both arrays are dereferenced for the log line before the try,
		// so a null array throws before anything is logged.
		MethodLogger ml = MethodLogger.enter(logger, "assignTokenBySerialNumId", 
				getShorterSessionToken(sessionToken),
				String.valueOf(tokensToAssign.length), String.valueOf(tokensToUnassign.length),
				tokenStoreId, userStoreId, userId);
		
		try {
			ResultTO c = null;
			String[][] toksToAssg = TypeUtil.getArrays(tokensToAssign, 2);
			String[][] toksToUnassg = TypeUtil.getArrays(tokensToUnassign, 2);
			// Simulation mode: when params maps simulation_dumpInputsOnly to exactly "true",
			// nothing is assigned. The method returns a map with one dumpInputs entry listing the
			// store ids, the user id, each row and the params. params must be non-null at this
			// point.
			if ("true".equals(params.get("simulation_dumpInputsOnly"))) {
				HashMap m = new HashMap();
				StringBuffer buf = new StringBuffer();
				buf.append("tokenStoreId="+tokenStoreId+"\n");
				buf.append("userStoreId="+userStoreId+"\n");
				buf.append("userId="+userId+"\n");
				for (int i=0; i<toksToAssg.length; i++)
					buf.append(" assg#"+i+". "+toksToAssg[i][0]+' '+toksToAssg[i][1]+'\n');
				for (int i=0; i<toksToUnassg.length; i++)
					buf.append(" unassg#"+i+". "+toksToUnassg[i][0]+' '+toksToUnassg[i][1]+'\n'); 
				buf.append("params: \n"+params+'\n');
				m.put("dumpInputs", buf.toString());
				return m;
			}
			c = this.ts.assignTokenBySerialNumId(sessionToken, tokenStoreId, toksToAssg, toksToUnassg, userStoreId, userId, params);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			// Failures are also logged with their stack trace at warn level before
			// handleException, which most methods here do not do.
			logger.warn("assignTokenBySerialNumId", t);
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map assignTokenBySerialNum(String sessionToken, String storeId, Object[] tokensToAssign, Object[] tokensToUnassign, 
			String holderUUID, Map<String,String> params) 
	throws XmlRpcException {
		// Same row conversion as assignTokenBySerialNumId, but the holder is identified by
		// holderUUID and there is no simulation branch.
		MethodLogger ml = MethodLogger.enter(logger, "assignTokenBySerialNum", 
				getShorterSessionToken(sessionToken),
				String.valueOf(tokensToAssign.length), String.valueOf(tokensToUnassign.length),
				storeId, holderUUID);
		try {
			ResultTO c = this.ts.assignTokenBySerialNum(sessionToken, storeId, 
					TypeUtil.getArrays(tokensToAssign, 2), TypeUtil.getArrays(tokensToUnassign, 2), holderUUID, params);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			logger.warn("assignTokenBySerialNum", t);
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map assignToken(String sessionToken, String storeId, List<String> tokensToAssign, List<String> tokensToUnassign, 
			String holderUUID, Map<String,String> params) 
	throws XmlRpcException {
		// List-based variant: tokens are plain string lists rather than pairs and are converted to
		// arrays. The list sizes are logged before the try, so null lists fail before it is
		// entered.
		MethodLogger ml = MethodLogger.enter(logger, "assignToken", getShorterSessionToken(sessionToken),
				storeId, String.valueOf(tokensToAssign.size()), String.valueOf(tokensToUnassign.size()),
				holderUUID);
		try {
			ResultTO c = this.ts.assignToken(sessionToken, storeId, 
					tokensToAssign.toArray(new String[tokensToAssign.size()]),
					tokensToUnassign.toArray(new String[tokensToUnassign.size()]),
					holderUUID, params);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] getTokenAssigneesBySerialNum(String sessionToken, String storeId, String vendor, String serialNumber,
			Map template, Map<String,String> params)
	throws XmlRpcException	{
		// Resolves the serial number to a token, passing false and null params to
		// findTokenBySerialNum. It then delegates to the public getTokenAssignees with the token's
		// UUID, so two MethodLogger entries are nested. A token that is not found leads to a
		// NullPointerException inside the try, handled like any other failure.
		MethodLogger ml = MethodLogger.enter(logger, "getTokenAssigneesBySerialNum", 
				getShorterSessionToken(sessionToken), storeId, vendor, serialNumber);
		try {
			Token tok = ts.findTokenBySerialNum(sessionToken, storeId, vendor, serialNumber, false, null);
			return getTokenAssignees(sessionToken, storeId, tok.getUUID(), template, params);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] getTokenAssignees(String sessionToken, String storeId, String tokenUUID, 
			Map template, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "getTokenAssignees", 
				getShorterSessionToken(sessionToken), storeId, tokenUUID);
		try {
			// The template is converted to a UserInfoBean and handed to TokenService with the
			// query. The resulting list is translated without a null check.
			UserInfoBean template1 = (UserInfoBean) MapSerializer.convertFromXmlRpcType(
					UserInfoBean.class, null, template);
			List<UserInfoBean> tos = this.ts.getTokenAssignees(sessionToken, storeId, tokenUUID, template1, params);
			return (Object[]) MapSerializer.translateToXmlRpcType(tos);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] getAssignedTokens(String sessionToken, String storeId, String userUUID,
			Map template, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "getAssignedTokens", 
				getShorterSessionToken(sessionToken), storeId, userUUID);
		try {
			// Unlike findTokens, a null list from TokenService is not turned into ObjectNotFound;
			// it is passed to translateToXmlRpcType as is.
			TokenInfoBean templat = (TokenInfoBean) MapSerializer.convertFromXmlRpcType(TokenInfoBean.class, null, template);
			List<TokenInfoBean> tos = this.ts.getAssignedTokens(sessionToken, storeId, userUUID, templat, params);
			return (Object[]) MapSerializer.translateToXmlRpcType(tos);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] getUnassignedTokens(String sessionToken, String storeId, String vendor, 
			List<String> batchUUIDs, List<String> tokenGroupUUIDs, boolean makeComplete, Map<String,String> params)
	throws XmlRpcException	{
		// The batch and token group UUID lists are logged by size before the try, so both must be
		// non-null. makeComplete is passed straight to TokenService.
		MethodLogger ml = MethodLogger.enter(logger, "getUnassignedTokens", 
				getShorterSessionToken(sessionToken), storeId, vendor, 
				String.valueOf(batchUUIDs.size()), String.valueOf(tokenGroupUUIDs.size()));
		try {
			List<Token> tt = this.ts.getUnassignedTokens(sessionToken, storeId, vendor, 
					batchUUIDs.toArray(new String[batchUUIDs.size()]), tokenGroupUUIDs.toArray(new String[tokenGroupUUIDs.size()]),
					makeComplete, params);
			// Tokens are converted to TokenTO one by one, in their original order, before
			// serialization.
			List<TokenTO> tos = new ArrayList<TokenTO>();
			for (Token t : tt)
				tos.add(t.toTokenTO());
			return (Object[]) MapSerializer.translateToXmlRpcType(tos);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	
	public Map getOTPDeliveryStatus(String sessionToken, String tokenUUID, Map<String,String> params)
	throws XmlRpcException
	{
		MethodLogger ml = MethodLogger.enter(logger, "getOTPDeliveryStatus", 
				getShorterSessionToken(sessionToken), tokenUUID);
		try {
			// Delivery results come from the EventRepository's cached query under the restored
			// session rather than from TokenService. No result is reported as ObjectNotFound.
			DeliveryResult rs = EventRepository.getInstance().queryDeliveryResultWithCache(
					Session.restore(sessionToken), tokenUUID, params);
			if (rs == null)
				throw new QueryException.ObjectNotFound();

			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}


	private QueryService queryService = new QueryService();

	public Map getTokenAttributes(String sessionToken, String tokenStoreId, String vendor, String tokenSerialNum,
			Map<String,String> template, Map<String,String> params) throws XmlRpcException
	{
		MethodLogger ml = MethodLogger.enter(logger, "getTokenAttributes", 
				getShorterSessionToken(sessionToken), tokenStoreId, vendor, tokenSerialNum);
		try {
			// The template is converted into a plain Map and passed along with the query. A null
			// attribute map is reported as ObjectNotFound naming the serial number.
			Map<String,Object> tpl = (Map<String,Object>)MapSerializer.convertFromXmlRpcType(
					Map.class, null, template);
			Map<String,Object> map = this.ts.getTokenAttributes(sessionToken, tokenStoreId, vendor,
					tokenSerialNum, tpl, params);
			if (map == null)
				throw new QueryException.ObjectNotFound("tokenSerialNum="+tokenSerialNum);

			return (Map) MapSerializer.translateToXmlRpcType(map);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	
	private AuthorizationService authorizationService = new AuthorizationService();

	public String generateActivationPassword(String sessionToken, String tokenVendor, String tokenSerialNum,
			Map<String,String> params)
	throws XmlRpcException  {
		MethodLogger ml = MethodLogger.enter(logger, "generateActivationPassword", 
				getShorterSessionToken(sessionToken));
		try {
			// Returns the generated shared secret as a string. The MethodLogger entry carries only
			// the shortened session token, leaving vendor and serial number out of the log. A null
			// secret becomes ObjectNotFound.
			String sharedSecret = ts.generateActivationPassword(sessionToken, tokenVendor, tokenSerialNum, params);
			if (sharedSecret == null) {
				throw new QueryException.ObjectNotFound("Shared secret for token serial number=" + tokenSerialNum + " not found");
			}
			return (String) MapSerializer.translateToXmlRpcType(sharedSecret);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	public Boolean generateActivationPasswordEx(String sessionToken, String tokenVendor, String tokenSerialNum, String midletLink, 
			String eventNotificationPolicyId, Map<String,String> params) 
	throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(logger, "generateActivationPasswordEx", 
				getShorterSessionToken(sessionToken), midletLink, eventNotificationPolicyId);		
		// success starts as FALSE and the catch returns it. If handleException returns instead of
		// throwing, the caller therefore sees false rather than null.
		Boolean success = Boolean.FALSE;
		try {
			boolean result = ts.generateActivationPasswordEx(sessionToken, tokenVendor, 
					tokenSerialNum, midletLink, eventNotificationPolicyId, params);
			// The primitive result is boxed for translateToXmlRpcType, and the translated value is
			// cast back to Boolean.
			success = (Boolean)MapSerializer.translateToXmlRpcType(result);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return success;
		} finally {
			ml.exit();
		}
		return success;
	}
		
	public Map generateActivationPasswordEx2(String sessionToken, String tokenVendor, String tokenSerialNum, String midletLink, 
			String eventNotificationPolicyId, Map<String,String> params)  throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(logger, "generateActivationPasswordEx2", 
				getShorterSessionToken(sessionToken), midletLink, eventNotificationPolicyId);		
		try {
			// Map-returning variant of generateActivationPasswordEx. A null map from TokenService
			// is reported as ObjectNotFound with the same message as generateActivationPassword.
			Map<String,Object> map = ts.generateActivationPasswordEx2(sessionToken, tokenVendor, tokenSerialNum, midletLink, 
					eventNotificationPolicyId, params);
			if (map == null) {
				throw new QueryException.ObjectNotFound("Shared secret for token serial number=" + tokenSerialNum + " not found");
			}
			return (Map) MapSerializer.translateToXmlRpcType(map);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	
	public Map generateActivationData(String sessionToken, String tokenSerialNum, boolean isOnlineMode,
			Map<String,String> params) 
	throws XmlRpcException
	{
		// Overload returning a ChallengeTO as a map. A null ChallengeTO is translated directly,
		// without the empty-map substitution used elsewhere. The boolean is logged through a
		// Boolean wrapper, so it appears as true or false.
		MethodLogger ml = MethodLogger.enter(logger, "generateActivationData", 
				getShorterSessionToken(sessionToken), tokenSerialNum, (new Boolean(isOnlineMode)).toString());
		try {
			ChallengeTO challengeTO = ts.generateActivationData(sessionToken, tokenSerialNum, isOnlineMode, params);
			return (Map) MapSerializer.translateToXmlRpcType(challengeTO);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	public byte[] generateActivationData(String sessionToken, String tokenStore, String tokenVendor, String tokenSerialNum,
		Map<String,String> params) 
	throws XmlRpcException
	{
		// Overload addressed by store, vendor and serial number. It returns TokenService's byte
		// array untranslated, which Apache XML-RPC carries as base64.
		MethodLogger ml = MethodLogger.enter(logger, "generateActivationData", 
				getShorterSessionToken(sessionToken), tokenStore, tokenVendor, tokenSerialNum);
		try {
			return ts.generateActivationData(sessionToken, tokenStore, tokenVendor, tokenSerialNum, params);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	public Object[] getAssignedTokensBySegmentAndUserAndTokenModel(String sessionToken, String tokenVendor, String tokenModel,
			String userStoreId, String segmentId, String userId, Map template, Map params) 
	throws XmlRpcException
	{
		// Searches by vendor, token model, user store, segment and user id with a TokenInfoBean
		// template; a null list is ObjectNotFound. The MethodLogger entry uses the name
		// getAssignedTokensByUserAndTokenModel, the same as the next method, and segmentId is not
		// logged.
		MethodLogger ml = MethodLogger.enter(logger, "getAssignedTokensByUserAndTokenModel", 
				getShorterSessionToken(sessionToken), tokenModel, tokenVendor, userStoreId, userId);
		try {
			TokenInfoBean template1 = (TokenInfoBean) MapSerializer.convertFromXmlRpcType(TokenInfoBean.class, null, template);
			List<TokenInfoBean> tokenInfoBeans = this.ts.getAssignedTokensBySegmentAndUserAndTokenModel(sessionToken,
					tokenVendor, tokenModel, userStoreId, segmentId, userId, template1, params);
			
			if (tokenInfoBeans == null)
				throw new QueryException.ObjectNotFound();
			
			return (Object[]) MapSerializer.translateToXmlRpcType(tokenInfoBeans);
			 
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	public Object[] getAssignedTokensByUserAndTokenModel(String sessionToken, String tokenVendor, String tokenModel,
			String userStoreId, String userId, Map params) 
	throws XmlRpcException
	{
		MethodLogger ml = MethodLogger.enter(logger, "getAssignedTokensByUserAndTokenModel", 
				getShorterSessionToken(sessionToken), tokenModel, tokenVendor, userStoreId, userId);
		try {
			// Returns TokenTO objects without a template; the TokenService method called is
			// getAssignedTokensByAndUserAndTokenModel.
			TokenTO[] tokens = this.ts.getAssignedTokensByAndUserAndTokenModel(sessionToken,
					tokenVendor, tokenModel, userStoreId, userId, params);
			
			if (tokens == null)
				throw new QueryException.ObjectNotFound();
			
			return (Object[]) MapSerializer.translateToXmlRpcType(tokens);
			 
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	

	
	public Map assignTokenByTokenGroupId(String sessionToken, String tokenStoreId, String tokenSerialNum, String tokenVendorId, String tokenGroupId,
			String userId, String userStoreId, Map<String,String> params) throws XmlRpcException
	{
		// Assigns using plain ids and returns the assigned token's TokenInfoBean. Unlike
		// assignAndRetrieveTokenByTokenGroupId, it returns no seeds.
		MethodLogger ml = MethodLogger.enter(logger, "assignTokenByTokenGroupId", 
				getShorterSessionToken(sessionToken), tokenStoreId, tokenSerialNum, tokenVendorId, tokenGroupId, userId, userStoreId);
		try {
			TokenInfoBean tokenInfoBean = ts.assignTokenByTokenGroupId(sessionToken, tokenStoreId, tokenSerialNum, tokenVendorId, 
					tokenGroupId, userId, userStoreId, params);
			return (Map)MapSerializer.translateToXmlRpcType(tokenInfoBean); 
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	public Map assignAndRetrieveTokenByTokenGroupId(String sessionToken, String tokenStoreId, String tokenSerialNum,
			String tokenVendorId, String tokenGroupId, String userId, String userStoreId, Map<String,String> params)
	throws XmlRpcException {
		// segmentId is taken from params when present; with null params the user is identified by
		// store and user id with a null segment. The ids are wrapped in identifier objects so this
		// method and createAndAssignOATHTokenEx share one private implementation.
		String segmentId = params != null ? params.get("segmentId") : null;
		return assignAndRetrieveTokenByTokenGroup001(sessionToken, tokenStoreId, tokenSerialNum, tokenVendorId,
				Identifiers.BaseObjectIdentifier.byId(tokenGroupId),
				Identifiers.UserIdentifier.byUserStoreIdSegmentUserId(userStoreId, segmentId, userId),
				params);
	}
	
	
	/**
	 * Assigns the token through TokenService.assignTokenByTokenGroup, then loads it again by the
	 * UUID in the returned bean. It collects the clear secret seed of each restored OATH state
	 * into the result, keyed by retrieved key id. Both identifiers must be non-null, since their
	 * toString is called for the log line before the try.
	 */
	private Map assignAndRetrieveTokenByTokenGroup001(String sessionToken, 
			String tokenStoreId, String tokenSerialNum, String tokenVendorId,
			Identifiers.BaseObjectIdentifier tokenGroup, Identifiers.UserIdentifier user,
			Map<String,String> params) 
	throws XmlRpcException {
		
		MethodLogger ml = MethodLogger.enter(logger, "assignAndRetrieveTokenByTokenGroup001", 
				getShorterSessionToken(sessionToken), 
				tokenStoreId, tokenSerialNum, tokenVendorId, tokenGroup.toString(), user.toString()
				);
		try {
			TokenInfoBeanWithClearSeed result = new TokenInfoBeanWithClearSeed();
			result.setTokenInfoBean(ts.assignTokenByTokenGroup(sessionToken, tokenStoreId, tokenSerialNum, tokenVendorId, 
					tokenGroup, user, params));
			
			// also return the clear seeds, keyed by retrieved key id
			Token token = ts.findTokenByUUID(sessionToken, result.getTokenInfoBean().uuid, true, null);

			Map<String, String> seedByAppId = new HashMap<String, String>();
	
			// Each restored OathToken state contributes one map entry. Two states with the same
			// retrieved key id leave only the later seed in the map.
			Collection<OathToken> oaths = OathToken.restoreAllStates(token);
			
			for (OathToken i : oaths) {
				seedByAppId.put(i.getRetrievedKeyId(), i.getClearTokenSecretSeed());
			}
			result.setSeeds(seedByAppId);
			
			// The TokenInfoBean and the seed map travel together in one
			// TokenInfoBeanWithClearSeed, so the caller receives the seeds in clear text.
			return (Map)MapSerializer.translateToXmlRpcType(result);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}


	/**
	 * Positional front end to createAndAssignOATHTokenEx. The three identifiers are stored under
	 * the $user, $tokenGroup and $tokenBatch keys of one map. That same map is passed as the user,
	 * token group and token batch argument, and each lookup in the Ex method finds its own key.
	 * params is null, and the Ex method replaces it with a new map.
	 */
	public Map createAndAssignOATHToken(String sessionToken, 
			String userStoreId, String userId, 
			Object[] specs,
			String tokenStoreId, String tokenGroupId, String tokenBatchID)
	throws XmlRpcException {
		Map<String,Serializable> efficient = new HashMap<String,Serializable>();
		efficient.put("$user", Identifiers.UserIdentifier.byUserStoreIdUserId(userStoreId, userId));
		efficient.put("$tokenGroup", Identifiers.BaseObjectIdentifier.byId(tokenGroupId));
		efficient.put("$tokenBatch", Identifiers.BaseObjectIdentifier.byId(tokenBatchID));
		return createAndAssignOATHTokenEx(sessionToken,
				efficient, specs, tokenStoreId,
				efficient, efficient, null);
	}

	public Map createAndAssignOATHTokenEx(String sessionToken, 
			Map<String,Serializable> userIdentifier,
			Object[] specs,
			String tokenStoreId,
			Map tokenGroupIden,
			Map tokenBatchIden,
			Map<String,String> params)
	throws XmlRpcException {
		// Each identifier argument is either a map holding a ready identifier under its $ key, as
		// createAndAssignOATHToken builds, or a plain map that fromMap parses. These lines run
		// before the try, so a null map or a wrong type under a $ key propagates directly.
		final Identifiers.UserIdentifier userIden = userIdentifier.containsKey("$user") ? (Identifiers.UserIdentifier)userIdentifier.get("$user") : Identifiers.UserIdentifier.fromMap(userIdentifier);
		final Identifiers.BaseObjectIdentifier tokenGroup = tokenGroupIden.containsKey("$tokenGroup") ? (Identifiers.BaseObjectIdentifier)tokenGroupIden.get("$tokenGroup") : Identifiers.BaseObjectIdentifier.fromMap(tokenGroupIden);
		final Identifiers.BaseObjectIdentifier tokenBatch = tokenBatchIden.containsKey("$tokenBatch") ? (Identifiers.BaseObjectIdentifier)tokenBatchIden.get("$tokenBatch") : Identifiers.BaseObjectIdentifier.fromMap(tokenBatchIden);
		MethodLogger ml = MethodLogger.enter(logger, "createAndAssignOATHToken", 
				getShorterSessionToken(sessionToken),
				userIden.toString(), tokenGroup.toString(), tokenBatch.toString());
		try {
			List<TokenSpecTO> tokenSpecs = new ArrayList<TokenSpecTO>();
			// Each spec element is converted to a TokenSpecTO in order. One spec that cannot be
			// converted fails the whole call before createOathToken runs.
			for (Object i : specs) {
				tokenSpecs.add((TokenSpecTO)MapSerializer.convertFromXmlRpcType(TokenSpecTO.class, null, i));
			}
			{
				new TokenInfoBeanWithClearSeed();
				// The OATH token is created first. Its serial number is then used for the
				// assignment, with the vendor fixed to "OATH" and the same token group.
				TokenTO tokenTO = ts.createOathToken(sessionToken,
						tokenSpecs,
						tokenStoreId,
						tokenGroup, tokenBatch);
				// params may be null when called from createAndAssignOATHToken. A fresh map is
				// made so the user's segment id can be added for the assignment step.
				if (params == null)
					params = new HashMap<String,String>();
				if (userIden.getSegmentId() != null)
					params.put("segmentId", userIden.getSegmentId());
				return assignAndRetrieveTokenByTokenGroup001(sessionToken,
						tokenStoreId, tokenTO.getSerialNum(), "OATH",
						tokenGroup, userIden,
						params);
			}
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map generateSignatureBySerialNum(String sessionToken, String storeId, String vendor, String serialNum,
			String policyId, List<String> inputSeeds, Map params)
	throws XmlRpcException	{
		// Signature generation goes through a GenericTokenService built from the server context
		// under the restored session, not through TokenService. The Challenge is converted with
		// toChallengeTO only after the null check.
		MethodLogger ml = MethodLogger.enter(logger, "generateSignatureBySerialNum", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum, policyId);
		try {
			IServerContext ctx = J2seServerContext.getInstance();
			GenericTokenService gs = new GenericTokenService(ctx);
			Challenge c = (Challenge) gs.generateSignatureBySerialNum(Session.restore(sessionToken), 
					storeId, vendor, serialNum, 
					policyId, 
					inputSeeds.toArray(new String[inputSeeds.size()]), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c.toChallengeTO());
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	
	public Map createTokenWithSeedGeneration(String sessionToken, 
			String storeId, String vendorId, String tokenSerialNumber,
			String batchId,
			Object[] groupIdsToAssign,
			Object[] groupIdsToUnassign,
			Object[] inputSeeds,
			Map params)
	throws XmlRpcException {
		// Creates a token with a generated seed. The batch is looked up by id in the cached object
		// repository without a store, and its policy is taken from it. Each group id to assign or
		// unassign is resolved within storeId to its UUID. A missing batch or group stops the call
		// with ObjectNotFound before GenericTokenService is asked to create anything. No
		// MethodLogger entry is made.
		IServerContext ctx = J2seServerContext.getInstance();
		try {
			ITokenBatch batch = (ITokenBatch)ctx.getCachedObjectRepository().getObjectById(ObjectClass.TokenBatch, batchId, null);
			if (batch == null)
				throw new QueryException.ObjectNotFound("TokenBatch "+batchId);
			ITokenPolicy policy = batch.getPolicy();
			GenericTokenService gs = new GenericTokenService(ctx);
			ArrayList<String> grps1 = new ArrayList<String>();
			ArrayList<String> grps2 = new ArrayList<String>();
			for (Object id : groupIdsToAssign) {
				IBaseObject g = ctx.getCachedObjectRepository().getObjectById(ObjectClass.TokenGroup, (String)id, storeId);
				if (g == null)
					throw new QueryException.ObjectNotFound("TokenGroup "+id);
				grps1.add(g.getUUID());
			}
			for (Object id : groupIdsToUnassign) {
				IBaseObject g = ctx.getCachedObjectRepository().getObjectById(ObjectClass.TokenGroup, (String)id, storeId);
				if (g == null)
					throw new QueryException.ObjectNotFound("TokenGroup "+id);
				grps2.add(g.getUUID());
			}
			// inputSeeds arrives as an Object array. Copying it into a String array with
			// System.arraycopy throws ArrayStoreException if an element is not a String, which
			// goes to handleException like other failures.
			String[] inputSeeds1 = new String[inputSeeds.length];
			System.arraycopy(inputSeeds, 0, inputSeeds1, 0, inputSeeds.length);
			TokenTO to = gs.createTokenWithSeedGeneration(Session.restore(sessionToken), storeId, vendorId, tokenSerialNumber, batch, policy, 
					grps1, grps2, inputSeeds1, params);
			// Only uuid, id, description, serialNum, vendor and model are copied from the TokenTO
			// into the returned bean.
			TokenInfoBean tb = new TokenInfoBean();
			tb.uuid = to.getUUID();
			tb.id = to.getId();
			tb.description = to.getDescription();
			tb.serialNum = to.getSerialNum();
			tb.vendor = to.getVendor();
			tb.model = to.getModel();			
			return (Map)MapSerializer.translateToXmlRpcType(tb);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	public String generateTokenSeed(String sessionToken, 
			String storeId, String vendorId, String tokenSerialNumber,
			String batchId, Object[] inputSeeds,
			Map params)
	throws XmlRpcException {
		// Same batch and policy lookup as createTokenWithSeedGeneration, without group handling;
		// the seed string from GenericTokenService is returned as is.
		IServerContext ctx = J2seServerContext.getInstance();
		try {
			ITokenBatch batch = (ITokenBatch)ctx.getCachedObjectRepository().getObjectById(ObjectClass.TokenBatch, batchId, null);
			if (batch == null)
				throw new QueryException.ObjectNotFound("TokenBatch "+batchId);
			ITokenPolicy policy = batch.getPolicy();
			GenericTokenService gs = new GenericTokenService(ctx);
			String[] inputSeeds1 = new String[inputSeeds.length];
			System.arraycopy(inputSeeds, 0, inputSeeds1, 0, inputSeeds.length);
			return gs.generateTokenSeed(Session.restore(sessionToken),
					storeId, vendorId, tokenSerialNumber, 
					batch, policy, inputSeeds1, params);  
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	
	//
	// EMVCAP
	//
	
	public Map verifyEMVCAPMode1(String sessionToken, String storeId, String vendor, String serialNum,
			String otp, String challenge, String amount, String currency, Map<String,String> params)
	throws XmlRpcException	{
		// EMV-CAP mode 1 verification passes OTP, challenge, amount and currency, but only the
		// token identity is logged. Like the other verify methods, it records the response time in
		// finally.
		MethodLogger ml = MethodLogger.enter(logger, "verifyEMVCAPMode1", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum);
		try {
			ChallengeTO c = this.ts.verifyEMVCAPMode1(sessionToken, storeId, vendor, serialNum, 
					otp, challenge, amount, currency, params);
			if (c == null)
				return new HashMap();
			return (Map)MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}

	public Map verifyEMVCAPMode2(String sessionToken, String storeId, String vendor, String serialNum,
			String otp, List<String> signedDataFields, boolean withTDS, Map<String,String> params)
	throws XmlRpcException	{
		// The signed data fields keep their list order in the array, and withTDS is passed through
		// unchanged.
		MethodLogger ml = MethodLogger.enter(logger, "verifyEMVCAPMode2", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum);
		try {
			ChallengeTO c = this.ts.verifyEMVCAPMode2(sessionToken, storeId, vendor, serialNum, 
					otp, signedDataFields.toArray(new String[signedDataFields.size()]), withTDS, params);
			if (c == null)
				return new HashMap();
			return (Map)MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}

	public Map verifyEMVCAPMode3(String sessionToken, String storeId, String vendor, String serialNum,
			String otp, String challenge, Map<String,String> params)
	throws XmlRpcException	{
		// Mode 3 passes OTP and challenge only, and also records the response time in
		// ServerStatistics.
		MethodLogger ml = MethodLogger.enter(logger, "verifyEMVCAPMode3", getShorterSessionToken(sessionToken), 
				storeId, vendor, serialNum);
		try {
			ChallengeTO c = this.ts.verifyEMVCAPMode3(sessionToken, storeId, vendor, serialNum, 
					otp, challenge, params);
			if (c == null)
				return new HashMap();
			return (Map)MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}
	
	//
	// instruction engine
	//
	public Map execute(String sessionToken, Map tokenInstruction, Map<String,String> params) throws XmlRpcException
	{
		// The log reads instructionName from the raw map, while the branch below tests the name of
		// the converted InstructionBean.
		MethodLogger ml = MethodLogger.enter(logger, "execute", 
				getShorterSessionToken(sessionToken), "instruction: " + tokenInstruction.get("instructionName"));
		try {
			InstructionBean bean = MapSerializer.toInstructionBean(tokenInstruction);
			// A bean named old---TokenAssignmentInstructionForUser is turned into a call to
			// assignTokenBySerialNumId instead of going to the instruction engine. Child
			// assignToken and unassignToken instructions add vendor and serial number pairs.
			// assignTokenSelectedFromGroup adds a pair with an empty serial number plus group and
			// vendor search keys in params. Child names other than these three add nothing.
			if ("old---TokenAssignmentInstructionForUser".equals(bean.getName())) {
				ArrayList<String[]> toksToAssg = new ArrayList<String[]>();
				ArrayList<String[]> toksToUnassg = new ArrayList<String[]>();
				String userId = bean.getStringParam("userId");
				String storeId = bean.getStringParam("storeId");
				// The token store id passed on is always the empty string in this branch.
				String tokenStoreId = "";
				String segmentId = bean.getStringParam("segmentId");
				for (InstructionBean b2 : bean.getInstructions()) {
					if ("assignToken".equals(b2.getName()))
						toksToAssg.add(new String[] {b2.getStringParam("vendor"), b2.getStringParam("serialNumber")});
					else if ("unassignToken".equals(b2.getName()))
						toksToUnassg.add(new String[] {b2.getStringParam("vendor"), b2.getStringParam("serialNumber")});
					else if ("assignTokenSelectedFromGroup".equals(b2.getName())) {
						IBaseObject grp = QueryUtil.getObject(b2.getStringParam("groupId"), ObjectClass.TokenGroup, false);
						if (grp == null)
							throw new QueryException.ObjectNotFound("token group with id=" + b2.getStringParam("groupId"));
						// These keys go into the caller's params map, and params must be non-null
						// for this write. With several group children, only the last group's UUID
						// and vendor remain.
						params.put(TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS.name(), grp.getUUID());
						params.put(TokenConsts.TokenSearchKeys.VENDOR_EQUALS.name(), b2.getStringParam("vendor"));
						toksToAssg.add(new String[] {b2.getStringParam("vendor"), ""});
					}
				}
				if (segmentId != null)
					params.put("segmentId", segmentId);
				// toArray yields an Object array whose elements are the String pairs, the shape
				// assignTokenBySerialNumId converts with TypeUtil.getArrays and width 2.
				return this.assignTokenBySerialNumId(sessionToken,
						tokenStoreId, toksToAssg.toArray(), toksToUnassg.toArray(),
						storeId, userId,
						params);
			}
			// Any other instruction must be supported by InstructionEngine, otherwise
			// MethodNotSupported is thrown and handled like other failures. Supported instructions
			// run through the generalized update service.
			if (!InstructionEngine.isSupported(bean))
				throw new SystemException.JavaRuntimeException.MethodNotSupported("Instruction="+bean.getName()+" is not supported by TokenService");
			ResultTO rs = generalizedUpdateSvc.execute(sessionToken, bean, params);
			return (Map)MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	
	public Map[] executeAll(String sessionToken, Object[] instructions, Map<String,String> params) throws XmlRpcException {
		// Each element of instructions must be a Map; it is initialised into an InstructionBean,
		// and the whole list runs in one service call. Result i is translated into map i, so the
		// output length follows the service's result list, not the input.
		MethodLogger ml = MethodLogger.enter(logger, "executeAll",
				getShorterSessionToken(sessionToken), "instructions: " + instructions.length);
		try {
			ArrayList<InstructionBean> beans = new ArrayList<InstructionBean>();
			for (int i=0; i<instructions.length; i++) {
				InstructionBean bean = new InstructionBean();
				bean.init((Map)instructions[i]);
				beans.add(bean);
			}
			List<ResultTO> rs = this.generalizedUpdateSvc.execute(sessionToken, beans, params);
			Map[] mm = new Map[rs.size()];
			for (int i=0; i<mm.length; i++)
				mm[i] = (Map)MapSerializer.translateToXmlRpcType(rs.get(i));
			return mm;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}	
	
	
	// ---- token count queries
	
	public Object[] findTokenCountsByCriteria(String sessionToken, 
			String tokenStoreId, String vendor, 
			String tokenBatchId, String segmentStoreId, String segmentPath, Map params) throws XmlRpcException {
		// Counts are computed by TokenService and returned as an array of
		// TokenGroupTokenStatusCountTO. The log line labels each argument with its name.
		MethodLogger ml = MethodLogger.enter(logger, "findTokenCountsByCriteria",
				getShorterSessionToken(sessionToken), "tokenStoreId: " + tokenStoreId,
				"vendor: " + vendor, "tokenBatchId: " + tokenBatchId,
				"segmentStoreId: " + segmentStoreId, "segmentPath: " + segmentPath);		
		try {
			TokenGroupTokenStatusCountTO[] result = this.ts.findTokenCountsByCriteria(
					sessionToken, 
					tokenStoreId, vendor, 
					tokenBatchId, segmentStoreId, segmentPath, params);
			return (Object[]) MapSerializer.translateToXmlRpcType(result);	
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] findTokenCountsByTokenGroupId(String sessionToken, 
			String tokenStoreId, String vendor, 
			String tokenGroupId, Map params) throws XmlRpcException {
		// Group-based count query; vendor and group id are passed to TokenService and logged with
		// labels.
		MethodLogger ml = MethodLogger.enter(logger, "findTokenCountsByTokenGroupId",
				getShorterSessionToken(sessionToken),
				"tokenStoreId: " + tokenStoreId, "vendor: " + vendor,
				"tokenGroupId: " + tokenGroupId);
		try {
			TokenGroupTokenStatusCountTO[] result = this.ts.findTokenCountsByTokenGroupId(
					sessionToken, 
					tokenStoreId, vendor, 
					tokenGroupId, params);
			return (Object[])MapSerializer.translateToXmlRpcType(result);	
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	//
	// NAF
	//
	public Map NAFAuthenticationRequest(String sessionToken, String deviceId, String twoFAData, String challenge, Map to, Map params)
	throws XmlRpcException {
		// The to map is converted into a NAFTokenRequestTO before being passed along. Only the
		// device id is logged, not the two-factor data or the challenge.
		MethodLogger ml = MethodLogger.enter(logger, "NAFAuthenticationRequest", getShorterSessionToken(sessionToken), 
				deviceId);
		try {
			NAFResultTO c = this.ts.nafAuthenticationRequest(sessionToken, deviceId, twoFAData, challenge,
					MapSerializer.toNAFTokenRequestTO(to), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	public Map NAFChallengeRequest(String sessionToken, String deviceId, Map to, Map params)
	throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(logger, "NAFChallengeRequest", getShorterSessionToken(sessionToken), 
				deviceId);
		try {
			// Challenge request for a device; the request map is converted the same way as in
			// NAFAuthenticationRequest.
			NAFResultTO c = this.ts.nafChallengeRequest(sessionToken, deviceId, MapSerializer.toNAFTokenRequestTO(to), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map NAFTransactionSigningVerificationRequest(String sessionToken, String deviceId, String twoFAData, 
			List<String> transactionInfo, Map to, Map params)
	throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(logger, "NAFTransactionSigningVerificationRequest", getShorterSessionToken(sessionToken), 
				deviceId);
		try {
			// The transactionInfo list keeps its order in the array handed to TokenService.
			NAFResultTO c = this.ts.nafTransactionSigningVerificationRequest(sessionToken, deviceId, twoFAData, 
					transactionInfo.toArray(new String[transactionInfo.size()]), 
					MapSerializer.toNAFTokenRequestTO(to), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	public Map NAFDeviceRegistrationRequest(String sessionToken, String userIdentifierFlag, String userIdentifier, Map to, Map params)
	throws XmlRpcException {
		// Neither the identifier flag nor the user identifier is logged; only the shortened
		// session token is.
		MethodLogger ml = MethodLogger.enter(logger, "NAFDeviceRegistrationRequest", getShorterSessionToken(sessionToken));
		try {
			NAFResultTO c = this.ts.nafDeviceRegistrationRequest(sessionToken, userIdentifierFlag, userIdentifier,
					MapSerializer.toNAFTokenRequestTO(to), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Map NAFAssignTokenAndLinkToExtVendor(String sessionToken, String userStoreId, String userId, 
			String deviceId, String twoFAData, String challenge,
			String tokenBatchId, String tokenGroupId, Map to, Map params)
	throws XmlRpcException {
		// NAFUserName is read from the raw map before conversion so the log can show it before and
		// after conversion, prefixed B4 and After. to must therefore be non-null, since it is read
		// before the try. The MethodLogger is created inside the try after the conversion, which
		// is why finally checks it for null. A conversion failure is handled without any log
		// entry.
		String NAFUserName = (String)to.get("NAFUserName");
		MethodLogger ml = null;
		try {
			NAFTokenRequestTO sTO = MapSerializer.toNAFTokenRequestTO(to);
			// Logged under the name NAFLinkAndAssignToken.
			ml = MethodLogger.enter(
					logger, "NAFLinkAndAssignToken", 
					getShorterSessionToken(sessionToken), 
					userStoreId, deviceId, tokenBatchId, tokenGroupId,
					"B4" + NAFUserName, "After" + sTO.getNAFUserName()
				);
			NAFResultTO c = this.ts.nafLinkAndAssignToken(sessionToken, userStoreId, userId, deviceId, twoFAData, challenge,
					tokenBatchId, tokenGroupId, sTO, params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			if (ml != null)
				ml.exit();
		}
		return null;
	}

	public Map NAFUnlinkAndUnassignToken(String sessionToken, String userStoreId, String userId, 
			String deviceID, String reasonCode, String remark, Map to, Map params)
	throws XmlRpcException {
		// The reason code is logged; the remark is not.
		MethodLogger ml = MethodLogger.enter(logger, "NAFUnlinkAndUnassignToken", 
				getShorterSessionToken(sessionToken), userStoreId, userId, deviceID, reasonCode);
		try {
			ResultTO c = this.ts.NAFUnlinkAndUnassignToken(sessionToken, userStoreId, userId, deviceID, reasonCode, remark,
					MapSerializer.toNAFTokenRequestTO(to), params);

			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	public Object[] findByAssignmentFlagNTokenStates(String sessionToken, Object[] tokenStat, boolean assignmentFlag, String tokenGroupId, Map<String,String> params)
	throws XmlRpcException {
		// tokenStat elements are converted to strings with toStrings, so none may be null. A null
		// collection from TokenService is ObjectNotFound.
		MethodLogger ml = MethodLogger.enter(logger, "findByAssignmentFlagNTokenStates", getShorterSessionToken(sessionToken), tokenGroupId);
		try {
			Collection<TokenInfoBean> tokenInfo = this.ts.findByAssignmentFlagNTokenStates(sessionToken, toStrings(tokenStat), assignmentFlag, tokenGroupId, params);
			if (tokenInfo == null)
				throw new QueryException.ObjectNotFound();
			return (Object[]) MapSerializer.translateToXmlRpcType(tokenInfo);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	/**
	 * Declared after the methods that use it, but as an instance field initializer it is set
	 * during construction, before any method can run.
	 */
	private GeneralizedUpdateService generalizedUpdateSvc = new GeneralizedUpdateService();

	
	//
	// multiple device activation
	//
	
	public Map multiDeviceActivationStep1(String sessionToken, String storeId, String vendor, String serialNum, Map<String,String> params)
	throws XmlRpcException	{
		// Each of the four multiDeviceActivation steps resolves the token again by serial number,
		// passing true and params, and hands the Token object to TokenService. No state is kept in
		// this class between steps. Step 1 produces the first activation message.
		MethodLogger ml = MethodLogger.enter(logger, "multiDeviceActivationStep1", getShorterSessionToken(sessionToken), 
				serialNum);
		try {
			Token tok = this.ts.findTokenBySerialNum(sessionToken, storeId, vendor, serialNum, true, params);
			ChallengeTO c = this.ts.generateActivationMessage1(sessionToken, tok, params);

			logger.trace("multiDeviceActivationStep1: " + tok.getUUID() + " -> " + c);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			// These steps also feed ServerStatistics, so they count towards the authentication
			// response-time figures.
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}
		
	public Map multiDeviceActivationStep2(String sessionToken, String storeId, String vendor, String serialNum,
			String deviceCode, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "multiDeviceActivationStep2", getShorterSessionToken(sessionToken), 
				serialNum);
		try {
			// Step 2 checks the device code against the freshly resolved token.
			Token tok = this.ts.findTokenBySerialNum(sessionToken, storeId, vendor, serialNum, true, params);
			ChallengeTO c = this.ts.verifyDeviceCode(sessionToken, tok, deviceCode, params);

			logger.trace("multiDeviceActivationStep2: [" + tok.getUUID() + "] " + c);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}

	public Map multiDeviceActivationStep3(String sessionToken, String storeId, String vendor, String serialNum,
			String deviceId, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "multiDeviceActivationStep3", getShorterSessionToken(sessionToken), 
				serialNum);
		try {
			// Step 3 produces the second activation message for the given device id.
			Token tok = this.ts.findTokenBySerialNum(sessionToken, storeId, vendor, serialNum, true, params);
			ChallengeTO c = this.ts.generateActivationMessage2(sessionToken, tok, deviceId, params);

			logger.trace("multiDeviceActivationStep3: " + tok.getUUID() + " -> " + c);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}

	public Map multiDeviceActivationStep4(String sessionToken, String storeId, String vendor, String serialNum,
			String responseCode, String signedMessage, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "multiDeviceActivationStep4", getShorterSessionToken(sessionToken), 
				serialNum);
		try {
			// Step 4 checks the response code together with the signed message.
			Token tok = this.ts.findTokenBySerialNum(sessionToken, storeId, vendor, serialNum, true, params);
			ChallengeTO c = this.ts.verifyResponseCode(sessionToken, tok, responseCode, signedMessage, params);

			logger.trace("multiDeviceActivationStep4: " + tok.getUUID() + " -> " + c);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}
	
	public Map generateMessageRequest(String sessionToken, String storeId, String vendor, String serialNum,
			String msgString, String msgRequestType, Map<String,String> params)
	throws XmlRpcException {
		// Logged under the name generateChallengeMsgRequest whatever the message type.
		MethodLogger ml = MethodLogger.enter(logger, "generateChallengeMsgRequest", getShorterSessionToken(sessionToken), 
				serialNum);
		try {
			Token tok = this.ts.findTokenBySerialNum(sessionToken, storeId, vendor, serialNum, true, params);
			ChallengeTO c = null;
			// The message type is matched exactly. "Challenge" and "FreeText" use msgString, while
			// "TransactionSignature" ignores it. Any other value leaves c null, so an empty map is
			// returned, and a null msgRequestType throws inside the try.
			if (msgRequestType.equals("Challenge")) {				
				c = this.ts.generateChallengeMsgRequest(sessionToken, tok, msgString, params);
			} else if (msgRequestType.equals("TransactionSignature")) {
				c = this.ts.generateTransactionMsgRequest(sessionToken, tok, params);
			} else if (msgRequestType.equals("FreeText")) {
				c = this.ts.generateFreeTextMsgRequest(sessionToken, tok, msgString, params);
			}
			
			logger.trace("generateChallengeMsgRequest: " + tok.getUUID() + " -> " + c);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}
	
	public Map verifyMessageSignature(String sessionToken, String storeId, String vendor, String serialNum, 
			String responseCode, String signedMessage, Map<String,String> params)
	throws XmlRpcException	{
		MethodLogger ml = MethodLogger.enter(logger, "verifyMessageSignature", getShorterSessionToken(sessionToken), 
				serialNum);
		try {
			// Takes the same response code and signed message arguments as step 4, but is routed
			// to TokenService.verifyMessageSignature.
			Token tok = this.ts.findTokenBySerialNum(sessionToken, storeId, vendor, serialNum, true, params);
			ChallengeTO c = this.ts.verifyMessageSignature(sessionToken, tok, responseCode, signedMessage, params);

			logger.trace("verifyMessageSignature: " + tok.getUUID() + " -> " + c);
			if (c == null)
				return new HashMap();
			return (Map) MapSerializer.translateToXmlRpcType(c);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
			
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, (int)resp);
		}
		return null;
	}
}
