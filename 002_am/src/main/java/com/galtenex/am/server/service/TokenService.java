/*
 * Server-side facade for token management that turns each caller's session-token string into a
 * session with Session.restore and hands the work to the token service from the server context,
 * the token repository, the generic token service or the NAF token service, then converts the
 * domain results (Challenge, Result, Token, batches, groups) into transfer objects. Most public
 * methods first record the caller's remote address from params["remoteAddr"] as thread-local
 * client info, so that this must happen before any delegate runs. The verification and challenge
 * methods send requests whose vendor is NAF_EXTERNAL to the NAF methods near the end instead of
 * the standard token service. Assignment methods look up the holder first and report failed
 * Assign/Unassign token events before throwing when no user is found. Shared state is limited to
 * the collaborator references held in fields, all built from the J2seServerContext singleton when
 * an instance is created.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBulkJob;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.DefaultPasswordGenerationAlgorithm;
import com.galtenex.am.core.auth.InputSeeds;
import com.galtenex.am.core.auth.InvalidParameterException;
import com.galtenex.am.core.auth.PasswordFormat;
import com.galtenex.am.core.auth.PasswordGenerationSpec;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.tokenmgmt.GenericTokenService;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.ITokenPolicy;
import com.galtenex.am.core.tokenmgmt.ITokenService;
import com.galtenex.am.core.tokenmgmt.ITokenVendorHandler;
import com.galtenex.am.core.tokenmgmt.NAFTokenService;
import com.galtenex.am.core.tokenmgmt.OATHTokenFactory;
import com.galtenex.am.core.tokenmgmt.OathToken;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenAssignment;
import com.galtenex.am.core.tokenmgmt.TokenBatch;
import com.galtenex.am.core.tokenmgmt.TokenEvent;
import com.galtenex.am.core.tokenmgmt.TokenFactory;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenImportApplication;
import com.galtenex.am.core.tokenmgmt.TokenImportBulkJob;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.tokenmgmt.TokenServiceImpl;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.BulkJobTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.ImportTokenResultTO;
import com.galtenex.am.dto.bean.NAFResultTO;
import com.galtenex.am.dto.bean.NAFTokenRequestTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.SearchParams;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.dto.bean.TokenGroupTokenStatusCountTO;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.TokenPinMailerTO;
import com.galtenex.am.dto.bean.TokenPinTO;
import com.galtenex.am.dto.bean.TokenSpecTO;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.vasco.message.exception.MessageSDKException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds no per-request state of its own: every method restores its session from the string it is
 * given, so one instance can serve successive calls, with all persistence done by the repository
 * and service collaborators.
 */
public class TokenService
{
	static Logger logger = Logger.getLogger(TokenService.class);
	/**
	 * Resolved from the server context singleton when the instance is constructed; the
	 * verification, generation, resync, assignment, status and activation calls below all go
	 * through this ITokenService.
	 */
	private ITokenService gs = J2seServerContext.getInstance().getTokenService();
	/**
	 * Wraps the same server context; createOathToken uses it to attach the new token to its group,
	 * and activateToken uses it to activate a token by UUID.
	 */
	private GenericTokenService gts = new GenericTokenService(J2seServerContext.getInstance());
	/**
	 * Used for user lookups before token assignment and for checking that a user store exists in
	 * getTokenAttributes.
	 */
	private QueryService queryService = new QueryService();
	/**
	 * Shared repository for token, batch and group queries and updates; a few methods build a
	 * fresh TokenRepository per call instead, which goes through the same repository type.
	 */
	private TokenRepository repository = new TokenRepository();
	private AuthorizationService authorizationService = new AuthorizationService();
	private IServerContext serverContext = J2seServerContext.getInstance();
	
 	/**
 	 * Passes the repository result back unchanged, so unlike findTokenBySerialNum there is no
 	 * not-found check here and the caller must handle a missing token itself.
 	 */
 	public Token findTokenByUUID(String sessionToken, String uuid, boolean makeComplete,
 			Map<String, String> params)
 	{
 		return repository.findTokenByUUID(Session.restore(sessionToken), uuid, makeComplete, params);
 	}
 	
 	/**
 	 * Turns a missing token into QueryException.ObjectNotFound naming the serial number, so
 	 * callers such as getTokenAttributes receive a non-null token or an exception.
 	 */
 	public Token findTokenBySerialNum(final String sessionToken, final String storeId, 
 			final String vendor, final String serialNum, final boolean makeComplete, 
 			final Map<String, String> params)
 	{
 		final Token token = repository.findTokenBySerialNumber(Session.restore(sessionToken), storeId,
 				vendor, serialNum, makeComplete, params);
		 if (token == null)
        	 throw new QueryException.ObjectNotFound("Serial Number [" + serialNum + "] not found.");
		 
 		return token;
 	}

 	public List<Token> findTokens(String sessionToken, String storeId, 
 			Map<TokenConsts.TokenSearchKeys, String> searchCriteria, boolean withProperties,
 			Map<String, String> params)
 	{
 		// Client info is set only when params is present; with null params the thread-local value
 		// is left as it was.
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		return repository.findTokens(Session.restore(sessionToken), storeId, searchCriteria, 
					withProperties, params);
 	}

  	/**
  	 * Converts the typed search parameters into TokenSearchKeys criteria, always asks for tokens
  	 * with their properties, and builds one TokenInfoBean per token shaped by the template.
  	 */
  	public List<TokenInfoBean> findTokens(String sessionToken, String userStoreId,
			SearchParams.TokenSearchParams tokenSearchParams, TokenInfoBean template, Map params) 
 	{
 		final Map<TokenConsts.TokenSearchKeys, String> searchCriteria = tokenSearchParams.toSearchKeys();
 		final List<Token> tokens = findTokens(sessionToken, userStoreId, searchCriteria, true, params);
 		return populateTokenInfoBeanListByTemplate(template, tokens);
 	}
 	
 	/**
 	 * Returns null when the token service gives no challenge; for NAF_EXTERNAL requests the NAF
 	 * result is converted to a ChallengeTO instead, so both paths hand back the same transfer
 	 * type.
 	 */
 	public ChallengeTO verifyOTP(String sessionToken, String tokenUUID, String otp, Map<String, String> params)
 		throws UpdateException, AuthenticationException
 	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		Challenge c = null;
 		// Only params["vendorId"] selects the NAF route here, because this overload has no vendor
 		// argument; the token UUID is then used as the NAF device ID.
 		if (is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafAuthenticationRequest(sessionToken, tokenUUID, otp, 
					to.getChallenge() != null ? to.getChallenge() : "", to, params);
			return nafResultTO.toChallengeTO();
		}
 		// The session is restored only on the standard path; the NAF helpers restore their own
 		// session from the same token string.
 		ISession s = Session.restore(sessionToken);
 	  	c = (Challenge) gs.verifyOTP(s, tokenUUID, otp, params);
 		if (c == null)
 			return null;
 		return c.toChallengeTO();
 	}
 	
	/**
	 * Either the vendor argument or params["vendorId"] equal to NAF_EXTERNAL selects the NAF
	 * route; for example vendor "OATH" with vendorId NAF_EXTERNAL in params still goes to NAF,
	 * with the serial number used as the device ID.
	 */
	public ChallengeTO verifyOTPBySerialNum(String sessionToken, String storeId, String vendor, 
	    String serialNum, String otp, Map<String, String> params)
	throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		// Timing laps are taken after session restore, after the service call and after
 		// conversion, and setInto stores them on the returned ChallengeTO; the NAF path returns
 		// before any of that, so its result carries no timing.
 		StopWatch w = StopWatch.getInstance();
	 	ISession s = Session.restore(sessionToken);
    	w.lapse("TokSvc.sessionRestore");
    	Challenge c = null;
		if ((vendor != null && vendor.length() > 0 && vendor.equals("NAF_EXTERNAL")) || is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafAuthenticationRequest(sessionToken, serialNum, otp,
					to.getChallenge() != null ? to.getChallenge() : "", to, params);
			return nafResultTO.toChallengeTO();
		}
	  	// Null from the service is returned as null, before any conversion or timing is attached.
	  	c = (Challenge) gs.verifyOTPBySerialNum(s, storeId, vendor,
	    	serialNum, otp, params);
	  	w.lapse("TokSvc.gsVerify");
  		if (c == null)
  			return null;
  		final ChallengeTO to = c.toChallengeTO();
	    w.lapse("TokSvc.toTO");
  		w.setInto(to);
  		return to;
	}

	/**
	 * Get the token properties. Return a list of double-element map, where the first element is 
	 * the propName, and the second element is the propValue. 
	 */
	public List<Map<String,String>> getTokenPropertiesBySerialNum(String sessionToken, String storeId, 
			String vendor, String serialNum, Map<String, String> params)
			throws AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		// Each returned map holds one property, with the name under the first entry and the value
		// under the second, as built by the repository.
		return repository.getTokenPropertiesBySerialNumber(Session.restore(sessionToken), storeId,
				vendor, serialNum, params);
	}

	/**
	 * Get the token properties. Return a list of double-element map, where the first element is 
	 * the propName, and the second element is the propValue. 
	 */
	public List<Map<String,String>> getTokenProperties(String sessionToken, String tokenUUID, 
			Map<String, String> params) throws AuthenticationException {
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return repository.getTokenPropertiesByUUID(Session.restore(sessionToken), tokenUUID, params);
	}

	/**
	 * No NAF branch exists for OTP generation; policyId and inputSeeds are forwarded unchanged and
	 * a null challenge from the service is returned as null.
	 */
	public ChallengeTO generateOTPBySerialNum(String sessionToken, String storeId,
			String vendor, String serialNum, String policyId, String[] inputSeeds, 
			Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Challenge c = (Challenge) gs.generateOTPBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum, policyId, 
				inputSeeds, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

	/**
	 * Same flow as generateOTPBySerialNum but identifies the token by UUID.
	 */
	public ChallengeTO generateOTP(String sessionToken, String tokenUUID, String policyId, 
		String[] inputSeeds, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Challenge c = (Challenge) gs.generateOTP(Session.restore(sessionToken),
			tokenUUID, policyId, inputSeeds, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

  	/**
  	 * The NAF route here issues a challenge request instead of an authentication request, so no
  	 * OTP or challenge value is sent, only the fields of the NAF request object.
  	 */
  	public ChallengeTO generateChallengeBySerialNum(String sessionToken, String storeId, String vendor,
			String serialNum, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Challenge c = null;
		if ((vendor != null && vendor.length() > 0 && vendor.equals("NAF_EXTERNAL")) || is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafChallengeRequest(sessionToken, serialNum, to, params);
			return nafResultTO.toChallengeTO();
		}
		c = (Challenge) gs.generateChallengeBySerialNum(Session.restore(sessionToken),
			storeId, vendor, serialNum, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

  	/**
  	 * Null-safe check on params["vendorId"]; equals is called on the constant, so a missing key or
  	 * null value yields false and the standard token service is used.
  	 */
  	private static boolean is_VENDOR_NAF_EXTERNAL(Map<String, String> params)
  	{
  		if (params != null)
  		{
  			return "NAF_EXTERNAL".equals(params.get("vendorId"));
  		}
  		return false;
  	}
  	
	/**
	 * The NAF decision is made from params alone; otherwise the token service issues the challenge
	 * for the token UUID.
	 */
	public ChallengeTO generateChallenge(String sessionToken, String tokenUUID,
			Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		final String vendorId = params != null ? params.get("vendorId") : null;
 		Challenge c = null;
 		if (is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafChallengeRequest(sessionToken, tokenUUID, to, params);
			return nafResultTO.toChallengeTO();
		}
		c = (Challenge) gs.generateChallenge(Session.restore(sessionToken),
				tokenUUID, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

   	/**
   	 * For NAF the response is sent as the two-factor data and the challenge is passed as given,
   	 * without the empty-string substitution that the OTP methods apply.
   	 */
   	public ChallengeTO verifyResponseBySerialNum(final String sessionToken, final String storeId, final String vendor,
			final String serialNum, final String challenge, final String response, final Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
  		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		Challenge c = null;
 		if ((vendor != null && vendor.length() > 0 && vendor.equals("NAF_EXTERNAL")) || is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafAuthenticationRequest(sessionToken, serialNum, response, challenge, to, params);
			return nafResultTO.toChallengeTO();
		}
 		c = (Challenge) gs.verifyResponseBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum,
				challenge, response, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

	/**
	 * Same NAF and standard routing as verifyResponseBySerialNum, keyed by token UUID and with the
	 * NAF route chosen only from params.
	 */
	public ChallengeTO verifyResponse(String sessionToken, String tokenUUID, String challenge,
			String response, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		final String vendorId = params != null ? params.get("vendorId") : null;
 		Challenge c = null;
 		if (is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafAuthenticationRequest(sessionToken, tokenUUID, response, challenge, to, params);
			return nafResultTO.toChallengeTO();
		}
 		c = (Challenge) gs.verifyResponse(Session.restore(sessionToken),
				tokenUUID, challenge, response, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

  	/**
  	 * For NAF the signature becomes the two-factor data and the signed data fields become the
  	 * transaction info of a transaction-signing verification request.
  	 */
  	public ChallengeTO verifyDigitalSignatureBySerialNum(String sessionToken, String storeId, String vendor,
			String serialNum, String[] data, String signature, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		Challenge c = null;
 		
 		if ((vendor != null && vendor.length() > 0 && vendor.equals("NAF_EXTERNAL")) || is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafTransactionSigningVerificationRequest(sessionToken, serialNum, signature, data, to, params);
			return nafResultTO.toChallengeTO();
		}
		
  		c = (Challenge) gs.verifyDigitalSignatureBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum, data,
				signature, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

   	/**
   	 * UUID-based counterpart of verifyDigitalSignatureBySerialNum; the NAF route is chosen only
   	 * from params["vendorId"].
   	 */
   	public ChallengeTO verifyDigitalSignature(String sessionToken, String tokenUUID, String[] data,
			String signature, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		Challenge c = null;
 		if (is_VENDOR_NAF_EXTERNAL(params))
		{
			final NAFTokenRequestTO to = new NAFTokenRequestTO();
			to.toNAFTokenRequestTO(params);
			final NAFResultTO nafResultTO = nafTransactionSigningVerificationRequest(sessionToken, tokenUUID, signature, data, to, params);
			return nafResultTO.toChallengeTO();
		}
    	c = (Challenge) gs.verifyDigitalSignature(Session
				.restore(sessionToken), tokenUUID, data, signature, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

  	/**
  	 * Activation codes have no NAF route; the shared secret is forwarded as given and a null
  	 * challenge yields null.
  	 */
  	public ChallengeTO generateActivationCodeBySerialNum(String sessionToken, String storeId, String vendor,
			String serialNum, String sharedSecret, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
  		Challenge c = (Challenge) gs.generateActivationCodeBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum,
				sharedSecret, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

	public ChallengeTO generateActivationCode(String sessionToken, String tokenUUID, String sharedSecret,
			Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Challenge c = (Challenge) gs.generateActivationCode(Session
				.restore(sessionToken), tokenUUID, sharedSecret, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}

 	/**
 	 * Returns the token service's ResultTO directly; no challenge conversion or null mapping
 	 * happens here.
 	 */
 	public ResultTO getUnlockTokenCodeBySerialNum(String sessionToken, String storeId,
			String vendor, String serialNum, String challenge, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		return gs.getUnlockTokenCodeBySerialNum(Session.restore(sessionToken),
				storeId, vendor, serialNum, challenge, params);
	}

	public ResultTO getUnlockTokenCode(String sessionToken, String tokenUUID, String challenge, 
			Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		return gs.getUnlockTokenCode(Session.restore(sessionToken), tokenUUID,
				challenge, params);
	}

	/**
	 * Leaves a null result as null; otherwise guarantees the result carries a ChallengeTO and
	 * copies the domain's TokenMgtIsVerifyingAfterResync setting onto it, so a resync result
	 * without a value comes back with a fresh ChallengeTO holding just that flag.
	 */
	private ResultTO processResyncTokenResult(String sessionToken, ResultTO r)
	{
		if (r == null)
			return null;
		ChallengeTO c = r.getValue();
		if (c == null)
		{
			c = new ChallengeTO();
			r.setValue(c);
		}
		// The flag is read from the domain on every call, so a change to the domain setting shows
		// in the next resync result.
		IDomain dom = J2seServerContext.getInstance().getDomain();
		c.setAttribute("TokenMgtIsVerifyingAfterResync", dom
			.getAttributeBooleanValueWithDefault("TokenMgtIsVerifyingAfterResync"));
		return r;
	}
	
	/**
	 * Resync by serial number; the raw result always passes through processResyncTokenResult
	 * before being returned.
	 */
	public ResultTO resyncTokenBySerialNum(String sessionToken, final String storeId, 
			final String vendor, final String serialNum, 
			final Map<String, String> params)
		throws AuthenticationException, UpdateException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ResultTO r = gs.resyncTokenBySerialNum(Session.restore(sessionToken), 
			storeId, vendor, serialNum, params);
		return processResyncTokenResult(sessionToken, r);
	}

	/**
	 * UUID-based resync; its result is post-processed the same way as the serial-number variant.
	 */
	public ResultTO resyncToken(String sessionToken, String tokenUUID, Map<String, String> params)
			throws AuthenticationException, UpdateException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ResultTO r = gs.resyncToken(Session.restore(sessionToken), 
				tokenUUID, params);
		return processResyncTokenResult(sessionToken, r);
	}

	/**
	 * Both challenge/password pairs are forwarded in the order given, and a null challenge from
	 * the service yields null.
	 */
	public ChallengeTO syncTokenAndHostBySerialNum(String sessionToken, String storeId,
			String vendor, String serialNum, String challenge1, String password1, 
			String challenge2, String password2, Map<String, String> params)
			throws AuthenticationException, UpdateException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Challenge c = (Challenge) gs.syncTokenAndHostBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum,
				challenge1, password1, challenge2, password2, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}
	
	/**
	 * Same null-to-null mapping as the other challenge-returning methods.
	 */
	public ChallengeTO syncTokenBlobsBySerialNum(String sessionToken, String storeId,
			String vendor, String serialNum, Map<String, String> params)
	   	throws AuthenticationException, UpdateException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Challenge c = (Challenge) gs.syncTokenBlobsBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum, params);
		if (c == null)
			return null;
		return c.toChallengeTO();
	}
	
	/**
	 * Returns the service result unchanged; no client info is set when params is null.
	 */
	public ResultTO resetStaticPasswordBySerialNum(String sessionToken, String storeId,
			String vendor, String serialNum, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return gs.resetStaticPasswordBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum, params);
	}

	public ResultTO resetStaticPassword(String sessionToken, String tokenUUID, 
			Map<String, String> params)
			throws UpdateException, AuthenticationException {
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return gs.resetStaticPassword(Session.restore(sessionToken),
				tokenUUID, params);
	}

	/**
	 * The two passwords are forwarded in the order received; any comparison between them is left
	 * to the token service.
	 */
	public ResultTO changeStaticPasswordBySerialNum(String sessionToken, String storeId, 
			String vendor, String serialNum, String password1, String password2, 
			Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return gs.changeStaticPasswordBySerialNum(Session
				.restore(sessionToken), storeId, vendor, serialNum, password1,
				password2, params);
	}

	public ResultTO changeStaticPassword(String sessionToken, String tokenUUID, 
			String password1, String password2, 
			Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return gs.changeStaticPassword(Session.restore(sessionToken),
				tokenUUID, password1, password2, params);
	}
	
	/**
	 * Builds a preview of a seed-file import: it reads the tokens without importing them and
	 * reports their count plus up to five leading and five trailing entries.
	 */
	public ImportTokenResultTO readTokenSeedFile(String sessionToken, String storeId,
			String vendor, String fileName, String initKey, String operKey,
			String adminKey, Map<String, String> params) throws TokenException, AuthenticationException 
	{
		// Defaulting params to an empty map lets the batchUUID lookup below run even when the
		// caller passes null.
		params = (params == null) ? new HashMap<String, String>() : params;
		final String batchUUID = params.get("batchUUID");
		final List<TokenTO> toks = gs.readTokenSeedFile(Session.restore(sessionToken), 
				 vendor, batchUUID, fileName,
                 initKey, operKey, adminKey, params);
		final ImportTokenResultTO result = new ImportTokenResultTO();
		result.setPreview(true);
		// A null or empty read returns the preview flag only, with no count and no entries.
		if (toks != null && !toks.isEmpty())
		{
			result.setNumOfTokensToBeImported(toks.size());
			ListIterator<TokenTO> iterator = toks.listIterator();
			// Takes at most the first five tokens, stopping earlier when the list is shorter.
			for (int loopCount = 0; iterator.hasNext() && loopCount < 5; loopCount++)
			{
				final TokenTO to = iterator.next();
				result.getFirstTokenEntries().add(new ImportTokenResultTO.TokenEntry(to.getUUID(), to.getSerialNum(), to.getModel()));
			}
			if (toks.size() > 5)
			{
				// The start index keeps the tail from repeating the head: with 8 tokens the head
				// is indexes 0 to 4 and the tail starts at 5, giving 5 to 7; with 12 tokens the
				// tail starts at 7, giving 7 to 11; with five or fewer tokens no tail is built.
				iterator = toks.listIterator(toks.size() <= 10 ? 5 : toks.size() - 5/*last 5*/);
				while (iterator.hasNext())
				{
					final TokenTO to = iterator.next();
					result.getLastTokenEntries().add(new ImportTokenResultTO.TokenEntry(to.getUUID(), to.getSerialNum(), to.getModel()));
				}
			}
			return result; 
		}
		return result;
	}

	/**
	 * Restores every session, optionally resolves the batch, runs the vendor's seed-file
	 * validation synchronously when the vendor handler supports it, and only then submits the
	 * import as a bulk job.
	 */
	public BulkJobTO importTokenSeedFileAsBulkJob(final List<String> sessionTokens, 
			final String bulkJobDesc, 
			final String storeId,
			final String vendor, final String fileName, final String initKey, 
			final String operKey,
			final String adminKey, final Map<String, String> params) 
				throws TokenException, AuthenticationException
	{
		// Every token string is restored up front, so one invalid session fails the request before
		// any validation or job submission.
		final List<ISession> sessions = new ArrayList<ISession>();
		for (String sessionToken: sessionTokens)
			sessions.add(Session.restore(sessionToken));
		// params is read directly here, so this method needs a non-null map, unlike
		// readTokenSeedFile which substitutes an empty one.
		final String batchUUID = params.get("batchUUID");
		ITokenBatch batch = null;
		// A blank or missing batchUUID leaves the batch null; otherwise the batch comes from the
		// cached object repository and is passed to validation.
		if (!TypeUtil.stringEmpty(batchUUID, true))
			batch = (ITokenBatch)serverContext.getCachedObjectRepository().getObjectByUUID(batchUUID);
		final ITokenVendorHandler handler = TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor, null);
		// Validation runs only for handlers implementing ReadTokenSeedsValidation, so bad keys or
		// files from those vendors fail here instead of inside the background job.
		final boolean canValidateTokenSeedFile = handler instanceof ITokenVendorHandler.ReadTokenSeedsValidation;
		if (canValidateTokenSeedFile)
		{
			if (logger.isDebugEnabled())
				logger.debug("Token Vendor supports ITokenVendorHandler.ReadTokenSeedsValidation, " +
						"validate token seeds reading before submitting bulk job");
			((ITokenVendorHandler.ReadTokenSeedsValidation)handler).validateTokenSeedsReading(
                  batch, fileName, initKey, operKey, adminKey, params); 
		}
		// The first restored session is used for submission while the full token-string list goes
		// to the job; sessionTokens must therefore contain at least one entry.
		IBulkJob job = TokenImportBulkJob.submitBulkJob(serverContext,bulkJobDesc, 
				sessions.iterator().next(), sessionTokens, storeId, vendor, fileName,
				initKey, operKey,
				adminKey, params);
		return job.toBulkJobTO();
	}

	public List<TokenPinTO> readEPVFile(String sessionToken, String storeId,
			String fileName, String initKey, String operKey, String adminKey,
			Map<String, String> params) throws TokenException, AuthenticationException 
	{
		// Reads the EPV file with a new TokenImportApplication for the restored session and
		// returns the PIN entries it produced.
		return (new TokenImportApplication()).readEPVFile(Session
				.restore(sessionToken), storeId, fileName, initKey, operKey,
				adminKey, params);
	}

	
	/**
	 * Restores all sessions and hands them to TokenImportApplication, returning the string it
	 * gives back for the asynchronous import.
	 */
	public String importEPVFileAsynchronously(final List<String> sessionTokens, final String storeId,
			final String fileName, final String initKey, final String operKey,
			final String adminKey, final Map<String, String> params) 
		throws TokenException, AuthenticationException
	{
		List<ISession> sessions = new ArrayList<ISession>();
		for (String sessionToken: sessionTokens)
			sessions.add(Session.restore(sessionToken));
		return (new TokenImportApplication()).importEPVFileAsynchronously(sessions, storeId, fileName, 
				initKey, operKey,
				adminKey, params);
	}
	
	/**
	 * Restores all sessions and passes the serial-number range and the target group UUID to
	 * TokenImportApplication, returning its string result.
	 */
	public String reassignTokenGroupAsynchronously(final List<String> sessionTokens, final String storeId,
			final String vendor, final String tokenSerialNumFrom,
			final String tokenSerialNumTo, final String tokenGroupUUIDReassign,
			final Map<String, String> params) 
		throws TokenException, AuthenticationException
	{
		List<ISession> sessions = new ArrayList<ISession>();
		for (String sessionToken: sessionTokens)
			sessions.add(Session.restore(sessionToken));
		return (new TokenImportApplication()).reassignTokenGroupAsynchronously(sessions, storeId, vendor, 
				tokenSerialNumFrom, tokenSerialNumTo, tokenGroupUUIDReassign,
				params);
	}

	public ResultTO deleteToken(String sessionToken, String tokenUUID, Map<String, String> params)
		throws AuthenticationException, UpdateException {
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		// The repository Result is converted to a ResultTO for the caller.
		final Result result = repository.deleteToken(Session.restore(sessionToken), tokenUUID, params);
		return result.toResultTO();
	}

	public ResultTO deleteTokenByTokenSerialNumber(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			Map<String, String> params)
	   	throws AuthenticationException, UpdateException {
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		// The deletion is identified by store, vendor and serial number instead of UUID; the
		// repository Result is returned as a ResultTO.
		final Result result = repository.deleteTokenByTokenSerialNumber(Session.restore(sessionToken), 
				tokenStoreId, tokenVendorId, tokenSerialNumber, params);
		return result.toResultTO();
	}
	
	public ResultTO setTokenPropertiesBySerialNum(String sessionToken,
			String storeId, String vendor, String serialNum, Map properties,
			Map<String, String> params)
			throws UpdateException, AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		// Properties are forwarded as a raw map; their keys and value types are checked by the
		// repository, not here.
		Result result = repository.setTokenPropertiesBySerialNumber(Session
				.restore(sessionToken), storeId, vendor, serialNum, properties,
				params);
		return result.toResultTO();
	}

	public ResultTO setTokenProperties(String sessionToken, String tokenUUID,
			Map properties, Map<String, String> params)
			throws UpdateException, AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Result result = repository.setTokenProperties(Session
				.restore(sessionToken), tokenUUID, properties, params);
		return result.toResultTO();
	}

 	/**
 	 * Builds the token through TokenFactory with the given policy and seeds, stores it with the
 	 * restored session, and returns its transfer form; no client info is recorded for this call.
 	 */
 	public TokenTO createToken(String sessionToken, String storeId, String vendorId, String tokenId, 
 			ITokenPolicy policy, String ipSeeds[], Map params)
		throws UpdateException
	{
 		ISession session = Session.restore(sessionToken);
 		Token token = TokenFactory.getInstance().newToken(tokenId, storeId, 
 				vendorId, policy, ipSeeds, params);
 		repository.addToken(session, true, token);
 		return token.toTokenTO();
 	}
 	
 	/**
 	 * Produces a numeric string of exactly the requested length using the default password
 	 * algorithm, seeded with a random UUID and a secure random integer, and raises AssertionError
 	 * if the generated length differs.
 	 */
 	private static String getRandomNumericString(final int length)
 	{
		final DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();
		final InputSeeds seeds = new InputSeeds(new String[]{UUID.randomUUID().toString()});
		final PasswordGenerationSpec spec = new PasswordGenerationSpec(length, PasswordFormat.Numeric, seeds,
		 		String.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
		final String result =  algo.generatePassword(spec);
		if (result.length() != length)
			throw new AssertionError("Generated random numeric, " + result + ", does not match length of " + length);
		return result;	
 	}
 
 	/**
 	 * Both ids must be non-empty; they are then wrapped as id-based identifiers so the identifier
 	 * overload can resolve the group and batch.
 	 */
 	public TokenTO createOathToken(String sessionToken, Collection<TokenSpecTO> specs, 
 			String tokenStoreId, String tokenGroupId, String tokenBatchID) throws TokenException
 	{
 		Preconditions.checkEmptyString(tokenGroupId, true, "Token group id must be specified");
 		Preconditions.checkEmptyString(tokenBatchID, true, "Token batch id must be specified");
 		return createOathToken(sessionToken, specs, tokenStoreId, 
 				Identifiers.BaseObjectIdentifier.byId(tokenGroupId), 
 				Identifiers.BaseObjectIdentifier.byId(tokenBatchID));
 	}
 	
 	/**
 	 * A UUID, when present, takes precedence over an id; if neither resolves to an object the
 	 * method throws ObjectNotFound, so callers never receive null.
 	 */
 	static ITokenBatch getTokenBatch(IServerContext serverContext,
 			Identifiers.BaseObjectIdentifier id)
 	{
		ITokenBatch batch = null;
		if (id.getUUID() != null)
			batch = (ITokenBatch)serverContext.getCachedObjectRepository().getObjectByUUID(id.getUUID());
		else if (id.getId() != null)
			batch = (ITokenBatch)serverContext.getCachedObjectRepository().getObjectById(
 				EnumConstant.ObjectClass.TokenBatch, id.getId(), null);
		if (batch == null)
 			throw new QueryException.ObjectNotFound("Token batch " + id + " is not found");		    				
 		return batch;
 	}
 	
 	/**
 	 * Same lookup rule as getTokenBatch: UUID first, then id, then ObjectNotFound when nothing is
 	 * found.
 	 */
 	static TokenGroup getTokenGroup(IServerContext serverContext,
 			Identifiers.BaseObjectIdentifier id)
 	{
 		TokenGroup tokenGroup = null;
		if (id.getUUID() != null)
			tokenGroup = (TokenGroup)serverContext.getCachedObjectRepository().getObjectByUUID(id.getUUID());
		else if (id.getId() != null)
			tokenGroup = (TokenGroup)serverContext.getCachedObjectRepository().getObjectById(
 				EnumConstant.ObjectClass.TokenGroup, id.getId(), null);
		if (tokenGroup == null)
 			throw new QueryException.ObjectNotFound("Token group " + id + " is not found");		    				
 		return tokenGroup;
 	}
 	
 	/**
 	 * Creates one OATH token carrying one OATH credential per spec, with a fresh unique serial
 	 * number, stores it and its internal data, and puts it in the given group.
 	 */
 	public TokenTO createOathToken(String sessionToken, Collection<TokenSpecTO> specs, 
 			String tokenStoreId, Identifiers.BaseObjectIdentifier tokenGroupIden, 
 			Identifiers.BaseObjectIdentifier tokenBatch) throws TokenException
 	{
 		// An empty spec collection is rejected before any lookup, so no batch, group or serial
 		// number work happens for it.
 		if (specs == null || specs.isEmpty())
 			throw new IllegalArgumentException("Token spec has to be specified");
 			
 		final ISession session = Session.restore(sessionToken);
 		// Batch and group are resolved before serial generation, so an unknown batch or group
 		// fails without touching the repository.
 		final ITokenBatch batch = getTokenBatch(serverContext, tokenBatch);
 		final TokenGroup tokenGroup = getTokenGroup(serverContext, tokenGroupIden);
 		String serialNumber = null;
 		Token token = null;
 		// retry a few times until an unused serial number is found
 		for (int i = 0; i < 10 && serialNumber == null; i++)
		{
 			// Each attempt draws a new 12-digit serial and checks it under the OATH vendor with
 			// the server session, so a serial hidden from the caller's session still counts as
 			// taken; after ten collisions the method throws.
 			final String tempSerialNumber = getRandomNumericString(12);
			token = repository.findTokenBySerialNumber(serverContext.getServerSession(), 
					tokenStoreId, "OATH", tempSerialNumber, false, null);
			if (token == null)
			{
				serialNumber = tempSerialNumber;
			}
		}
 		if (serialNumber == null)
 			throw new SystemException.JavaRuntimeException("Failed to generate a unique serial number");
 		// The token is built against the resolved batch; the template attribute below is also read
 		// from that batch.
 		token = OATHTokenFactory.createToken(serialNumber, "OATH", batch);
		// When the batch defines TokenAttrTmplId, that single template id becomes the token's
		// attribute template.
		final String tokenAttrTemplateId = batch.getAttributeStringValueWithDefault("TokenAttrTmplId");
		if (tokenAttrTemplateId != null)
			token.setAttrTemplateId(new String[]{tokenAttrTemplateId});
 		// Every spec adds an OATH credential with a random seed to the same token object, and its
 		// internal data is set before the token is stored.
 		for (TokenSpecTO spec: specs)
 		{
 	 		OathToken oath = OathToken.createOathTokenWithRandomSeed(token, spec);
 	 		oath.setTokenInternalData();
 		}
 	 	// The token is added first, then its internal data is saved, and only then is the group
 	 	// assigned, because the assignment looks the token up by its UUID.
 	 	repository.addToken(session, true, token);
 	 	GenericTokenService.saveInternalData(session, token);
 		// Group assignment runs under the server session with nothing to unassign, so it does not
 		// depend on the caller's rights over the group.
 		gts.assignTokenGroup(serverContext.getServerSession(), 
 	 			token.getUUID(), Arrays.asList(new String[]{tokenGroup.getUUID()}),
 	 			Collections.<String>emptyList(), null);
 		return token.toTokenTO();
 	}
 	
	/**
	 * Resolves the holder by store, segment and user id, reporting failed Assign and Unassign
	 * events and throwing TokenHolderNotFound when no user matches; otherwise delegates with the
	 * user's UUID.
	 */
	public ResultTO assignTokenBySerialNumId(String sessionToken, String tokenStoreId,
			String[][] tokensVendorSerialNumToAssign,
			String[][] tokensVendorSerialNumToUnassign, String userStoreId,
			String userId, Map<String, String> params)
			throws UpdateException, DataValidationException,
			AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		String segmentId = null;
 		if (params != null)
 		{
 			segmentId = params.get("segmentId");
 			// segmentId is taken out of params so it is not forwarded to the later assignment
 			// calls.
 			params.remove("segmentId");
 		}
		IUser user = queryService.find_UserById(sessionToken, userStoreId,
				segmentId, userId);
		ISession session = Session.restore(sessionToken);
		if (user == null) 
		{
		    // The same exception is attached to both events and then thrown, so callers see the
		    // error that the audit trail records.
		    DataValidationException.TokenHolderNotFound bre = new DataValidationException.TokenHolderNotFound(
							"User not found for userId=" + userId
									+ ", userStoreId=" + userStoreId);
			TokenEvent t1 = TokenEvent.getTokenEvent(tokenStoreId,
					tokensVendorSerialNumToAssign, bre);
			TokenEvent t2 = TokenEvent.getTokenEvent(tokenStoreId,
					tokensVendorSerialNumToUnassign, bre);
			// Each event is reported only when getTokenEvent produced one for its array, so an
			// assign-only request logs just the Assign failure.
			if (t1 != null)
				TokenEvent.reportEvent(t1, TypeUtil.listSingleValue(session),
						EnumConstant.EventCategoryTO.Token,
						EnumConstant.EventTypeTO.Assign, EventResult.FAILED,
						null, null, null, null, null, null, null, null);
            if (t2 != null)
            	TokenEvent.reportEvent(t2, TypeUtil.listSingleValue(session),
            			EnumConstant.EventCategoryTO.Token,
            				EnumConstant.EventTypeTO.Unassign, EventResult.FAILED,
            						null, null, null, null, null, null, null, null);
            throw bre;
		}
		String uuid = user.getUUID();
		// The delegate looks the user up again by UUID before assigning.
		return assignTokenBySerialNum(sessionToken, tokenStoreId, 
			tokensVendorSerialNumToAssign, tokensVendorSerialNumToUnassign,
				uuid, params);
	}

    /**
     * The holder's user store is derived from the holder UUID through UUIDUtil; a missing user
     * triggers failed-event reporting and TokenHolderNotFound, otherwise the token service
     * performs the vendor/serial assignments and unassignments.
     */
    public ResultTO assignTokenBySerialNum(String sessionToken, String storeId,
			String[][] tokensVendorSerialNumToAssign, String[][] tokensVendorSerialNumToUnassign,
			String holderUUID, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		IUser user = queryService.find_UserByUUID(sessionToken, 
				UUIDUtil.getUserStoreId(holderUUID), holderUUID);
		ISession session = Session.restore(sessionToken);
		if (user == null)
		{
			DataValidationException.TokenHolderNotFound bre = new DataValidationException.TokenHolderNotFound(
					"User not found for userId=" + holderUUID
				+ ", userStoreId=" + UUIDUtil.getUserStoreId(holderUUID));
			TokenEvent t1 = TokenEvent.getTokenEvent(storeId, tokensVendorSerialNumToAssign, bre);
			TokenEvent t2 = TokenEvent.getTokenEvent(storeId, tokensVendorSerialNumToUnassign, bre);

			if (t1 != null)
				TokenEvent.reportEvent(t1, TypeUtil.listSingleValue(session), 
					EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Assign, EventResult.FAILED,
					null, null, null, null, null, null, null, null);
            if (t2 != null)
            	TokenEvent.reportEvent(t2, TypeUtil.listSingleValue(session), 
	               EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Unassign, EventResult.FAILED,
	                  		null, null, null, null, null, null, null, null);
			throw bre;
		}
		return gs.assignTokenBySerialNum(Session.restore(sessionToken),
				storeId, tokensVendorSerialNumToAssign,
				tokensVendorSerialNumToUnassign, holderUUID, params);
	}

	/**
	 * Passes UUID arrays straight to the token service; no holder lookup or event reporting is
	 * done here.
	 */
	public ResultTO assignToken(String sessionToken, String storeId,
			String[] tokensToAssign, String[] tokensToUnassign,
			String holderUUID, Map<String, String> params)
			throws UpdateException, DataValidationException,
			AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return gs.assignToken(Session.restore(sessionToken), storeId,
				tokensToAssign, tokensToUnassign, holderUUID, params);
	}

	public List<TokenAssignment> getTokenAssignments(String sessionToken, 
			String storeId, List<String> holderUUIDs, List<String> tokenUUIDs,
			Map<String, String> params) throws AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		// Either list may be null to search by the other; getTokenAssignees passes only token
		// UUIDs, getAssignedTokens only holder UUIDs.
		return (new TokenRepository()).findTokenAssignmentsByHolderOrTokenUUIDs(Session.restore(sessionToken), storeId, holderUUIDs,
				tokenUUIDs, params);
	}

	@SuppressWarnings("unchecked")
	public List<UserInfoBean> getTokenAssignees(String sessionToken, String storeId, String tokenUUID, 
			UserInfoBean template, Map<String, String> params) 
			throws AuthenticationException {
		// Finds assignments for one token and converts each holder into a user bean by template.
		List<TokenAssignment> ass = getTokenAssignments(sessionToken, storeId, null, Arrays.asList(
				new String[]{tokenUUID}), params);
		List<UserInfoBean> tos = new ArrayList<UserInfoBean>();
		for (TokenAssignment a: ass) {
			IBaseObject h = a.getHolder();
			// Holders that are not User instances are skipped, so the result can be shorter than
			// the assignment list.
			if (h instanceof User) {
				tos.add(QueryService.populateUserInfoBeanByTemplate(template, (User)h, false));
			}
		}
		return tos;
	}

	public List<Token> getUnassignedTokens(String sessionToken,
			String storeId, String vendor, String[] batchUUIDs,
			String[] tokenGroupUUIDs, boolean makeComplete,
			Map<String, String> params) throws AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		// Batch and group UUID arrays narrow the search; makeComplete controls whether full token
		// objects are loaded.
		return (new TokenRepository()).findUnassignedTokens(Session.restore(sessionToken), 
				storeId, vendor, batchUUIDs, tokenGroupUUIDs, makeComplete, params);
	}

	public ResultTO changeTokenStatusBySerialNum(String sessionToken, String storeId, 
	   String vendor, String serialNum, String status, Map<String, String> params)
		throws UpdateException, AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		// The status string is forwarded as given; its validation happens in the token service.
		return gs.changeTokenStatusBySerialNum(Session.restore(sessionToken), 
	    	storeId, vendor, serialNum, status, params);
 	}

  	public ResultTO changeTokenStatus(String sessionToken, String tokenUUID, String status, 
   		Map<String, String> params)
	   	throws UpdateException, AuthenticationException 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
   		return gs.changeTokenStatus(Session.restore(sessionToken), 
    		tokenUUID, status, params);
 	}

  	public BaseObjectTO[] findTokenBatches(String sessionToken, Criterion criterion, 
  			boolean makeComplete, final Map<String, String> params) 
  		throws AuthenticationException
  	{
  		// Converts the matching batches into an array of transfer objects in the order the
  		// repository returned them.
  		List<ITokenBatch> toks = repository.findTokenBatchByCriteria(Session.restore(sessionToken), 
  				criterion, makeComplete, params);
  		BaseObjectTO[] tos = new BaseObjectTO[toks.size()];
  		for (int i = 0; i < tos.length; i++)
  			tos[i] = toks.get(i).toBaseObjectTO();
  		return tos;
  	}
  	
  	/**
  	 * Updates an existing batch or creates a new one from the transfer object, merges the transfer
  	 * fields, and saves it, returning the workflow request or null when none was produced.
  	 */
  	public WorkflowRequestTO saveTokenBatch(String sessionToken, BaseObjectTO tokenBatchTO, 
 			Map<String, String> params) 
 		throws AuthenticationException
 	{
 		TokenBatch tokenBatch = null;
 		Session ses = Session.restore(sessionToken);
 		// The existing batch is loaded complete by UUID and must be put into edit mode before
 		// merge; when none exists, a new batch is created from the transfer's id and name.
 		tokenBatch = (TokenBatch)(repository.findTokenBatchByUUID(Session.restore(sessionToken), 
 					tokenBatchTO.getUUID(), true, params)); 
 		if (tokenBatch != null)
 			tokenBatch.edit(params); 
 		else
 		 	tokenBatch = (TokenBatch)(repository.createTokenBatch(Session.restore(sessionToken), 
 	 				tokenBatchTO.getId(), tokenBatchTO.getName(), params));
 		tokenBatch.merge(tokenBatchTO);
 		// Saved with the session restored at the start of the method.
 		IWorkflowRequest workflowRequest = repository.saveTokenBatch(ses, tokenBatch);
 		return workflowRequest == null ? null : workflowRequest.toWorkflowRequestTO();
 	}

 	private IQueryService qs = J2seServerContext.getInstance().getQueryService();
 	private IUpdateService  us = J2seServerContext.getInstance().getUpdateService();
 	private GenericRepository gr = new GenericRepository();
 	
 	public WorkflowRequestTO assignTokenBatch(String sessionToken, String tokenBatchUUID,
 			String[] tokenUUIDs, Map<String, String> params) 
 		throws AuthenticationException
 	{
 		// Assigns the listed tokens to the batch through the token service and returns its
 		// workflow request.
 		return gs.assignTokenBatch(Session.restore(sessionToken), tokenBatchUUID, 
 				tokenUUIDs, params);
 	}
 	
 	public List<TokenGroupTO> findTokenGroups(final String sessionToken, 
 			final Criterion criterion,
 			final boolean makeComplete, final Map<String, String> params) 
 		throws AuthenticationException
 	{
  		// A new repository instance runs the group search by criterion.
  		return (new TokenRepository()).findTokenGroups(Session.restore(sessionToken), criterion, 
  				makeComplete, params);
 	}

 	public WorkflowRequestTO assignTokenGroup(String sessionToken, String tokenUUID,
 		List<String> groupsToAssign, List<String> groupsToUnassign, 
 		Map<String, String> params) 
 		throws AuthenticationException
 	{
 		// Assigns and unassigns groups for a single token through the token service.
 		return gs.assignTokenGroup(Session.restore(sessionToken), tokenUUID,
 			groupsToAssign, groupsToUnassign, params);
 	}

	public WorkflowRequestTO assignTokenGroup(String sessionToken,
			String storeId, List<String> tokensToAssign,
			List<String> groupsToAssign, List<String> groupsToUnassign,
			Map<String, String> params) throws AuthenticationException 
	{
		// Bulk variant that assigns the listed tokens to groups through a new repository instance.
		return (new TokenRepository()).assignTokenGroup(Session
			.restore(sessionToken), tokensToAssign, groupsToAssign,
			groupsToUnassign, params);
	}

	public Set<Identity> findTokenGroupIdentityByVendorId(String sessionToken,
			String storeId, String vendor, Map<String, String> params)
	{
		// Returns the identities of token groups for the vendor in the given store.
		return repository.findTokenGroupIdentityByVendorId(Session
				.restore(sessionToken), storeId, vendor, params);

	}
	
	public BaseObjectTO createTokenBatch(final String sessionToken, final String tokenBatchId,
			final String tokenBatchName, final Map<String, String> params) 
		throws AuthenticationException
	{
		// Creates a batch object with the given id and name and returns its transfer form.
		final ITokenBatch tokenBatch = repository.createTokenBatch(Session.restore(sessionToken), tokenBatchId, 
				tokenBatchName, params);
		return tokenBatch.toBaseObjectTO();
	}
	
	public WorkflowRequestTO addTokenBatch(final String sessionToken, final BaseObjectTO tokenBatchTO, 
			final Map<String, String> params)
	{
  		// Creates the batch, copies the transfer fields onto it, then adds it; the caller gets the
  		// workflow request or null.
  		final ITokenBatch tokenBatch = repository.createTokenBatch(Session.restore(sessionToken), tokenBatchTO.getId(),
  				tokenBatchTO.getName(), params);
		tokenBatch.merge(tokenBatchTO);
 		final IWorkflowRequest wr = repository.addTokenBatch(Session.restore(sessionToken), tokenBatch);
 		return wr == null ? null : wr.toWorkflowRequestTO();
	}

	public WorkflowRequestTO deleteTokenBatch(final String sessionToken, final BaseObjectTO tokenBatchTO)
	{
 		final ISession session = Session.restore(sessionToken);
  		// The batch must exist, since it is cast and edited directly; edit(null) puts it into edit
  		// mode before the transfer's fields are merged for the delete request.
  		final TokenBatch batch = (TokenBatch)repository.findTokenBatchByUUID(session, tokenBatchTO.getUUID(), true, null);
  		batch.edit(null);
  		batch.merge(tokenBatchTO);
 		final IWorkflowRequest wr = repository.deleteTokenBatch(session, batch);
 		return wr == null ? null : wr.toWorkflowRequestTO();
	}

	@SuppressWarnings("unchecked")
	public List<String> findTokenUUIDByBatch(String sessionToken, List<String> batchUUID, 
			Map<String, String> params)
	{
		// Returns the UUIDs of tokens belonging to the listed batches.
		return repository.findTokenUUIDByBatchUUID(Session.restore(sessionToken), batchUUID, params);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> findTokenUUIDByGroup(String sessionToken, List<String> groupUUID, Map<String, String> params)
	{
		return repository.findTokenUUIDByGroupUUID(Session.restore(sessionToken), groupUUID, params);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> findTokenUUIDByUser(String sessionToken, List<String> userUUID, Map<String, String> params)
	{
		return repository.findTokenUUIDByUserUUID(Session.restore(sessionToken), userUUID, params);
	}
	public BaseObjectTO findCompleteTokenBatchById(final String sessionToken, final String tokenBatchId,
			final Map<String, String> params)
	{
		// Loads the batch complete by id and converts it; the repository result is used without a
		// null check.
		final ITokenBatch tokenBatch = repository.findTokenBatchById(Session.restore(sessionToken), tokenBatchId, true, params);
		return tokenBatch.toBaseObjectTO();
	}
	
	public WorkflowRequestTO saveModifiedTokenBatch(final String sessionToken, final BaseObjectTO tokenBatchTO, 
			final Map<String, String> params)
	{
  		// Loads the batch complete by UUID, enters edit mode before merging the transfer fields,
  		// and saves it, returning the workflow request or null.
  		final TokenBatch tokenBatch = (TokenBatch)repository.findTokenBatchByUUID(Session.restore(sessionToken), 
  				tokenBatchTO.getUUID(), true, params);
  		tokenBatch.edit(params);
		tokenBatch.merge(tokenBatchTO);
  		final IWorkflowRequest wr = repository.saveTokenBatch(Session.restore(sessionToken), tokenBatch);
 		return wr == null ? null : wr.toWorkflowRequestTO();
	}
	
	public TokenGroupTO createTokenGroup(final String sessionToken, final Map<String, String> params)
	{
 		// Creates a blank group with empty id and name, letting the caller fill in the returned
 		// transfer object.
 		final TokenGroup tokenGroup = repository.createTokenGroup(Session.restore(sessionToken), "", "", params);
 		return tokenGroup.toTokenGroupTO();
	}
	
	public WorkflowRequestTO addTokenGroup(final String sessionToken, TokenGroupTO to, final Map<String, String> params)
	{
 		// Creates the group from the transfer's id and name, merges the remaining fields, and adds
 		// it, returning the workflow request or null.
 		final TokenGroup tokenGroup = repository.createTokenGroup(Session.restore(sessionToken), to.getId(), to.getName(), params);
 		tokenGroup.merge(to);
  		final IWorkflowRequest request = repository.addTokenGroup(Session.restore(sessionToken), tokenGroup);
 		return request == null ? null : request.toWorkflowRequestTO();
	}
	
	public WorkflowRequestTO saveModifiedTokenGroup(final String sessionToken, final TokenGroupTO to)
	{
		TokenGroup tokenGroup = repository.findTokenGroupByUUID(Session.restore(sessionToken),
				to.getUUID(), true, null);
		// editObject returns the editable object that must be used from then on, which is why the
		// variable is reassigned before merge.
		tokenGroup = (TokenGroup)QueryUtil.editObject(tokenGroup);
		tokenGroup.merge(to);
		IWorkflowRequest request = null;
		request = repository.saveTokenGroup(Session.restore(sessionToken), tokenGroup);
		return request == null ? null : request.toWorkflowRequestTO();
	}
	
	public ResultTO saveModifiedTokenAttrs(final String sessionToken, final TokenTO to)
    	throws UpdateException, AuthenticationException
    {
		// Loads the token by UUID without completion, switches it to an editable copy, merges the
		// transfer attributes, and lets the token service save them.
		final ISession session = Session.restore(sessionToken);
		Token token = repository.findTokenByUUID(session, to.getUUID(), false, null);
		token = (Token)QueryUtil.editObject(token);
		token.merge(to);
 		return gs.saveModifiedAttrs(session, token);
    }
	
	public boolean isValidVendor(String vendor)
	{
		// A vendor is valid when the handler factory returns a handler for it.
		return TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor) != null;
	}
	
	public boolean generateActivationPasswordEx(String sessionToken,
			String tokenVendor, String tokenSerialNum, String midletLink,
			String eventNotificationPolicyId, Map<String, String> params) 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		final ISession session = Session.restore(sessionToken);
		// Returns the token service's boolean result for generating the activation password with
		// the midlet link and notification policy.
		return gs.generateActivationPasswordEx(session, tokenVendor, tokenSerialNum,
			midletLink, eventNotificationPolicyId, params);
	}
	
	public Map<String, Object> generateActivationPasswordEx2(String sessionToken,
			String tokenVendor, String tokenSerialNum, String midletLink,
			String eventNotificationPolicyId, Map<String, String> params) 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		final ISession session = Session.restore(sessionToken);
		// Same inputs as generateActivationPasswordEx but returns the service's result map.
		return gs.generateActivationPasswordEx2(session, tokenVendor, tokenSerialNum,
			midletLink, eventNotificationPolicyId, params);
	}
	
	public String generateActivationPassword(String sessionToken,
			String tokenVendor, String tokenSerialNum, 
			Map<String, String> params) 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		final ISession session = Session.restore(sessionToken);
		return gs.generateActivationPassword(session, tokenVendor, tokenSerialNum,
			params);
	}

	/**
	 * Online or offline mode is chosen by isOnlineMode and forwarded; any exception from the
	 * service propagates to the caller.
	 */
	public ChallengeTO generateActivationData(
			String sessionToken, String tokenSerialNum, boolean isOnlineMode, 
			Map<String, String> params)
			throws Exception 
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
 		final ISession session = Session.restore(sessionToken);
		return gs.generateActivationData(session, tokenSerialNum, isOnlineMode,
			params);
	}
	
	/**
	 * userId must be non-null; segmentId is read from params here and removed later in
	 * assignTokenByTokenGroup after the user lookup.
	 */
	public TokenInfoBean assignTokenByTokenGroupId(String sessionToken,
			String tokenStoreId, String tokenSerialNum, 
			String tokenVendorId, String tokenGroupId, String userId,
			String userStoreId,
			Map<String, String> params)
	   	throws UpdateException, AuthenticationException, DataValidationException 
	{
		Preconditions.ensureParametersNotNull(userId);
 		String segmentId = null;
 		if (params != null)
 			segmentId = params.get("segmentId");
 		return assignTokenByTokenGroup(sessionToken, tokenStoreId, tokenSerialNum,
 				tokenVendorId, Identifiers.BaseObjectIdentifier.byId(tokenGroupId), 
 			Identifiers.UserIdentifier.byUserStoreIdSegmentUserId(userStoreId, segmentId, userId), params);
	}

 	/**
 	 * Resolves the user by UUID when the identifier has one, otherwise by store, segment and id;
 	 * resolves the group, then assigns the token to that user through the token service using the
 	 * group's id.
 	 */
 	public TokenInfoBean assignTokenByTokenGroup(String sessionToken, String tokenStoreId, String tokenSerialNum,
 			String tokenVendorId, Identifiers.BaseObjectIdentifier tokenGroupIden, Identifiers.UserIdentifier userIden,
 			Map<String, String> params)
	throws UpdateException, AuthenticationException, DataValidationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ISession session = Session.restore(sessionToken);
		IUser user;
		if (userIden.getUUID() != null)
			user = queryService.find_UserByUUID(sessionToken, userIden.getStoreId(), userIden.getUUID());
		else
			user = queryService.find_UserById(sessionToken, userIden.getStoreId(), 
				userIden.getSegmentId(), userIden.getId());
		if (user == null) 
		{
		    DataValidationException.TokenHolderNotFound bre = new DataValidationException.TokenHolderNotFound(
						"User not found  " + userIden);
            // Builds a one-row vendor/serial array, the same shape as the multi-token assign
            // arrays, so the failure event can name the token.
            String[][] tokens = new String[1][2];
            tokens[0][0] = tokenVendorId;
            tokens[0][1] = tokenSerialNum;
			TokenEvent t1 = TokenEvent.getTokenEvent(tokenStoreId, tokens, bre);
			if (t1 != null)
				TokenEvent.reportEvent(t1, TypeUtil.listSingleValue(session),
						EnumConstant.EventCategoryTO.Token,
						EnumConstant.EventTypeTO.Assign, EventResult.FAILED,
						null, null, null, null, null, null, null, null);
            throw bre;
		}
		// segmentId is removed only after the user has been found, so it is not passed on to the
		// assignment call.
		if (params != null)
			params.remove("segmentId");
 		final TokenGroup tokenGroup = getTokenGroup(serverContext, tokenGroupIden);
 		return gs.assignTokenByTokenGroupId(session, tokenStoreId, tokenSerialNum,
 			tokenVendorId, tokenGroup.getId(), user != null ? user.getUUID() : null, 
			params);
	}

    /**
     * For the user, search for the tokens assigned to it.
     */
	public List<TokenInfoBean> getAssignedTokens(final String sessionToken,
		final String storeId, 
		final String userUUID,
		final TokenInfoBean template, 
	    final Map<String, String> params) throws UpdateException, AuthenticationException
	{
		// Finds assignments for one user UUID and keeps only the tokens, converting each to a bean
		// through the template.
		final List<TokenAssignment> ass = getTokenAssignments(sessionToken, storeId, Arrays.asList(
					new String[]{userUUID}), null, params);
		final List<TokenInfoBean> tos = new ArrayList<TokenInfoBean>();
		for (TokenAssignment a: ass)
		{
			final IBaseObject h = a.getToken();
			// Assignment entries whose token is not a Token instance are skipped.
			if (h instanceof Token)
				tos.add(populateTokenInfoBeanByTemplate(template, (Token)h));
		}
		return tos;
	}

	public TokenTO[] getAssignedTokensByAndUserAndTokenModel(String sessionToken,
			String tokenVendor, String tokenModel, String userStoreId,
			String userId, Map<String, String> params) 
		throws UpdateException, AuthenticationException
	{
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ISession session = Session.restore(sessionToken);
		// Collecting into a HashSet drops transfer objects that compare equal and does not keep
		// the repository's order.
		Set<TokenTO> tokenTOs = new HashSet<TokenTO>();
        Token[]  tokens = repository.getAssignedTokensBySegmentAndUserAndTokenModel(session, tokenVendor,
                tokenModel, userStoreId, userId, params);
		for (Token t: tokens)
		{
			tokenTOs.add(t.toTokenTO());
		}
		// An empty set and an empty array both produce a new empty array.
		return tokenTOs.size() > 0 ? tokenTOs.toArray(new TokenTO[0]) : new TokenTO[0];
	}

	/**
	 * Get the assigned tokens by a userId.
	 */
	public  Token[]  getAssignedTokensBySegmentAndUserAndTokenModel(String sessionToken,
			String tokenVendor, String tokenModel, String userStoreId, String userId, Map<String, String> params)
			throws UpdateException, AuthenticationException
	{
		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ISession session = Session.restore(sessionToken);
        // Returns the repository's token array; the segment, if any, arrives in params as
        // userSegmentId.
        return repository.getAssignedTokensBySegmentAndUserAndTokenModel(session,
                tokenVendor, tokenModel, userStoreId, userId, params);
	}
	
	public List<TokenInfoBean> getAssignedTokensBySegmentAndUserAndTokenModel(String sessionToken,
	     	String tokenVendor, String tokenModel, 
	        String userStoreId, 
	    	String segmentId,
	    	String userId, 
	    	TokenInfoBean template,
	    	Map params)
	    	throws UpdateException, AuthenticationException
	{
		// params is made non-null so the segment can be stored under userSegmentId for the
		// repository lookup.
		if (params == null)
			params = new HashMap();
		params.put("userSegmentId", segmentId);
        new ArrayList<Token>(); 
		Token[] tokens = getAssignedTokensBySegmentAndUserAndTokenModel(sessionToken, tokenVendor, tokenModel, userStoreId,
                userId, params);
		List<Token> ts = new ArrayList<Token>();		
		// The token array is copied into a list so it can be converted into template-shaped beans.
		return populateTokenInfoBeanListByTemplate(template, TypeUtil.listAdd(ts, tokens));	
	}
    
	/**
	 * EMV-CAP mode 1 verification with OTP, challenge, amount and currency; the challenge is
	 * converted directly to its transfer form.
	 */
	public ChallengeTO verifyEMVCAPMode1(String sessionToken, String storeId,
			String vendor, String serialNum, String otp, String challenge,
			String amount, String currency, Map<String, String> params)
			throws UpdateException, AuthenticationException {
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ISession session = Session.restore(sessionToken);
		Challenge c = (Challenge) gs.verifyEMVCAPMode1(session, storeId,
				vendor, serialNum, otp, challenge, amount, currency, params);
		return c.toChallengeTO();
	}

	/**
	 * Mode 2 forwards the signed data fields and whether the transaction data signature is
	 * included.
	 */
	public ChallengeTO verifyEMVCAPMode2(String sessionToken, String storeId,
			String vendor, String serialNum, String otp,
			String[] signedDataFields, boolean withTDS,
			Map<String, String> params) throws UpdateException,
			AuthenticationException {
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ISession session = Session.restore(sessionToken);
		Challenge c = (Challenge) gs.verifyEMVCAPMode2(session, storeId,
				vendor, serialNum, otp, signedDataFields,
				withTDS, params);
		return c.toChallengeTO();
	}

	/**
	 * Mode 3 forwards the OTP with its challenge.
	 */
	public ChallengeTO verifyEMVCAPMode3(String sessionToken, String storeId,
			String vendor, String serialNum, String otp, String challenge,
			Map<String, String> params) throws UpdateException,
			AuthenticationException {
 		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ISession session = Session.restore(sessionToken);	
		Challenge c = (Challenge) gs.verifyEMVCAPMode3(session,storeId,
				vendor, serialNum, otp, challenge, params);
		return c.toChallengeTO();
	}

	/**
	 * Returns selected attribute values of a token found by store, vendor and serial number after
	 * checking view rights, store existence and vendor validity.
	 */
	public Map<String, Object> getTokenAttributes(String sessionToken,
			String tokenStoreId, String vendor, String tokenSerialNum,
			Map<String, Object> tpl, Map<String, String> params)
			throws AuthorizationException, QueryException {
		if (params != null)
 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
				
		// The View_Token right is checked before any lookup, so an unauthorized caller learns
		// nothing about stores or tokens.
		IAuthorizationResult authResult = authorizationService
				.checkRoleBySessionAndOpId(sessionToken,
						AdminOperationTO.OpIdTO.View_Token);
		if (!authResult.isAllowed())
			throw new AuthorizationException.NoPrivilege("No privilege to view token.");

		// A blank store id is passed on as is; the domain store id is mapped to an empty string;
		// any other id must name an existing user store.
		if (tokenStoreId != null && tokenStoreId.length() > 0) {
			if (!tokenStoreId.equals(IUserStore.DOMAIN_STORE_ID)) {
				if (queryService.findUserStoreById(sessionToken, tokenStoreId) == null) {
					throw new QueryException.ObjectNotFound("User Store [" + tokenStoreId + "] not found.");
				}
			} else {
				tokenStoreId = "";
			}
		}

		// A blank vendor ends in ObjectNotFound, and an unknown vendor is rejected before the
		// token lookup.
		if (vendor != null && vendor.length() > 0) {
			if (!isValidVendor(vendor)) {
				throw new QueryException.ObjectNotFound("Vendor [" + vendor + "] not found.");
			}
			Token token = findTokenBySerialNum(sessionToken, tokenStoreId,
					vendor, tokenSerialNum, false, params);
			token = findTokenBySerialNum(sessionToken, tokenStoreId, vendor, tokenSerialNum, true,
					params);
			if (token == null) {
				throw new QueryException.ObjectNotFound("Token not found for serialNum="+tokenSerialNum);
			}
			Map<String, IAttribute> attrMap = token.getAttributes();
			Map<String, Object> map = new HashMap<String, Object>();
			// The encrypted-data right is checked once and its outcome is passed to each attribute
			// lookup.
			authResult = authorizationService
					.checkRoleBySessionAndOpId(
							sessionToken,
							AdminOperationTO.OpIdTO.ViewEncryptedData_BaseObject);
			// A null template returns an empty map, an empty template returns every attribute the
			// token has, and a non-empty template returns only its key names, ignoring its values.
			if (tpl != null) {
				if (tpl.size() == 0) {
					if (attrMap != null && attrMap.size() > 0) {
						for (String attrName : attrMap.keySet())
							map.putAll(populateAttributeToMap(sessionToken, token,
									attrName, authResult.isAllowed()));
					}
				} else {
					for (String attrName : tpl.keySet())
						map.putAll(populateAttributeToMap(sessionToken, token,
								attrName, authResult.isAllowed()));
				}
			}
			return map;
		} else {
			throw new QueryException.ObjectNotFound("Vendor cannot be blank.");
		}
	}
	/**
	 * Returns a map with at most one entry: null and JSONObject values give an empty map, and
	 * BaseObject values are replaced by their id.
	 */
	private Map<String, Object> populateAttributeToMap(String sessionToken,
			Token token, String attrName, boolean hasViewEncryptedDataRight) {
		Map<String, Object> map = new HashMap<String, Object>();
		Object value = token.getAttributeValue(attrName);
		if (value != null && !(value instanceof JSONObject)) {
			IAttribute attr = token.getAttribute(attrName);
			// An encrypted attribute without the view-encrypted-data right throws NoPrivilege,
			// which fails the whole getTokenAttributes call instead of omitting that attribute.
			if (attr != null
					&& attr.getEncryptionFlag() != null
					&& attr.getEncryptionFlag().equals(
							AttributeTO.EncryptionFlag.YES)) {
				if (!hasViewEncryptedDataRight)
					throw new AuthorizationException.NoPrivilege("No privilege to view encrypted data.");
			}
			if (value instanceof BaseObject)
				map.put(attrName, ((BaseObject) value).getId());
			else
				map.put(attrName, value);

		}

		return map;

	}	

	public TokenGroupTokenStatusCountTO[] findTokenCountsByCriteria(
			String sessionToken, String tokenStoreId, String vendor,
			String tokenBatchId, String segmentStoreId, String segmentPath,
			Map params) {
		ISession session = Session.restore(sessionToken);
		// Per-group token status counts, filtered by store, vendor, batch and segment, returned as
		// an array in repository order.
		List<TokenGroupTokenStatusCountTO> list = repository
				.findTokenCountsByCriteria(session, tokenStoreId, vendor,
						tokenBatchId, segmentStoreId, segmentPath, params);
		return list.toArray(new TokenGroupTokenStatusCountTO[list.size()]);

	}

	public TokenGroupTokenStatusCountTO[] findTokenCountsByTokenGroupId(
			String sessionToken, String tokenStoreId, String vendor,
			String tokenGroupId, Map params) {
		ISession session = Session.restore(sessionToken);
		// Per-status counts for one token group, returned as an array.
		List<TokenGroupTokenStatusCountTO> list = repository
				.findTokenCountsByTokenGroupId(session, tokenStoreId, vendor,
						tokenGroupId, params);
		return list.toArray(new TokenGroupTokenStatusCountTO[list.size()]);		
	}	
	
	 public TokenPinMailerTO getTokenPinMailersByBatchAndMessageTemplate(final List<String> sessionTokens, 
	    		final String storeId, final String batchUUId,
	    		final String messageTemplateUUID, final Map<String, String> params)
	     	throws BaseException, BaseRuntimeException
	 {
		// Restores every session before the token service builds the PIN mailers for the batch and
		// message template.
		List<ISession> sessions = new ArrayList<ISession>();
		for (String sessionToken: sessionTokens)
			sessions.add(Session.restore(sessionToken));
	    return gs.getTokenPinMailersByBatchAndMessageTemplate(sessions, storeId, batchUUId,
                messageTemplateUUID, params);
	 }

		/**
	     * NAF: NAF Device Activation Workflow webservices
	     */
		public NAFResultTO nafAuthenticationRequest(final String sessionToken, final String deviceID, final String twoFAData,
				final String challenge, final NAFTokenRequestTO tokenReqTO, final Map params)
				throws AuthenticationException 
		{
			Preconditions.checkNull(tokenReqTO, "NAF Token Request TO cannot be null");
			final ISession session = Session.restore(sessionToken);
			return NAFTokenService.getInstance().authenticationRequest(session, deviceID,
					tokenReqTO.getDeviceType(), tokenReqTO.getAOId(), tokenReqTO.getSPId(), twoFAData, 
					tokenReqTO.getE2EEFlag(), challenge);
		}
		
		/**
		 * Sends a NAF challenge request using the request type from the NAF request object.
		 */
		public NAFResultTO nafChallengeRequest(final String sessionToken, final String deviceID,  
				final NAFTokenRequestTO tokenReqTO, final Map params) 
			throws AuthenticationException 
		{
			Preconditions.checkNull(tokenReqTO, "NAF Token Request TO cannot be null");
			final ISession session = Session.restore(sessionToken);
			return NAFTokenService.getInstance().challengeRequest(session, deviceID, 
					tokenReqTO.getDeviceType(), tokenReqTO.getAOId(), tokenReqTO.getSPId(), tokenReqTO.getRequestType());
		}
	
		/**
		 * Sends a NAF transaction-signing verification, with the signed transaction fields as the
		 * transaction info.
		 */
		public NAFResultTO nafTransactionSigningVerificationRequest(final String sessionToken, final String deviceID, 
				final String twoFAData, final String[] transactionInfo, final NAFTokenRequestTO tokenReqTO, final Map params) 
			throws AuthenticationException 
		{
			Preconditions.checkNull(tokenReqTO, "NAF Token Request TO cannot be null");
			final ISession session = Session.restore(sessionToken);
			return NAFTokenService.getInstance().transactionSigningVerificationRequest(session, deviceID, 
					tokenReqTO.getDeviceType(), tokenReqTO.getAOId(), tokenReqTO.getSPId(), twoFAData, 
					tokenReqTO.getE2EEFlag(), transactionInfo);
		}
		
		/**
		 * Registration goes straight to the NAF service with the user identifier; no session is
		 * restored for it.
		 */
		public NAFResultTO nafDeviceRegistrationRequest(final String sessionToken, final String userIdentifierFlag, 
				final String userIdentifier, final NAFTokenRequestTO tokenReqTO, final Map params)
			throws AuthenticationException
		{
			Preconditions.checkNull(tokenReqTO, "NAF Token Request TO cannot be null");
			return NAFTokenService.getInstance().deviceRegistrationRequest(userIdentifierFlag, userIdentifier,
					tokenReqTO.getAOId(), tokenReqTO.getSPId());
		}
		
		/**
		 * Links the NAF device to the user and assigns the token within the given batch and group,
		 * passing the full request object and params.
		 */
		public NAFResultTO nafLinkAndAssignToken(final String sessionToken, final String userStoreId, 
				final String userId, final String deviceID, final String twoFAData, final String challenge,
				final String tokenBatchId, final String tokenGroupId, final NAFTokenRequestTO tokenReqTO, 
				final Map params)
			throws AuthenticationException, UpdateException, TokenException, DataValidationException
		{
			Preconditions.checkNull(tokenReqTO, "NAF Token Request TO cannot be null");
			final ISession session = Session.restore(sessionToken);
			return NAFTokenService.getInstance().linkAndAssignToken(session, userStoreId, userId, 
					deviceID, twoFAData, challenge, tokenBatchId, tokenGroupId, tokenReqTO, params);
		}
		
		public ResultTO NAFUnlinkAndUnassignToken(final String sessionToken, final String userStoreId, 
				final String userId, final String deviceID, final String reasonCode, 
				final String remark, final NAFTokenRequestTO tokenReqTO, final Map params)
			throws AuthenticationException, UpdateException, TokenException, DataValidationException, 
					InvalidParameterException
		{
			// Unlinks the NAF device from the user and unassigns the token, recording the reason
			// code and remark.
			final ISession session = Session.restore(sessionToken);
			return NAFTokenService.getInstance().unlinkAndUnassignToken(session, userStoreId, 
					userId, deviceID, tokenReqTO, reasonCode, remark, params);
		}
	
		/**
		 * Converts each token into a TokenInfoBean shaped by the template, keeping the input order
		 * and logging each at trace level.
		 */
		private List<TokenInfoBean> populateTokenInfoBeanListByTemplate(TokenInfoBean template, List<Token> tokens)
		{
			List<TokenInfoBean> tokenInfoBeans = new ArrayList<TokenInfoBean>();
	 		for (Token t: tokens)
	 		{
	 			if (t instanceof Token)
	 			{
		 			tokenInfoBeans.add(populateTokenInfoBeanByTemplate(template, t));
	                logger.trace("tokenTO " + t.getSerialNum() + ' ' + t.getModel() + 
	                		   " grps=" + (t.getGroups() != null ? t.getGroups().size() : "null"));
	 			}
	 		}
	 		return tokenInfoBeans;
		}
		
	    /**
	     * Incomplete tokens are first loaded in full so that the template can copy any field;
	     * setTokenInfo then fills the new bean.
	     */
	    private TokenInfoBean populateTokenInfoBeanByTemplate(TokenInfoBean template, Token t)
	    {
	    	TokenInfoBean u = new TokenInfoBean();
			if (!t.isComplete())
				t = (Token)QueryUtil.getCompleteObject(t);
			t.setTokenInfo(u, template);
            logger.trace("tokenTO " + t.getSerialNum() + ' ' + t.getModel() + 
             		   " grps=" + (t.getGroups() != null ? t.getGroups().size() : "null"));
	    	return u;
	    }

		public ResultTO deleteTokensByTokenSerialNumber(String sessionToken,
				String[] tokenStoreId, String[] tokenVendorId, String[] tokenSerialNumber, Map<String, String> params)
		   	throws AuthenticationException, UpdateException {
	 		if (params != null)
	 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
			// The three arrays are forwarded together, with one token described at the same index
			// in each.
			final Result result = repository.deleteTokensByTokenSerialNumber(Session.restore(sessionToken), 
					tokenStoreId, tokenVendorId, tokenSerialNumber, params);
			return result.toResultTO();
		}

		public Collection<TokenInfoBean> findByAssignmentFlagNTokenStates(
				String sessionToken, String[] tokenStat, boolean assignmentFlag, String tokenGroupId, Map<String, String> params) {
			
			// Convert the String array of TokenStatus into ObjectStatus 
			Collection<EnumConstant.ObjectStatus> tokenStatus = new ArrayList<EnumConstant.ObjectStatus>();
            // Each status name must match an ObjectStatus constant exactly, because valueOf throws
            // IllegalArgumentException for unknown names; tokenStat itself must be non-null.
            for (String status : tokenStat) 
            {
            	EnumConstant.ObjectStatus s = EnumConstant.ObjectStatus.valueOf(status);
            	if (s != null)
            	tokenStatus.add(s); 
            }			
            return repository.findByAssignmentFlagNTokenStates
				(Session.restore(sessionToken), tokenStatus, assignmentFlag, tokenGroupId, params);			
		}	

		public byte[] generateActivationData(String sessionToken, String storeId,
				String tokenVendor, String tokenSerialNum, Map<String, String> params) 
				throws AuthenticationException, QueryException {
	 		if (params != null)
	 			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
	 		ISession session = Session.restore(sessionToken);
	        // Byte-array variant of activation data for a token identified by store, vendor and
	        // serial number.
	        return gs.generateActivationData(session, storeId, tokenVendor, tokenSerialNum, params);	
		}

		public ResultTO activateToken(String sessionToken,
				String tokenUUID, String activationCode,
				Map<String, String> params)
				throws AuthenticationException {
			
			// The service response is cast to ChallengeTO and wrapped as the value of a new
			// ResultTO.
			final IResponse res = gts
					.activateToken(Session.restore(sessionToken), tokenUUID,
							activationCode, params);
			final ResultTO rs = new ResultTO();
			rs.setValue((ChallengeTO) res);
			return rs;
		}
	 	
	 	/**
	 	 * Multi Device token activation
	 	 */
	
		public ChallengeTO generateActivationMessage1(String sessionToken, Token tok, Map<String, String> params)
				throws TokenException  {
			 Challenge c = null;
			c  = (Challenge) gs.generateActivationMessage1( Session.restore(sessionToken), tok, params);
			if (c == null)
				return null;
			return c.toChallengeTO();
		}

		/**
		 * On authentication failure the exception is given an extended message with the token UUID
		 * and rethrown, so callers still see the same exception.
		 */
		public ChallengeTO verifyDeviceCode(String sessionToken, Token tok, String deviceCode,
				Map<String, String> params) throws TokenException {
			 Challenge c = null;
			 try
			 {
				 c = (Challenge) gs.verifyDeviceCode( Session.restore(sessionToken), tok, deviceCode, params);
			 }
			 catch(AuthenticationException e)
             {
                 e.setExtendedMessage("Multi Device token activation [verifyDeviceCode] for tokenUUID=[" +
                     tok.getUUID() + "] failed");
                 throw e;
             }
			if (c == null)
				return null;
			return c.toChallengeTO();
		}

		/**
		 * Generates the second activation message for the device id; a null challenge yields null.
		 */
		public ChallengeTO generateActivationMessage2(String sessionToken, Token tok, String deviceId,
				Map<String, String> params) throws TokenException {
			Challenge c= null;
			c = (Challenge) gs.generateActivationMessage2(Session.restore(sessionToken), tok, deviceId, params);
			if(c == null)
				return null;
			return c.toChallengeTO();
		}

		/**
		 * Delegates to verifyMessageSignature and, on authentication failure, adds the token UUID
		 * to the exception's extended message before rethrowing it.
		 */
		public ChallengeTO verifyResponseCode(String sessionToken, Token tok, String responseCode,
				String signedMessage, Map<String, String> params) throws TokenException {
			ChallengeTO c = null;
			try
			{
				c = verifyMessageSignature(sessionToken, tok, responseCode, signedMessage, params);
			}
			catch(AuthenticationException e)
			{
				e.setExtendedMessage("Multi Device token activation step 2 [verifyResponseCode] for tokenUUID=[" +
						 tok.getUUID() + "] failed");
				throw e;
			}
			if (c == null)
				return null;
			return c;
		}

		/**
		 * Builds a challenge message request for the token from the given challenge;
		 * MessageSDKException from the message layer propagates.
		 */
		public ChallengeTO generateChallengeMsgRequest(String sessionToken, Token t, String challenge,
				Map<String, String> params) throws TokenException, MessageSDKException {
			Challenge c = null;
			c  = (Challenge) gs.generateChallengeMsgRequest( Session.restore(sessionToken), t, challenge, params);
			if (c == null)
				return null;
			return c.toChallengeTO();
		}

		
		/**
		 * Builds a transaction message request for the token, converting the challenge or
		 * returning null.
		 */
		public ChallengeTO generateTransactionMsgRequest(String sessionToken, Token t, Map<String, String> params)
				throws TokenException, MessageSDKException {
			Challenge c = null;	
			c  = (Challenge) gs.generateTransactionMsgRequest( Session.restore(sessionToken), t, params);
			if (c == null)
				return null;
			return c.toChallengeTO();
		}


		/**
		 * Builds a free-text message request for the token with the supplied text.
		 */
		public ChallengeTO generateFreeTextMsgRequest(String sessionToken, Token t, String freeText,
				Map<String, String> params) throws TokenException, MessageSDKException {
			Challenge c = null;	
			c  = (Challenge) gs.generateFreeTextMsgRequest( Session.restore(sessionToken), t, freeText, params);
			if (c == null)
				return null;
			return c.toChallengeTO();
		}

		/**
		 * Verifies the signed message and response code through the token service;
		 * verifyResponseCode relies on this for its result.
		 */
		public ChallengeTO verifyMessageSignature(String sessionToken, Token tok, String responseCode,
				String signedMessage, Map<String, String> params) throws TokenException {
			
			Challenge c = null;	
			c  = (Challenge) gs.verifyMessageSignature( Session.restore(sessionToken), tok, 
					responseCode, signedMessage, params);
			if (c == null)
				return null;
			return c.toChallengeTO();
		}

}
