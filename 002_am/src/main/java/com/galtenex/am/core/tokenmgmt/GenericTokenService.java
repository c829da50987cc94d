/*
 * Implements the token service. Most operations find a token, either by UUID through
 * TokenRepository or by vendor and serial number through the cached object repository. Each then
 * picks the vendor handler for that token. The work is done either by calling one of the handler's
 * optional feature interfaces directly, or by wrapping the request in a command object that
 * GenericRepository.saveAndGetResult runs. Direct calls share one order: create an EventReporter,
 * check the token status, optionally authorize, reload the token with security data, unwrap
 * protected inputs, call the handler, then report success. On failure they translate the
 * TokenException into an AuthenticationException, which is reported and thrown. Most of these
 * direct calls persist the token's internal data in a finally block, and failed verifications may
 * also change and save the token status.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.PasswordFormat;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.dataprotect.DataProtectInterceptor;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.event.IEventNotifier;
import com.galtenex.am.core.event.IMessage;
import com.galtenex.am.core.event.IMessageFactory;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.event.MessageContext;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.CoordinateBasedTexts;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.TokenPinMailerTO;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;
import com.vasco.message.exception.MessageSDKException;
import com.vasco.message.model.KeyValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.velocity.tools.generic.DateTool;
import org.hibernate.util.StringHelper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state apart from ap, which isAuditSignatureTrxDataEnabled overwrites on
 * every call. Repositories are either created per call or shared through static fields, so one
 * instance can serve many requests, with serverContext as the only injected dependency.
 */
public class GenericTokenService implements ITokenService {
	static Logger logger = Logger.getLogger(GenericTokenService.class);
	/**
	 * Runs command objects such as CmdResyncToken, CmdAssignToken and CmdChgTokenStatus through
	 * saveAndGetResult. This is the route for operations whose result comes back as a Result that
	 * may carry a workflow request, instead of a handler response.
	 */
	private GenericRepository gr = new GenericRepository();
	private static final PolicyRepository pr = PolicyRepository.getInstance();
	/**
	 * Static and shared by every instance. It is used for the assigned-token lookup in
	 * ensureAssertions and for the batch token search when building PIN mailers.
	 */
	private static TokenRepository ts = new TokenRepository();
	/**
	 * Written by isAuditSignatureTrxDataEnabled with the cached default audit policy each time
	 * that method runs; only that method reads it back.
	 */
	private IPolicy ap = null;

	/**
	 * Read only by ensureAssertions, which needs it for the user store lookup and the server
	 * session. The no-argument constructor leaves it null.
	 */
	private IServerContext serverContext;
	
	public GenericTokenService() {		
		super();
	}
	
	public GenericTokenService(IServerContext serverContext) {
		super();
		this.serverContext=serverContext;		
	}
	
	/**
	 * Resolves the policy used for OTP or signature generation. A non-empty policyId wins and is
	 * taken from the policy cache. Otherwise the token's batch is fetched again by UUID from the
	 * cached object repository, and that cached batch supplies the policy. The result is null when
	 * the id is empty and the token has no batch.
	 */
	static ITokenPolicy getPolicy(BaseServerContext cx, Token token, String policyId) {
		ITokenPolicy policy = null;
		if (policyId!=null && policyId.length()>0) 
			policy = (ITokenPolicy)PolicyRepository.getInstance().getCachedPolicy(policyId, EnumConstant.ObjectClass.TokenPolicy);
		else if (token.getBatch()!=null) {
			// fall back to the policy of the token's batch
			ITokenBatch b = token.getBatch();
			b = (ITokenBatch)cx.getCachedObjectRepository().getObjectByUUID(b.getUUID());
			policy = b.getPolicy();
		}
		return policy;
	}
	
	/**
	 * Handler choice is driven by the token's vendor string, but the factory is given the token as
	 * well.
	 */
	static ITokenVendorHandler getHandler(Token tok) {
    	return getHandler(tok.getVendor(), tok);
    }

	private static ITokenVendorHandler getHandler(String vendor, Token tok) {
		return TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor, tok);
	}

    /**
     * Narrows the vendor handler to one optional capability. The Resyncable, ChallengeResponse,
     * DigitalSignature, PasswordProtected and MultiDevice accessors all throw SystemException when
     * the handler lacks the interface. The ModifiableProperties, HasActivationCode and EMVCAPMode
     * accessors return null instead.
     */
    public static ITokenVendorHandler.Resyncable getResyncableHandler(Token token) {
	    	ITokenVendorHandler h = getHandler(token);
	    	if (h instanceof ITokenVendorHandler.Resyncable) {
				return (ITokenVendorHandler.Resyncable) h;
			} else {
				throw new SystemException("No token vendor Resyncable handler found for vendor=" 
									+ token.getVendor());
			}
	    }
	    
    static ITokenVendorHandler.ChallengeResponseFeature getChallengeResponseHandler(Token token) {
	    	ITokenVendorHandler h = getHandler(token);
	    	if (h instanceof ITokenVendorHandler.ChallengeResponseFeature) {
				return (ITokenVendorHandler.ChallengeResponseFeature) h;
			} else {
				throw new SystemException("No token vendor ChallengeResponseFeature handler found for vendor=" 
									+ token.getVendor());
			}
	    }
	    
	static ITokenVendorHandler.DigitalSignatureFeature getDigitalSignatureHandler(Token token) {
	    	ITokenVendorHandler h = getHandler(token);
	    	if (h instanceof ITokenVendorHandler.DigitalSignatureFeature) {
				return (ITokenVendorHandler.DigitalSignatureFeature) h;
			} else {
				throw new SystemException("No token vendor DigitalSignatureFeature handler found for vendor=" 
							+token.getVendor());
			}
		}
	    
	static ITokenVendorHandler.PasswordProtectedToken getPasswordProtectedTokenHandler(Token token) {
	    	ITokenVendorHandler h = getHandler(token);
	    	if (h instanceof ITokenVendorHandler.PasswordProtectedToken) {
				return (ITokenVendorHandler.PasswordProtectedToken) h;
			} else {
				throw new SystemException("No token vendor PasswordProtectedToken handler found for vendor=" 
									+ token.getVendor());
			}
	    }
	    
	
	    /**
	     * Returns null when the handler cannot modify properties, so callers have to test the
	     * result before using it.
	     */
	    static ITokenVendorHandler.ModifiableProperties getModifiablePropertiesHandler(Token token) {
	    	ITokenVendorHandler h = getHandler(token);
	    	if (h instanceof ITokenVendorHandler.ModifiableProperties) {
				return (ITokenVendorHandler.ModifiableProperties) h;
			} else {
				return null;
			}
    	}
    	
    	/**
    	 * Null means the vendor's handler has no activation-code support. Both
    	 * generateActivationCode variants then skip the handler call and the save, and return a
    	 * null response.
    	 */
    	static ITokenVendorHandler.HasActivationCode getHasActivationCodeHandler(Token token) {
    		ITokenVendorHandler h = getHandler(token);
    	
    		if (h instanceof ITokenVendorHandler.HasActivationCode)
				return (ITokenVendorHandler.HasActivationCode) h;
			else
				return null;
		}
    	
    	/**
    	 * Returns null for handlers without the EMV-CAP feature rather than throwing.
    	 */
    	static ITokenVendorHandler.EMVCAPModeFeature getEMVCAPModeHandler(Token token) {
	    	ITokenVendorHandler h = getHandler(token);
	    	if (h instanceof ITokenVendorHandler.EMVCAPModeFeature) {
				return (ITokenVendorHandler.EMVCAPModeFeature) h;
			} else {
				return null;
			}
	    }
    
	/**
	 * Converts a vendor-level TokenException into the AuthenticationException that callers report
	 * and throw. A wrapped authentication exception is reused as it is. VerificationFailed keeps
	 * the challenge when there is one and the message otherwise. DeniedByPolicy maps to
	 * DeniedByPolicy, while TokenExpired and TokenInvalidated both become TokenNotActive. Every
	 * other type becomes OtherReasons. Every branch tags the category Token, and all except the
	 * wrapped case copy the extended code and message.
	 */
	public static AuthenticationException translateAutheError(TokenException e) {
		AuthenticationException ae;
		if (e instanceof TokenException.ContainsAuthenticationException) {
			TokenException.ContainsAuthenticationException cae = (TokenException.ContainsAuthenticationException) e;
			ae = cae.getAuthenticationException();
			ae.setCategoryType(EnumConstant.EventCategoryTO.Token);
		} else if ( e instanceof TokenException.VerificationFailed ) {
			TokenException.VerificationFailed te = (TokenException.VerificationFailed) e;
			// The challenge constructor is preferred, so the resulting exception carries the
			// challenge object and not only the text.
			if (te.getChallenge()!=null) {
				ae = new AuthenticationException.VerificationFailed(te.getChallenge());
			} else {
				ae = new AuthenticationException.VerificationFailed(te.getMessage());
			}
			ae.setExtendedCode(e.getExtendedCode());
			ae.setExtendedMessage(e.getExtendedMessage());
			ae.setCategoryType(EnumConstant.EventCategoryTO.Token);
		} else if ( e instanceof TokenException.DeniedByPolicy ) {
			ae = new AuthenticationException.DeniedByPolicy(e.getMessage());
			ae.setExtendedCode(e.getExtendedCode());
			ae.setExtendedMessage(e.getExtendedMessage());
			ae.setCategoryType(EnumConstant.EventCategoryTO.Token);
		} else if (  e instanceof TokenException.TokenExpired || 
				e instanceof TokenException.TokenInvalidated ) {
			ae = new AuthenticationException.TokenNotActive(e.getMessage());
			ae.setExtendedCode(e.getExtendedCode());
			ae.setExtendedMessage(e.getExtendedMessage());
			ae.setCategoryType(EnumConstant.EventCategoryTO.Token);
		} else {
			ae = new AuthenticationException.OtherReasons(e.getMessage());
			ae.setExtendedCode(e.getExtendedCode());
			ae.setExtendedMessage(e.getExtendedMessage());
			ae.setCategoryType(EnumConstant.EventCategoryTO.Token);
		}
		
		// Merges the token exception's params into the result, including into a reused wrapped
		// exception. When a key exists in both, the token exception's value overwrites the other.
		ae.getParams().putAll(e.getParams());
		
		// expected token validation and verification failures are logged as warnings only
		if (ae instanceof AuthenticationException.VerificationFailed ||
				ae instanceof AuthenticationException.DeniedByPolicy || 
				ae instanceof AuthenticationException.TokenNotActive ||
				ae instanceof AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached ||
				ae instanceof AuthenticationException.DeniedByPolicyOtpReuseNotAllowed ||
				ae instanceof AuthenticationException.DeniedByPolicyTokenExpired ||
				ae instanceof AuthenticationException.TokenNotFound || 
				e instanceof TokenException.TokenExpired ||
				e instanceof TokenException.TokenInvalidated ||
				e instanceof TokenException.ActivationPasswordExpired ||
				ae instanceof AuthenticationException.TokenValidationError) {
			// The test mixes checks on ae and on e. For example, an ActivationPasswordExpired
			// falls into the OtherReasons branch above, but it is still logged as a warning
			// through the check on e.
			logger.warn("error: " + e.getExtendedCode() + ' ' + e.getExtendedMessage(), e);
		} else {
			// Logged at error level with the stack trace, for example an OtherReasons built from a
			// TokenException subtype that the list above does not name.
			logger.error("error: " + e.getExtendedCode() + ' ' + e.getExtendedMessage(), e);
		}
		return ae;
	}



	@Override
	public List<TokenTO> readTokenSeedFile(ISession session, String vendor, String batchUUID,
								String fileName, String initKey, String operKey,
								String adminKey, Map<String,String> params)
			throws UpdateException, TokenException {
		// Seed file import is delegated completely to a new TokenImportApplication on each call;
		// this method reports no event of its own.
		return new TokenImportApplication().readTokenSeedFile(session, vendor,
				batchUUID, fileName, initKey, operKey, adminKey, params);
		
	}
	
	/**
	 * Lets a token through only if its status name appears in the domain attribute
	 * TokenStatusForUsableFunctions. The comparison is an exact, case-sensitive match against the
	 * enum name(). For example, if the list holds two names and neither equals the token's status
	 * name, k stays at -1 and the call throws.
	 */
	private void checkTokenStatus(Token token) throws TokenException 
	{
		String stats[] = J2seServerContext.getInstance().getDomain().
							getAttributeStringMultiValuesWithDefault("TokenStatusForUsableFunctions");
		int k=-1;
		for(int i=0;i<stats.length;i++) {
			if (stats[i].equals(token.getStatus().name())) {
				k=i;
				break;
			}
		}
		if (k<0) {
			// Thrown as a TokenException so that callers' catch blocks send it down the normal
			// error path. There translateAutheError hands back the wrapped TokenNotActive
			// unchanged.
			TokenException.ContainsAuthenticationException te = new TokenException.ContainsAuthenticationException(
					new AuthenticationException.TokenNotActive(token.getStatus(),
								"Token is not in usable function state: status="+token.getStatus()));
			throw te;
		}
	}


	/**
	 * Resynchronizes a token using two challenge and password pairs through the SyncTokenAndHost
	 * feature. There is no status check here. Handler support is tested before the reporter is
	 * created, so an unsupported vendor throws MethodNotSupported without an event being reported.
	 */
	@Override
	public IResponse syncTokenAndHostBySerialNum(ISession session, String storeId, String vendor,
									String serialNum,
									String challenge1, String password1,
									String challenge2, String password2,
									Map<String,String> params)
			throws UpdateException, AuthenticationException 
	{
		// The token is loaded with the server session. The caller's session is used only for the
		// optional authorization, unwrapping protected data, event reporting and the status save.
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		// Authorization is opt-in: it runs only when params has checkAuthz set to exactly the
		// string true.
		if (params!=null && "true".equals(params.get("checkAuthz"))) {
			authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
		}
		ITokenVendorHandler h = getHandler(token);
		if (!(h instanceof ITokenVendorHandler.SyncTokenAndHost)) {
			throw new SystemException.JavaRuntimeException.MethodNotSupported(
					"Handler="+h.getClass()+", vendor="+vendor+
					" does not support SyncTokenAndHost");
		}
		IResponse res = null;
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.SyncTokenAndHost, EventResult.SUCCESSFUL, 
						token, res, null, null, null, null, null, params);
		// Stays null on success. On a failed verification it holds what onVerifyFailure asks for,
		// and SaveToken means the token's changed status must be persisted in full.
		HashSet<ActionFlag> flags=null;
		try {
			ITokenVendorHandler.SyncTokenAndHost hs = (ITokenVendorHandler.SyncTokenAndHost) h;
			// Fetches the token again from its own store handler with security data. The null
			// cache forces a fresh fetch instead of reusing the copy from the serial-number
			// lookup.
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			String pwdx1 = password1;
			String pwdx2 = password2;
			// When data protection applies to the request, both passwords are unwrapped in one
			// transformR call. The index array {1, 2} goes along with the two values, and the
			// plain values come back in the same order.
			if (DataProtectInterceptor.isApplicable(params)) {
				// support encrypted values for the passwords as well
				String pwdx[] = DataProtectInterceptor.transformR(session, params, new int[] {1, 2}, 
								new String[] {password1, password2});
				pwdx1 = pwdx[0];
				pwdx2 = pwdx[1];
			}
			res = hs.syncTokenAndHost(token, challenge1, pwdx1, challenge2, pwdx2, params);
			reporter.reportSuccess(token, res);
			return res;
		} catch (TokenException e) {
			flags = onVerifyFailure(session, -1, token, e);
			// reportError throws the translated exception after the event is sent, so the return
			// below is not normally reached.
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			// Runs whether or not the handler succeeded, so internal data changed by the handler
			// during a failed synchronization is persisted as well.
			saveInternalData(Session.SERVER_SESSION, token);
			// A status set by onVerifyFailure is saved through the update service with the
			// caller's session. This is separate from, and after, the internal-data save above.
			if (flags!=null && flags.contains(ActionFlag.SaveToken)) {
				J2seServerContext.getInstance()
						.getUpdateService().save(session, token, params);
			}
		}
	}

	/**
	 * Serial-number entry point for OTP verification. It loads the token, copies params into
	 * VerifyOtpArgs and delegates to verifyOTP(session, args), timing the lookup and the
	 * verification with the StopWatch.
	 */
	@Override
	public IResponse verifyOTPBySerialNum(ISession session, String storeId, String vendor,
			String serialNum, String otp, Map<String,String> params)
			throws UpdateException, AuthenticationException {
		
		StopWatch ww = StopWatch.getInstance(); 
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		// The CR#0564.migrate key, with any value, makes the token run migrateInternalData before
		// it is verified.
		if (params!=null && params.get("CR#0564.migrate")!=null) {
			token.migrateInternalData();
		}
		ww.lapse("GenTokSvc.verifyOtpBySerNum.getTokenBySerNum");
		TokenArgs.VerifyOtpArgs args = new TokenArgs.VerifyOtpArgs();
		args.setOtp(otp);
		args.setToken(token);
		if (params != null) {
			args.toMap().putAll(params);
		}
		IResponse res = verifyOTP(session, args);
		ww.lapse("GenTokSvc.verifyOtpBySerNum.verify");
		// Timing laps are attached to the response only when verification returned one; a failure
		// returns null.
		if (res!=null) ww.setInto(res);
		return res;
	}
	

	@Override
	public IResponse verifyOTP(ISession session, String tokenUUID, String otp, Map<String,String> params)
			throws UpdateException, AuthenticationException {
		// UUID counterpart of verifyOTPBySerialNum. It records no timing and passes the token from
		// findTokenByUUID straight into the args.
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		TokenArgs.VerifyOtpArgs args = new TokenArgs.VerifyOtpArgs();
		args.setOtp(otp);
		args.setToken(token);
		if (params != null) {
			args.toMap().putAll(params);
		}
		return verifyOTP(session, args);
	}
	
	/**
	 * Finds a token by UUID when one is set; otherwise it uses store, vendor and serial number.
	 * The UUID takes precedence even if the serial fields are also filled. A null result becomes
	 * ObjectNotFound, so callers always receive a non-null token.
	 */
	public Token ensureToken(TokenArgs.TokenIdentityArgs args) {
		Token token = null;
		if (args.getUUID()!=null) {
			token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, args.getUUID(), true, null);
		} else {
			token = getTokenBySerialNum(Session.SERVER_SESSION, args.getStoreId(), 
					args.getVendor(), args.getSerialNumber(), true, null);
		}
		if (token==null) {
			throw new QueryException.ObjectNotFound();
		}
		return token;
	}
	
	/**
	 * Enforces an optional assertion that the token belongs to a given user. Nothing is checked
	 * when args is null or carries no user id. The user is looked up in the named user store (the
	 * system store when the id is empty), restricted to a segment when one is given. The token
	 * passes only if it is among that user's assigned tokens of the same vendor; otherwise
	 * ObjectNotFound is thrown.
	 */
	public void ensureAssertions(Token token, TokenArgs.AssignmentAssertion args) throws AuthenticationException {
		if (args!=null && args.getUserId()!=null) {
			String ustorid = args.getStoreId();
			IUserStore ustor = (ustorid!=null && ustorid.length()>0)? 
					(IUserStore)serverContext.getCachedObjectRepository()
					.getObjectById(EnumConstant.ObjectClass.UserStore, ustorid, null) : IUserStore.SYSTEM_STORE;
			UserRepository ur = new UserRepository(ustor);
			IPersistenceProvider.SegmentCriterionFlag flag = IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION;
			if (args.getSegmentId()!=null) {
				flag = IPersistenceProvider.SegmentCriterionFlag.newInstanceById(null, args.getSegmentId());
			}
			IUser u = ur.findUserById(serverContext.getServerSession(), flag, args.getUserId(), false);
			if (u==null) {
				throw new QueryException.ObjectNotFound("user id="+args.getUserId());
			}
			// The store id is taken from the token's UUID, so assigned tokens are searched in the
			// store that actually holds this token, which need not be the asserted user store.
			String storeId = UUIDUtil.getUserStoreId(token.getUUID());
			for(Token assigned: ts.findAssignedTokens(u, storeId, 
							token.getVendor(), null)) {
				if (assigned.getUUID().equals(token.getUUID())) {
					// assertion is ok
					return;
				}
			}
			throw new QueryException.ObjectNotFound("Token is not assigned to specified user");
		}
	}
	
	/**
	 * Core OTP verification. The status check, optional authorization and assignment assertion all
	 * run before the token is reloaded for edit, so a rejected request fails before its security
	 * data is loaded. The handler then verifies the OTP against the reloaded token. The finally
	 * block persists internal data whether verification passed or failed, and may also save a
	 * status change.
	 */
	public IResponse verifyOTP(ISession session, TokenArgs.VerifyOtpArgs args)
			throws UpdateException, AuthenticationException {

		StopWatch w = StopWatch.getInstance();
		// Timing for this call is switched on from the args flag, inside the try block below.
		boolean usingStopWatch = args.isStopWatchEnabled();

		final String otp = args.getOtp();
		Token token = args.getToken();
		Map<String,String> params = TokenArgs.getStringParams(args);

		ITokenVendorHandler h = getHandler(token);
		w.lapse("GenTokSvc.getHandler");
		
		IResponse res = null;
		HashSet<ActionFlag> flags=null;

		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.VerifyOTP, EventResult.SUCCESSFUL, 
						token, res, null, null, null, null, null, params);
		try {
			w.setEnabled(usingStopWatch);
			checkTokenStatus(token);
			w.lapse("GenTokSvc.checkStatus");
			if (params!=null && "true".equals(params.get("checkAuthz"))) {
				authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
			}			
			ensureAssertions(token, args.getAssignmentAssertion());			
			// A one-entry cache keyed by UUID makes editToken return this same instance instead of
			// fetching it again. Verification therefore works on the token the caller already
			// loaded; most other operations pass null and refetch.
			Map<String, Token> tokenMap=new HashMap<String, Token>();
			tokenMap.put(token.getUUID(), token);
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, tokenMap);
			w.lapse("GenTokSvc.edit");
			String otpx = otp;
			// The OTP may arrive wrapped by the data-protection interceptor. Index 0 and the value
			// go to transformR, and the handler sees only the returned plain value.
			if (DataProtectInterceptor.isApplicable(params)) {
				otpx = DataProtectInterceptor.transformR(session, params, 0, otp);
			}
			res = h.verifyOTP(token, otpx, params);
			w.lapse("GenTokSvc.verifyOtp");

			w.lapse("GenTokSvc.setResp");
			// The $dev.reportEvent.skip key, with any value, suppresses both the response
			// enrichment and the success event below.
			if (params==null || params.get("$dev.reportEvent.skip")==null) {
				// A handler that returns null still ends up with a response object, so the event
				// always has somewhere to hold the OTP.
				if (res==null) res = new Challenge();
				// Stores the OTP exactly as it was received in args, not the unwrapped value, as a
				// secure attribute in a Password wrapper before the response goes to the event.
				res.setSecureAttribute("otp", new Password(args.getOtp()));
				// pass on the event notification policy id
				if (params != null && params.get("eventNotificationPolicyId") != null) {
					res.setAttribute("eventNotificationPolicyId", params.get("eventNotificationPolicyId"));
				}
				reporter.reportSuccess(token, res);
			}
			w.lapse("GenTokSvc.reportEvent");

			return res;
		} catch (TokenException e) {
			// The reason code -1 is written to the status history if the failure threshold changes
			// the status. syncTokenAndHost also passes -1, verifyResponse passes -2 and
			// verifyDigitalSignature passes -3.
			flags=onVerifyFailure(session, -1, token, e);
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {			
			saveInternalData(Session.SERVER_SESSION, token);
			w.lapse("GenTokSvc.save");
			// Timing is written into the response only when the stopwatch is enabled. The extra
			// attribute records, in milliseconds, how long copying the laps into the response
			// took.
			if (res!=null && w.isEnabled()) {
				long t0 = System.currentTimeMillis();
				w.setInto(res);
				res.setAttribute("StopWatch setInto", (int)(System.currentTimeMillis()-t0));
			}
			
			if (flags!=null && flags.contains(ActionFlag.SaveToken)) {
				J2seServerContext.getInstance()
						.getUpdateService().save(session, token, params);
			}
		}
	}

	/**
	 * Follow-up actions that onVerifyFailure asks its caller to perform; SaveToken is the only
	 * one.
	 */
	private static enum ActionFlag {
		SaveToken,
	}

	/**
	 * Applies the domain's lockout rule after a failed verification. It acts only when the
	 * exception params hold thresholdExceeded as true and the domain attribute
	 * TokenStatusIfThresholdExceeded is non-empty. The named status is then added to the status
	 * history, with the session user and reason code, and set on the token. The returned set asks
	 * for a full save unless the UUID places the token in MemoryTokenStore. An empty set means the
	 * caller has nothing more to do.
	 */
	private static HashSet<ActionFlag> onVerifyFailure(
			ISession session, int reasonCode, Token tok, TokenException e) {
	
		HashSet<ActionFlag> flags=new HashSet<ActionFlag>();
		BasicType thresholdExceeded = e.getParams().get("thresholdExceeded");
		if (thresholdExceeded!=null && thresholdExceeded.getBooleanValue()) {
			String stat = J2seServerContext.getInstance()
					.getDomain().getAttributeStringValueWithDefault("TokenStatusIfThresholdExceeded");
			if (stat!=null && stat.length()>0) {
				// valueOf throws IllegalArgumentException when the attribute does not name an
				// ObjectStatus constant exactly.
				EnumConstant.ObjectStatus newStatus = EnumConstant.ObjectStatus.valueOf(stat);
				tok.addStatusHistory(newStatus, session.getUserUUID(), reasonCode, null);
				tok.setStatus(newStatus);
				if (!"MemoryTokenStore".equals( UUIDUtil.getUserStoreId(tok.getUUID()) )) {
					// save token if it is not in the memory token store
					flags.add(ActionFlag.SaveToken);
				}
				logger.info("token threshold exceeded; set status to "+stat);
			}
		}
		return flags;
	}
	
	/**
	 * Persists what a handler call changed. If the token keeps its internal data apart, only that
	 * data is saved; otherwise the whole token is written through a new TokenRepository. Returns
	 * true only in the second case, and no caller in this class reads the result.
	 */
	public static boolean saveInternalData(ISession session, Token tok) {
		boolean saveToken=false;
		// internal data may be kept in a store separate from the token
		if (tok.isInternalDataSeparatedFromToken()) {
			tok.saveInternalData();
		} else {
			new TokenRepository().saveToken(session, tok, true);
			saveToken = true;
		}
		return saveToken;
	}

	/**
	 * Saves attribute edits by wrapping the token in a CmdModifyTokenAttrs that runs as an Edit
	 * action, the same command path used by other token edits.
	 */
	@Override
	public ResultTO saveModifiedAttrs(ISession session, Token tok)
			throws UpdateException, AuthenticationException {		
		CmdModifyTokenAttrs cmd=new CmdModifyTokenAttrs();
		cmd.setToken(tok);
		Result r = gr.saveAndGetResult(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.Token, cmd);
		return r.toResultTO();
	}


	/**
	 * Loads the token by serial number and delegates. The Es variant and the plain variant differ
	 * only in which handler method they end up calling.
	 */
	public IResponse changeEncryptedStaticPasswordEsBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, String otp,
			Map<String,String> params) throws UpdateException, AuthenticationException {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		return changeEncryptedStaticPasswordEs(session, token, otp, params);
	}
	
	@Override
	public IResponse changeEncryptedStaticPasswordEs(ISession session,
			String tokenUUID, String otp, Map<String,String> params) throws UpdateException, AuthenticationException {
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		return changeEncryptedStaticPasswordEs(session, token, otp, params);
	}

	/**
	 * Only a handler of class VascoToken supports this; any other handler gets an
	 * AuthenticationException. Unlike the verify methods, a failure here does not run
	 * onVerifyFailure, so it never changes the token status.
	 */
	private IResponse changeEncryptedStaticPasswordEs(ISession session,
			Token token, String otp,
			Map<String,String> params) throws UpdateException, AuthenticationException {
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ChangeStaticPassword, EventResult.SUCCESSFUL, 
						token, null, null, null, null, null, null, params);
		
		try {
			checkTokenStatus(token);
			if (params!=null && "true".equals(params.get("checkAuthz"))) {
				authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
			}			
			ITokenVendorHandler h = getHandler(token);
			if (!(h instanceof VascoToken)) {
				throw new AuthenticationException(
						"Function changeEncryptedStaticPasswordEs not supported for handler "+h.getClass());
			}
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			IResponse res = ((VascoToken)h).changeEncryptedStaticPasswordEs(token, otp, params);
			reporter.reportSuccess(token, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
		}		
	}
	
	public IResponse changeEncryptedStaticPasswordBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, String otp,
			Map<String,String> params) throws UpdateException, AuthenticationException {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		return changeEncryptedStaticPassword(session, token, otp, params);
	}
	
	public IResponse changeEncryptedStaticPassword(ISession session,
			String tokenUUID, String otp, Map<String,String> params) throws UpdateException, AuthenticationException {
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		return changeEncryptedStaticPassword(session, token, otp, params);
	}

	/**
	 * Same flow as changeEncryptedStaticPasswordEs, but calls the handler's
	 * changeEncryptedStaticPassword.
	 */
	private IResponse changeEncryptedStaticPassword(ISession session,
			Token token, String otp,
			Map<String,String> params) throws UpdateException, AuthenticationException {
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ChangeStaticPassword, EventResult.SUCCESSFUL, 
						token, null, null, null, null, null, null, params);
		try {
			checkTokenStatus(token);
			if (params!=null && "true".equals(params.get("checkAuthz"))) {
				authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
			}			
			ITokenVendorHandler h = getHandler(token);
			if (!(h instanceof VascoToken)) {
				throw new AuthenticationException(
						"Function changeEncryptedStaticPasswordEs not supported for handler "+h.getClass());
			}
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			IResponse res = ((VascoToken)h).changeEncryptedStaticPassword(token, otp, params);
			reporter.reportSuccess(token, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
		}		
	}

	
	/**
	 * Goes through ensureToken, so a missing token surfaces as ObjectNotFound before any event is
	 * created.
	 */
	public IResponse activateTokenBySerialNum(ISession session, String storeId, String vendor,
			String serialNum, String activationCode, Map<String,String> params)
					throws UpdateException, AuthenticationException
	{
		TokenArgs.TokenIdentityArgs args = new TokenArgs.TokenIdentityArgs();
		args.setStoreId(storeId);
		args.setVendor(vendor);
		args.setSerialNumber(serialNum);
		Token token = ensureToken(args);
		return activateToken(session, token, activationCode, params);
	}

	public IResponse activateToken(ISession session, String tokenUUID, String activationCode, 
												Map<String, String> params)
			throws UpdateException, AuthenticationException 
	{
		TokenArgs.TokenIdentityArgs args = new TokenArgs.TokenIdentityArgs();
		args.setUUID(tokenUUID);
		Token token = ensureToken(args);
		return activateToken(session, token, activationCode, params);
	}	
	
	/**
	 * Requires the NeedsActivation feature; other handlers get NotImplemented. There is no status
	 * check before the handler call.
	 */
	private IResponse activateToken(ISession session, Token token, String activationCode, Map<String, String> params)
			throws UpdateException, AuthenticationException 
	{
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Activate, EventResult.SUCCESSFUL, 
						token, null, null, null, null, null, null, params);		
		try {
			ITokenVendorHandler h = getHandler(token);
			if (!(h instanceof ITokenVendorHandler.NeedsActivation)) {
				throw new AuthenticationException.NotImplemented(
						"Function activateToken not supported for handler "+h.getClass());
			}
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			IResponse res = ((ITokenVendorHandler.NeedsActivation)h).activateToken(token, activationCode, params);
			reporter.reportSuccess(token, res);
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
		}
		return null;
	}

	/**
	 * The token is loaded without properties because only its UUID is needed to build the command.
	 */
	@Override
	public ResultTO resyncTokenBySerialNum(ISession session, String storeId,
			String vendor, String serialNum, Map<String,String> params) throws AuthenticationException, UpdateException 
	{		
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
						vendor, serialNum, false, params);
		return resyncToken(session, token.getUUID(), params);
	}
		
	/**
	 * Resync runs as a command through GenericRepository with the Resync action, not as a direct
	 * handler call. Every param is copied onto the command individually, and the whole map is also
	 * stored under the name params. A newStatus value, when present, sets the status the command
	 * applies.
	 */
	@Override
	public ResultTO resyncToken(ISession session, String tokenUUID, Map<String,String> params) 
				throws AuthenticationException, UpdateException {
		CmdResyncToken cmd = new CmdResyncToken();
		cmd.setTokenUUID(tokenUUID);
		cmd.setParameter("params", params);
		if (params!=null) {
			for(String k: params.keySet()) {
				cmd.setParameter(k, params.get(k));
			}
			// appId is set explicitly after the loop, so when params lacks it the command still
			// gets an appId parameter, set to null.
			cmd.setParameter("appId", params.get("appId"));
			if (params.get("newStatus")!=null) {
				cmd.setNewStatus(params.get("newStatus"));
			}
		}
		Result rs = gr.saveAndGetResult(session, AdminOperationTO.ActionTO.Resync, EnumConstant.ObjectClass.Token, cmd);
		ResultTO r= rs.toResultTO();
		// Logs the workflow request and the value carried by the result.
		logger.info("resyncToken: "+r.getWorkflowRequest()+' '+r.getValue());
		return r;
	}

	/**
	 * Two lookups in the cached object repository. Vendor and serial number resolve to an
	 * identity, then the identity's UUID resolves to the token. Each lookup throws ObjectNotFound
	 * when it comes back empty. The second message adds model, UUID, vendor and serial, which
	 * tells a missing identity apart from a missing token object.
	 */
	public static Token getTokenBySerialNum(
			ISession session, String storeId, String vendor, String serialNum, boolean withProperties, Map<String,String> params) {
		TokenIdentity identity = 
				J2seServerContext.getInstance()
					.getCachedObjectRepository()
					.getTokenIdentityByVendorSerialNum(vendor, serialNum);
		if (identity==null) {
			throw new QueryException.ObjectNotFound("Token with serial number "+serialNum+" not found");
		}
		Token tok = (Token) J2seServerContext.getInstance()
				.getCachedObjectRepository().getObjectByUUID(identity.getUUID());
		if (tok==null) {
			throw new QueryException.ObjectNotFound(
					"Token with serial number "+serialNum+" not found: identity "+
						identity.getModel()+' '+identity.getUUID()+", "+vendor+' '+serialNum);
		}
		return (Token) tok.edit();
	}
	
	/**
	 * Copies each response attribute into a HashMap for printing, so the output follows hash order
	 * rather than the order attributes were set.
	 */
	public static String dump(IResponse res) {
		HashMap<String, String> m = new HashMap<String, String>();
		for(String k: res.getKeySet()) {
			m.put(k, res.getAttribute(k));
		}
		return m.toString();
	}
	
	
	/**
	 * Token holders are exempt. If any assignment of this token, looked up in the token's own
	 * store, names the session user as holder, the method returns without consulting the
	 * authorization service. Otherwise the decision for the operation is passed to that service.
	 * The params argument goes to the service unchanged, and every caller here passes null.
	 */
	private void authorize(ISession session, 
			AdminOperationTO.OpIdTO op, Token t, final Map<String, String> params) {
		BaseServerContext cx=((BaseServerContext)J2seServerContext.getInstance());
		final TokenRepository tokRepo=new TokenRepository();
		ArrayList<String> tokUUIDs=new ArrayList<String>();
		tokUUIDs.add(t.getUUID());
		List<TokenAssignment> ass=tokRepo.findTokenAssignmentsByHolderOrTokenUUIDs(
				cx.getServerSession(), UUIDUtil.getUserStoreId(t.getUUID()), 
				/*holderUUIDs*/ null, /*tokenUUIDs*/ tokUUIDs, 
				/*param*/null);
		// the holder of the token is always authorized
		for (TokenAssignment a: ass) {
			if (a.getHolderUUID().equals(session.getUserUUID())) {
				return;
			}
		}
		cx.getAuthorizationService().authorize(session, op, t, t.getObjectClass(), params);
	}
	
	
	/**
	 * Collects the fields of one token event up front, so each operation can report its outcome
	 * with a single call. It is created with result SUCCESSFUL before the try block. reportSuccess
	 * or reportError then set the response, token, result and exceptions, and send the event
	 * through TokenEvent.reportEvent.
	 */
	static class EventReporter {
		/**
		 * Event details. When a token is reported, they are rebuilt from the response by
		 * TokenEvent.ev_set, unless reportSuccess is handed an event prepared in advance.
		 */
		private TokenEvent te;
		private List<ISession> sessions;
		private EnumConstant.EventCategoryTO cat;
		private EnumConstant.EventTypeTO type;
		private EventResult result;
		private IHasUUID token;
		private IResponse res;
		private IUser actor;
		private TokenException exc;
		private AuthenticationException authnExc;
		private String rangeOfTokenUUIDs;
		private List<IDomainEvent> domainEvents;
		private Map<String, String> params;
		/**
		 * Sent only by reportError(IHasUUID, Map); the private reportEvent() uses the overload
		 * without it.
		 */
		private BaseRuntimeException baseRuntimeException;
		
		EventReporter(TokenEvent te, List<ISession> sessions, EnumConstant.EventCategoryTO cat, EnumConstant.EventTypeTO type, 
					EventResult result, IHasUUID token, IResponse res, IUser actor,
					TokenException exc, AuthenticationException authnExc, String rangeOfTokenUUIDs, 
					List<IDomainEvent> domainEvents, Map<String, String> params) {
			this.te = te;
			this.sessions = sessions;
			this.cat = cat;
			this.type = type;
			this.result = result;
			this.token = token;
			this.res = res;
			this.actor = actor;
			this.exc = exc;
			this.authnExc = authnExc;			
			this.baseRuntimeException = null;
			this.rangeOfTokenUUIDs = rangeOfTokenUUIDs;
			this.domainEvents = domainEvents;
			this.params = params;
		}
		
		/**
		 * Leaves exc and authnExc null; the other fields are set as in the first constructor.
		 */
		EventReporter(TokenEvent te, List<ISession> sessions, EnumConstant.EventCategoryTO cat, EnumConstant.EventTypeTO type, 
				EventResult result, IHasUUID token, IResponse res, IUser actor,
				String rangeOfTokenUUIDs, 
				List<IDomainEvent> domainEvents, Map<String, String> params) {
			this.te = te;
			this.sessions = sessions;
			this.cat = cat;
			this.type = type;
			this.result = result;
			this.token = token;
			this.res = res;
			this.actor = actor;
			this.baseRuntimeException = null;
			this.rangeOfTokenUUIDs = rangeOfTokenUUIDs;
			this.domainEvents = domainEvents;
			this.params = params;
		}
		
		void setBaseRuntimeException(BaseRuntimeException bre) {
			this.baseRuntimeException = bre;
		}
		
		/**
		 * Keeps the exception only when it is a TokenException; null and other BaseException types
		 * are ignored.
		 */
		void setBaseException(BaseException be) {
			if (be != null && be instanceof TokenException) {
				exc = (TokenException) be;
			}
		}

		void reportSuccess(Token token, IResponse r) {
			reportSuccess(token, null, r);
		}
		
		/**
		 * A null token keeps the constructor's token and leaves te untouched. With a token, te
		 * becomes the prepared event if one is given, and otherwise is built by ev_set from the
		 * response just stored in res.
		 */
		void reportSuccess(Token token, TokenEvent te, IResponse r) {
			this.res = r;
			if (token!=null) {
				this.token = token;
				if (te!=null) {
					this.te = te;
				} else {
					this.te = TokenEvent.ev_set(res, token, params);
				}
			}
			this.result = EventResult.SUCCESSFUL;
			reportEvent();
		}
		
		/**
		 * Marks the event FAILED, records both exceptions and rebuilds te from the current res.
		 * That res is still the constructor's response, because reportSuccess has not run, so the
		 * pre-filled clearData response of verifyDigitalSignature appears in failure events too.
		 * The params argument feeds only ev_set, while the event itself is sent with the
		 * constructor's params. Afterwards ae is thrown when it is non-null.
		 */
		void reportError(TokenException e, AuthenticationException ae, 
								Token token, 
								Map<String, String> params) 
			throws AuthenticationException 
		{
			this.authnExc = ae;
			this.exc = e;
			this.result = EventResult.FAILED;
			if (token!=null) {
				this.token = token;
				this.te = TokenEvent.ev_set(res, token, params);
			}
			reportEvent();			
			if (ae!=null) throw ae;
		}

		/**
		 * Variant for failures that have no TokenException. It sends the event about target rather
		 * than the stored token and includes any BaseRuntimeException set beforehand. It does not
		 * throw; the caller rethrows.
		 */
		void reportError(IHasUUID target, Map<String, String> params) {
			result = EventResult.FAILED;
			if (token!=null) {
				te = TokenEvent.ev_set(res, (Token)token, params);
			}
			TokenEvent.reportEvent(te, sessions, cat, type, result, target, res, actor, exc, authnExc, baseRuntimeException,
					rangeOfTokenUUIDs, domainEvents, params);
		}

		private void reportEvent() {
			TokenEvent.reportEvent(te, sessions, cat, type, result, token, res, actor, exc, authnExc, 
					rangeOfTokenUUIDs, domainEvents, params);
		}
	}
	

	/**
	 * Chooses the store for a token created before OTP or signature generation. SystemTokenStore
	 * maps to the empty id, an SMS token with no store id goes to MemoryTokenStore, and any other
	 * value passes through. For example, an empty store with vendor SMS gives MemoryTokenStore,
	 * while Store1 with SMS stays Store1.
	 */
	private String getStoreIdByPolicy(String storeId, String vendor,
			ITokenPolicy policy) {
		if ("SystemTokenStore".equals(storeId)) {
			// special token store id
			return "";
		}
		
		if ("SMS".equals(vendor) && (storeId==null || storeId.length()==0)) {
			// always use memory token store if no token store id is specified for SMS token
			storeId = "MemoryTokenStore";
		}

		return storeId;
	}


	/**
	 * With no serial number, a token is created first. The complete policy is loaded by id, the
	 * store is chosen by getStoreIdByPolicy, and the created token's serial number is then used
	 * for the lookup. createToken returns the already stored token instead when its UUID exists.
	 */
	@Override
	public IResponse generateOTPBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, 
			String policyId, String inputSeeds[], Map<String,String> params)
			throws UpdateException, AuthenticationException {
		if (serialNum==null || serialNum.length()==0) {
			// pre-create a token for generating the OTP
			String tokenId = MapUtil.getProperty(params, "tokenId", "");
			ITokenPolicy policy = (ITokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(
									J2seServerContext.getInstance().getServerSession(), 
									policyId, EnumConstant.ObjectClass.TokenPolicy);
			storeId = getStoreIdByPolicy(storeId, vendor, policy);
			TokenTO to = createToken(Session.SERVER_SESSION, storeId, 
					vendor, tokenId, policy, inputSeeds, params);
			serialNum = to.getSerialNum();
		}
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		return generateOTP(session, token, policyId, inputSeeds, params);
	}
	
	
	/**
	 * Same pre-creation as the serial-number variant, but store, vendor (default SMS) and token id
	 * come from params. The policy is read from the cache and stays null when policyId is empty.
	 * Creation here runs with the caller's session, whereas the serial-number variant uses the
	 * server session.
	 */
	@Override
	public IResponse generateOTP(ISession session, String tokenUUID,
											String policyId, String inputSeeds[], Map params)
			throws UpdateException, AuthenticationException {
		if (tokenUUID==null || tokenUUID.length()==0) {
			// pre-create a token for generating the OTP
			String storeId = MapUtil.getProperty(params, "storeId", "");
			String vendorId = MapUtil.getProperty(params, "vendorId", "SMS");
			String tokenId = MapUtil.getProperty(params, "tokenId", "");
			ITokenPolicy policy = null;
			if (policyId != null && policyId.length()>0) {
				policy = (ITokenPolicy)PolicyRepository.getInstance().getCachedPolicy(policyId, EnumConstant.ObjectClass.TokenPolicy);
			}
			storeId = getStoreIdByPolicy(storeId, vendorId, policy);
			TokenTO to = createToken(session, storeId, vendorId, tokenId, policy,
														inputSeeds, params);
			tokenUUID = to.getUUID();
		}
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		return generateOTP(session, token, policyId, inputSeeds, params);
	}
	
	private IResponse generateOTP(ISession session, Token token,
											String policyId, String inputSeeds[], Map<String,String> params)
			throws UpdateException, AuthenticationException {
		return generateOTPSignatureEx(0, session, token, policyId, inputSeeds, params);
	}

	/**
	 * Shared body for OTP and signature generation: bit 1 of flags selects signature mode, so 0
	 * produces an OTP and 1 a signature. Signature support is checked before the reporter exists,
	 * so an unsupported vendor throws NotImplemented without an event. The policy passed to the
	 * handler comes from getPolicy.
	 */
	private IResponse generateOTPSignatureEx(int flags, 
			ISession session, Token token, String policyId, String inputSeeds[], 
			Map<String,String> params) 
			throws UpdateException, AuthenticationException {

		BaseServerContext cx = (BaseServerContext) J2seServerContext.getInstance();
		ITokenVendorHandler h = getHandler(token);
		boolean isSignature = (flags & 1) != 0;
		ITokenVendorHandler.GenerateSignatureFeature hSig = null;
		if (isSignature) {
			if (!(h instanceof ITokenVendorHandler.GenerateSignatureFeature)) {
				throw new AuthenticationException.NotImplemented(
						"GenerateSignature is not implemeted for vendor "+token.getVendor());
			}
			hSig = (ITokenVendorHandler.GenerateSignatureFeature) h;
		}

		IUser actor = session.getUser();
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateOtp, EventResult.SUCCESSFUL, 
						token, null, actor, null, null, null, null, params);
		
		try {
			checkTokenStatus(token);
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token), 
						token.getUUID(), true, null);
			IResponse res;
			if (isSignature) {
				res = hSig.generateSignature(token, getPolicy(cx, token, policyId), inputSeeds, params);
			} else {
				res = h.generateOTP(token, getPolicy(cx, token, policyId), inputSeeds, params);
			}
			// The handler must return a Challenge here, because the response is cast to one.
			Challenge c = (Challenge) res;
			// secure attributes are only returned to the client when requested
			Comparable<BasicType> cmp=null;
			// Secure attributes are kept in the copy only when returnOTPToClient is set, either in
			// the handler's response or in params as a case-insensitive true. Otherwise the copy
			// is made with CMP_NON_SECURE_ATTRIBUTES.
			boolean returnOTPToClient = c.getBooleanAttribute("returnOTPToClient");
			returnOTPToClient = returnOTPToClient ||
				(params!=null && "true".equalsIgnoreCase(params.get("returnOTPToClient")));
			if (!returnOTPToClient) {
				cmp = Challenge.CMP_NON_SECURE_ATTRIBUTES;
			}
			c = (Challenge)c.clone(cmp);

			// Params are written into res, which feeds the event. The copy c returned to the
			// caller was taken before this loop.
			for(String key: params.keySet()) {
				res.setAttribute(key, params.get(key));
			}
			// The event is prepared here rather than by the reporter, so it carries the actor,
			// params and the notification policy id. reportSuccess then uses this event instead of
			// building its own.
			TokenEvent te = TokenEvent.ev_set(res, token, params);
			te.newEventForToken(session, TypeUtil.<ISession>listSingleValue(session));
			te.setBaseEventInfo(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateOtp, null, actor, EventResult.SUCCESSFUL);
			te.setParams(params);
			te.toEventResponseData(res);
			// pass on the event notification policy id
			if (params.get("eventNotificationPolicyId") != null) {
				te.setEventNotificationId(params.get("eventNotificationPolicyId"));
			}
			reporter.reportSuccess(token, te, res);
			// The caller receives the filtered copy, while the event was built from the full
			// response.
			return c;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
		}
	}


	/**
	 * Same token pre-creation as generateOTPBySerialNum, followed by generateOTPSignatureEx with
	 * flags 1 to produce a signature.
	 */
	public IResponse generateSignatureBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, String policyId,
			String inputSeeds[], Map<String,String> params) throws UpdateException,
			AuthenticationException {
		if (serialNum==null || serialNum.length()==0) {
			// pre-create a token for generating the signature
			String tokenId = MapUtil.getProperty(params, "tokenId", "");
			ITokenPolicy policy = (ITokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(
									J2seServerContext.getInstance().getServerSession(), 
									policyId, EnumConstant.ObjectClass.TokenPolicy);
			storeId = getStoreIdByPolicy(storeId, vendor, policy);
			TokenTO to = createToken(Session.SERVER_SESSION, storeId, vendor, tokenId, policy, inputSeeds, params);
			serialNum = to.getSerialNum();
		}
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		return generateOTPSignatureEx(1, session, token, policyId, inputSeeds, params);
	}	
	
	
	
	public List<Map<String, String>> getTokenPropertiesBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, Map<String,String> params) {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		return getTokenProperties(session, token, params);
	}
	
	@Override
	public List<Map<String, String>> getTokenProperties(ISession session,
			String tokenUUID, Map<String,String> params) {
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		return getTokenProperties(session, token, params);
	}
	
	/**
	 * Authorization here is unconditional, unlike the checkAuthz opt-in elsewhere, though token
	 * holders still pass without the authorization service. A TokenException from the handler is
	 * logged and yields null instead of an exception.
	 */
	private List<Map<String, String>> getTokenProperties(ISession session,
			Token token, Map<String,String> params) {
		authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
	
		ITokenVendorHandler h = getHandler(token);		 
		List<Map<String, String>> props = null;
		try {
		 props = h.getTokenProperties(token, params);
		} catch(TokenException e) {
			logger.error(e);
		}
		return props;
	}

	@Override
	public ResultTO getUnlockTokenCodeBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, String challenge,
			Map<String,String> params) throws UpdateException, AuthenticationException {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
				vendor, serialNum, false, params);
		return getUnlockTokenCode(session, token.getUUID(), challenge, params);
	}

	/**
	 * Command-based: the unlock code comes from a CmdGetUnlockTokenCode run under the Unlock
	 * action, and the params map is attached as one parameter.
	 */
	@Override
	public ResultTO getUnlockTokenCode(ISession session, String tokenUUID,
			String challenge, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		CmdGetUnlockTokenCode cmd = new CmdGetUnlockTokenCode();
		cmd.setTokenUUID(tokenUUID);
		cmd.setChallenge(challenge);
		cmd.setParameter("params", params);
		Result r = gr.saveAndGetResult(session, AdminOperationTO.ActionTO.Unlock, EnumConstant.ObjectClass.Token, cmd);
		return r.toResultTO();
	}

	@Override
	public ResultTO resetStaticPasswordBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
				vendor, serialNum, false, params);
		return resetStaticPassword(session, token.getUUID(), params);
	}

	@Override
	public ResultTO resetStaticPassword(ISession session, String tokenUUID,
			Map<String, String> params) throws UpdateException, AuthenticationException {
		// Reset runs as a CmdResetStaticPassword under the ResetPassword action.
		CmdResetStaticPassword cmd = new CmdResetStaticPassword();
		cmd.setTokenUUID(tokenUUID);
		cmd.setParameter("params", params);
		Result r = gr.saveAndGetResult(session, AdminOperationTO.ActionTO.ResetPassword, EnumConstant.ObjectClass.Token, cmd);
		return r.toResultTO();
	}

	@Override
	public ResultTO changeStaticPasswordBySerialNum(ISession session,
			String storeId, String vendor, String serialNum,
			String password1, String password2, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
				vendor, serialNum, false, params);
		return changeStaticPassword(session, token.getUUID(), password1, password2, params);
	}

	@Override
	public ResultTO changeStaticPassword(ISession session, String tokenUUID,
			String password1, String password2, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		// Both passwords are wrapped in Password objects for the command. This also runs under the
		// ResetPassword action, so reset and change share one action type in the command path.
		CmdChangeStaticPassword cmd = new CmdChangeStaticPassword();
		cmd.setTokenUUID(tokenUUID);
		cmd.setPassword1(new Password(password1));
		cmd.setPassword2(new Password(password2));
		cmd.setParameter("params", params);
		Result r = gr.saveAndGetResult(session, AdminOperationTO.ActionTO.ResetPassword, EnumConstant.ObjectClass.Token, cmd);
		return r.toResultTO();
	}

	@Override
	public IResponse generateChallengeBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		// Loaded without properties; generateChallenge loads the token again by UUID with
		// properties.
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
				vendor, serialNum, false, params);
		return generateChallenge(session, token.getUUID(), params);
	}

	@Override
	public IResponse generateChallenge(ISession session, String tokenUUID,
			Map<String, String> params) throws UpdateException,
			AuthenticationException {
		// Requires the challenge-response feature. The status is checked first, and the token is
		// then fetched again with security data before the handler generates the challenge.
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateChallenge, EventResult.SUCCESSFUL, 
						token, null, null, null, null, null, null, params);
		
		try {
			checkTokenStatus(token);
			ITokenVendorHandler.ChallengeResponseFeature h = getChallengeResponseHandler(token);
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			IResponse res = h.generateChallenge(token, params);
			reporter.reportSuccess(token, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
		}		
	}

	@Override
	public IResponse verifyResponseBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, String challenge,
			String response, Map<String, String> params) throws UpdateException,
			AuthenticationException {
		// Loads with properties and passes the token object itself, so verifyResponse can reuse it
		// through its one-entry cache.
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		return verifyResponse(session, token, challenge, response, params);
	}	
	

	@Override
	public IResponse verifyResponse(ISession session, String tokenUUID,
			String challenge, String response, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		return verifyResponse(session, token, challenge, response, params);
	}
	
	/**
	 * Mirrors verifyOTP. The handler is resolved before the reporter, the loaded token is reused
	 * through a one-entry cache, and the response may be unwrapped by the data-protection
	 * interceptor. A failure runs onVerifyFailure with reason code -2.
	 */
	private IResponse verifyResponse(ISession session, Token token, String challenge, String response, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		ITokenVendorHandler.ChallengeResponseFeature h = getChallengeResponseHandler(token);
		HashSet<ActionFlag> flags=null;
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.VerifyResponse, EventResult.SUCCESSFUL, 
						token, null, null, null, null, null, null, params);
		
		try {
			checkTokenStatus(token);
			if (params!=null && "true".equals(params.get("checkAuthz"))) {
				authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
			}			
			Map<String, Token> tokenMap=new HashMap<String, Token>();
			tokenMap.put(token.getUUID(), token);
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
								token.getUUID(), true, tokenMap);
			String responsex = response;
			if (DataProtectInterceptor.isApplicable(params)) {
				responsex = DataProtectInterceptor.transformR(session, params, 0, response);
			}
			IResponse res = h.verifyResponse(token, challenge, responsex, params);
			reporter.reportSuccess(token, res);
			return res;
		} catch (TokenException e) {
			flags=onVerifyFailure(session, -2, token, e);
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
			if (flags!=null && flags.contains(ActionFlag.SaveToken)) {
				J2seServerContext.getInstance()
						.getUpdateService().save(session, token, params);
			}
		}
	}	
	
	@Override
	public IResponse verifyDigitalSignatureBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, String[] data,
			String signature, Map<String, String> params) throws UpdateException,
			AuthenticationException {		
		// Builds the verification args from a token resolved by ensureToken, plus the data, the
		// signature and a copy of params, then delegates.
		TokenArgs.VerifyDigitalSignatureArgs args = new TokenArgs.VerifyDigitalSignatureArgs();
		TokenArgs.TokenIdentityArgs identityArgs = new TokenArgs.TokenIdentityArgs();
		identityArgs.setStoreId(storeId);
		identityArgs.setVendor(vendor);
		identityArgs.setSerialNumber(serialNum);
		Token token = ensureToken(identityArgs);
		ensureAssertions(token, args.getAssignmentAssertion());
		args.setToken(token);
		args.setData(data);
		args.setSignature(signature);
		if (params != null) {
			args.toMap().putAll(params);
		}
		return verifyDigitalSignature(session, args);
	}
	
	
	@Override
	public IResponse verifyDigitalSignature(ISession session, String tokenUUID,
			String[] data,
			String signature, Map<String, String> params)
			throws UpdateException, AuthenticationException {				
		TokenArgs.VerifyDigitalSignatureArgs args = new TokenArgs.VerifyDigitalSignatureArgs();
		TokenArgs.TokenIdentityArgs identityArgs = new TokenArgs.TokenIdentityArgs();
		identityArgs.setUUID(tokenUUID);
		Token token = ensureToken(identityArgs);
		args.setToken(token);
		ensureAssertions(token, args.getAssignmentAssertion());
		args.setSignature(signature);
		args.setData(data);
		if (params != null) {
			args.toMap().putAll(params);
		}
		return verifyDigitalSignature(session, args);
	}

	
	/**
	 * Reads the auditTokenDigitalSignatureTrxData flag from the cached DefaultAuditPolicy on every
	 * call and keeps the policy in the ap field. The returned Boolean is unboxed to the primitive
	 * result.
	 */
	private boolean isAuditSignatureTrxDataEnabled() {
		PolicyRepository pr = PolicyRepository.getInstance();
		this.ap = pr.getCachedPolicy("DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);
		Boolean enabled = this.ap.getAttributeBooleanValueWithDefault("auditTokenDigitalSignatureTrxData");
		return enabled;
	}
	
	/**
	 * If auditTokenDigitalSignatureTrxData is enabled in the default audit policy,
	 * the transaction data is stored in the VerifyDigitalSignature event.
	 */
	public IResponse verifyDigitalSignature(ISession session, TokenArgs.VerifyDigitalSignatureArgs args)
			throws UpdateException, AuthenticationException {						
		Token token = args.getToken();
		String[] data = args.getData();
		String signature = args.getSignature();
		Map<String, String> params = TokenArgs.getStringParams(args);
		HashSet<ActionFlag> flags=null;
		// The signed data items are collected into a JSON array only when auditing is on. For
		// example, data {"100", "ACC1"} becomes ["100","ACC1"] under clearData.
		JSONArray ja = new JSONArray();
		
		// Created in advance and handed to the reporter, so a failure event also carries clearData
		// when auditing is on.
		IResponse res = new Challenge();
		boolean isAuditSignatureTrxDataEnabled = isAuditSignatureTrxDataEnabled();
		if (isAuditSignatureTrxDataEnabled) {
			for (String s: data)
				ja.put(s);
			if (isAuditSignatureTrxDataEnabled)
				res.setAttribute("clearData", ja.toString());
		}		
		
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.VerifyDigitalSignature, EventResult.SUCCESSFUL,
						token, res, null, null, null, null, null, params);
		
		try {
			checkTokenStatus(token);
			if (params!=null && "true".equals(params.get("checkAuthz"))) {
				authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
			}			
			ITokenVendorHandler.DigitalSignatureFeature h = getDigitalSignatureHandler(token);
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			String sigx = signature;
			if (DataProtectInterceptor.isApplicable(params)) {
				sigx = DataProtectInterceptor.transformR(session, params, 0, signature);
			}
			// The handler's response replaces res. clearData is added back only when that response
			// lacks it, so a value supplied by the handler wins.
			res = h.verifyDigitalSignature(token, data, sigx, params);		
			if (isAuditSignatureTrxDataEnabled && res != null &&
					res.getAttribute("clearData") == null)
				res.setAttribute("clearData", ja.toString());
			
			reporter.reportSuccess(token, res);
			return res;
		} catch (TokenException e) {
			// Reason code -3 identifies a failed signature verification in the status history if
			// the threshold changes the status.
			flags=onVerifyFailure(session, -3, token, e);
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
			if (flags!=null && flags.contains(ActionFlag.SaveToken)) {
				J2seServerContext.getInstance()
						.getUpdateService().save(session, token, params);
			}
		}		
	}


	@Deprecated
	@Override
	public IResponse generateActivationCodeBySerialNum(ISession session,
			String storeId, String vendor, String serialNum, String sharedSecret,
			Map<String, String> params) throws UpdateException, AuthenticationException {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		return generateActivationCode(session, token, sharedSecret, params);
	}

	@Deprecated
	@Override
	public IResponse generateActivationCode(ISession session, String tokenUUID,
			String sharedSecret, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		return generateActivationCode(session, token, sharedSecret, params);
	}

	/**
	 * Deprecated path without event reporting: token errors are translated and thrown directly. On
	 * success, the ActivationPassword attribute is removed, the whole token is saved, and then its
	 * internal data is saved. A failure or a missing feature saves nothing.
	 */
	@Deprecated
	private IResponse generateActivationCode(ISession session, Token token,
			String sharedSecret, Map<String, String> params) throws UpdateException, 
							AuthenticationException {
		
		boolean success=false;
		IResponse res = null;
		try {
			checkTokenStatus(token);
			ITokenVendorHandler.HasActivationCode h = getHasActivationCodeHandler(token);
			if (h != null) {
				token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
				res = h.generateActivationCode(token, sharedSecret, params);
				TokenEvent.ev_set(res, token, params);
				success=true;
			}
		} catch (TokenException e) {
			throw translateAutheError(e);
		} finally {
			if (success) {
				token.removeAttribute("ActivationPassword");
				new TokenRepository().saveToken(Session.SERVER_SESSION, token, true);
				saveInternalData(Session.SERVER_SESSION, token);
			}			
		}
		return res;
	}
	
	/**
	 * Extended activation code generation that passes the static vector, the ERC flag and the
	 * online mode to the handler; generateActivationData(ChallengeTO) calls it.
	 */
	public IResponse generateActivationCodeXErc(ISession session, String tokenUUID, 
			String sharedSecret, String staticVector, boolean ercRequired, boolean isOnlineMode,
			Map<String, String> params) throws UpdateException, AuthenticationException {
		Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenUUID, true, params);
		return generateActivationCodeXErc(session, token, sharedSecret, staticVector,
				ercRequired, isOnlineMode, params);
	}

	/**
	 * Like generateActivationCode, but any exception other than TokenException is logged and
	 * swallowed. The method then returns whatever res holds: null, unless the failure came after
	 * the handler had already returned.
	 */
	private IResponse generateActivationCodeXErc(ISession session, Token token,
	            String sharedSecret, String staticVector, boolean ercRequired, 
				boolean isOnlineMode, Map<String, String> params)
				throws UpdateException, AuthenticationException {

	    IResponse res = null;
	    boolean success = false;
	    try {
	          checkTokenStatus(token);
	          ITokenVendorHandler.HasActivationCode h = getHasActivationCodeHandler(token);
	          if (h != null) {
					token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
								token.getUUID(), true, null);
	                res = h.generateActivationCodeXErc(token, sharedSecret, staticVector,
	                			ercRequired, isOnlineMode, params);
	                TokenEvent.ev_set(res, token, params);
	                success = true;
	          }
	    } catch (TokenException e) {
	          throw translateAutheError(e);
	    } catch (Exception e) {
	          logger.error("error generateActivationCodeXErc: " + e.getMessage());
	          return res;
	    } finally {
	          if (success) {
	                token.removeAttribute("ActivationPassword");
	                new TokenRepository().saveToken(Session.SERVER_SESSION, token, true);
	                saveInternalData(Session.SERVER_SESSION, token);
	          }
	    }
	    return res;
	}
	
	/**
	 * Builds a token with prepareNewToken and stores it, together with its internal data, only if
	 * its UUID is not already in the target store. Otherwise the stored token is returned instead.
	 * The lookup uses the caller's session, while the save uses the server session.
	 */
	@Override
	public TokenTO createToken(ISession session, String storeId, String vendorId, String tokenId,
			ITokenPolicy policy, String[] inputSeeds, Map params) throws UpdateException {
		
		Token token = prepareNewToken(Session.SERVER_SESSION, 
				storeId, vendorId, tokenId, policy, inputSeeds, params);

		ITokenStoreHandler sh = TokenRepository.getTokenStoreHandler(storeId);
		Token existing;
		try {
			// The store handler may signal absence by returning null or by throwing
			// ObjectNotFound; both lead to creating the token.
			existing = sh.findTokenByUUID(session, token.getUUID(), true);
		} catch(QueryException.ObjectNotFound e) {
			existing=null;
		}

		if ( existing ==null ) {
			sh.saveToken(Session.SERVER_SESSION, token, false);
			saveInternalData(session, token);
		} else {
			token = existing;
		}
		return token.toTokenTO();
	}
	
	
	
	/**
	 * Returns an unsaved token. When the factory leaves the model null, the model param is used,
	 * and Default otherwise; for example, params without model gives Default.
	 */
	private Token prepareNewToken(ISession session, String storeId, 
			String vendorId, String tokenId, 
			ITokenPolicy policy, String[] inputSeeds, Map params) throws UpdateException {

		final Token tok = TokenFactory.getInstance().
				newToken(tokenId, storeId, vendorId, policy, inputSeeds, params);

		if (tok.getModel()==null) {
			if(params!=null && params.get("model")!=null) {
				tok.setModel((String)params.get("model"));
			} else {
				tok.setModel("Default");
			}
		}

		return tok;
	}

    /**
     * For vendors whose handler can generate seeds. It reuses the store's token with this serial
     * number or prepares a new one bound to vendor, serial and batch. It then generates security
     * data, applies params as properties when the handler allows it, and saves the token and its
     * internal data. Finally it applies any group changes. Vendors without the feature get
     * NotImplemented.
     */
    public TokenTO createTokenWithSeedGeneration(ISession session, String storeId, String vendorId,
        String tokenSerialNumber, ITokenBatch batch, ITokenPolicy policy,
        List<String> groupsToAssign, List<String> groupsToUnassign, String inputSeeds[], Map params)
        throws UpdateException {

    	ITokenVendorHandler handler = TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendorId);
		ITokenVendorHandler.SeedGenerator seedGenerator = null;
		if (handler instanceof ITokenVendorHandler.SeedGenerator) {
			seedGenerator = (ITokenVendorHandler.SeedGenerator) handler;
			
			// reuse an existing token with the same serial number
			ITokenStoreHandler sh = TokenRepository.getTokenStoreHandler(storeId);
			Token token = sh.findTokenBySerialNum(session, vendorId, tokenSerialNumber, true);
			if (token == null) {
				token = prepareNewToken(Session.SERVER_SESSION, 
						storeId, vendorId, tokenSerialNumber, policy, inputSeeds, params);
				token.setVendorAndSerialNum(vendorId, tokenSerialNumber);
				token.setBatch(batch);
			} else {
				// An existing token is switched to edit mode before its security data is generated
				// again; its stored batch is left as it is.
				token.edit();
			}
			try {
				seedGenerator.generateSecurityData(batch, policy, token, inputSeeds, params);
				if (seedGenerator instanceof ITokenVendorHandler.ModifiableProperties) {
					ITokenVendorHandler.ModifiableProperties modifiable = (ITokenVendorHandler.ModifiableProperties) seedGenerator;
					modifiable.setTokenProperties(token, params, params);
				}
				
			} catch (TokenException e) {
				throw translateAutheError(e);
			}
			sh.saveToken(Session.SERVER_SESSION, token, false);
			saveInternalData(session, token);
			
			// token group assignment
			if (groupsToAssign != null || groupsToUnassign != null)
			assignTokenGroup(session, token.getUUID(), groupsToAssign, groupsToUnassign, params);
			
			return token.toTokenTO();
		}

		throw new AuthenticationException.NotImplemented("Token vendor does not support seed generation");
    }
    
    /**
     * Generates seed material around a prepared token that this method does not save itself. The
     * result is the secret.0 entry if the generator left one in params, and otherwise the string
     * form of the token's internal data.
     */
    public String generateTokenSeed(ISession session, String storeId, String vendorId,
									String tokenSerialNumber, ITokenBatch batch, ITokenPolicy policy,
									String inputSeeds[], Map params)
			throws UpdateException {
				
    	ITokenVendorHandler handler = TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendorId);
		ITokenVendorHandler.SeedGenerator seedGenerator = null;
		if (handler instanceof ITokenVendorHandler.SeedGenerator) {
			seedGenerator = (ITokenVendorHandler.SeedGenerator) handler;
            Token token = prepareNewToken(Session.SERVER_SESSION, 
					storeId, vendorId, tokenSerialNumber, policy, inputSeeds, params);
			token.setVendorAndSerialNum(vendorId, tokenSerialNumber);
			token.setBatch(batch);

			try {
				seedGenerator.generateSecurityData(batch, policy, token, inputSeeds, params);
			} catch (TokenException e) {
				throw translateAutheError(e);
			}

			if (params != null && params.containsKey("secret.0")) {
				return (String) params.get("secret.0");
			}
			
			return token.getInternalData().toString();
		}
		throw new AuthenticationException.NotImplemented("Token vendor does not support seed generation");
	}
	
	@Override
	public ResultTO changeTokenStatusBySerialNum(ISession session, String storeId,
									String vendor, String serialNum, String status, 
									Map<String, String> params)
			throws UpdateException, AuthenticationException {
		// Loaded without properties, because only the status and UUID are read. An unknown status
		// name makes valueOf throw before any command runs, and an unchanged status returns an
		// empty ResultTO with no command and no event.
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, false, params);
		// only change the status if it differs from the current one
		if (!token.getStatus().equals(EnumConstant.ObjectStatus.valueOf(status))) {
			return changeTokenStatus(session, token.getUUID(), status, params);
		} 
		return new ResultTO();
	}
	
	@Override
	public ResultTO changeTokenStatus(ISession session, String tokenUUID,
									String status, Map<String, String> params)
			throws UpdateException, AuthenticationException {
		
		// Each param is copied onto the command. StartTime and EndTime are then set explicitly,
		// and become null parameters when they are absent.
		CmdChgTokenStatus cmd = new CmdChgTokenStatus();
		cmd.setTokenUUID(tokenUUID);
		cmd.setStatus(status);
		cmd.setParameter("params", params);
		if (params!=null) {
			for(String k: params.keySet()) {
				cmd.setParameter(k, params.get(k));
			}
			cmd.setParameter("StartTime", params.get("StartTime"));
			cmd.setParameter("EndTime", params.get("EndTime"));
		}
		Result r = gr.saveAndGetResult(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.Token, cmd);
		return r.toResultTO();
	}


	/**
	 * A missing token is reported as a failed Assign event whose target is the holder and whose
	 * response carries the serial number; the ObjectNotFound is then rethrown. A found token is
	 * assigned by UUID.
	 */
	public ResultTO assignTokenBySerialNum(ISession session,
			String storeId, String tokenVendor, String tokenSerialNum,
			String holderUUID, Map<String, String> params) throws UpdateException, AuthenticationException {
		Token token = null;
		
		try {
			token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, tokenVendor, tokenSerialNum, false, params);
		} catch ( QueryException.ObjectNotFound onf ) {
			IResponse res = new Challenge();
			res.setAttribute("tokenSerNum", tokenSerialNum); 
			IHasUUID target = gr.findObjectByUUID(
					J2seServerContext.getInstance().getServerSession(), 
					holderUUID, false, params);
			TokenEvent.reportEvent(null, 
					TypeUtil.<ISession>listSingleValue(session), 
					EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Assign, EventResult.FAILED, 
					target, res, null, null, null, onf, null, null, params);
			throw onf;
		}
		return assignToken(session, storeId, token.getUUID(), holderUUID, params);
	}
	

	@Override
	public ResultTO assignToken(ISession session, String storeId,
				String tokenUUID, String holderUUID, Map<String, String> params)
			throws UpdateException, AuthenticationException, DataValidationException {
		// Single-token form of the array overload, with nothing to unassign.
		return assignToken(session, storeId, new String[] {tokenUUID}, new String[0], 
				holderUUID, params);
	}
	
	
	
	/**
	 * Mirror of assignTokenBySerialNum that reports a failed Unassign event when the serial number
	 * is unknown.
	 */
	@Override
	public ResultTO unassignTokenBySerialNum(ISession session, 
			String storeId, String tokenVendor, String tokenSerialNum,
			String holderUUID, Map<String, String> params) 
			throws UpdateException, AuthenticationException {
		Token token = null;
		try {
			token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
								tokenVendor, tokenSerialNum, false, params);
		} catch ( QueryException.ObjectNotFound onf ) {
			IResponse res = new Challenge();
			res.setAttribute("tokenSerNum", tokenSerialNum);
			IHasUUID target = gr.findObjectByUUID(
					J2seServerContext.getInstance().getServerSession(),
					holderUUID, false, params);
			TokenEvent.reportEvent(null, 
					TypeUtil.<ISession>listSingleValue(session), 
					EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Unassign, EventResult.FAILED, 
					target, res, null, null, null, onf, null, null, params);
			throw onf;			
		}
		return unassignToken(session, storeId, token.getUUID(), holderUUID, params);
	}


	public ResultTO unassignToken(ISession session, 
			String storeId, String tokenUUID, String holderUUID,
			Map<String, String> params)
			throws UpdateException, AuthenticationException, DataValidationException {
		// Unassignment is an assignment command with an empty assign list and this token in the
		// unassign list.
		return assignToken(session, storeId, new String[0], new String[] {tokenUUID}, 
				holderUUID, params);
	}

	
	

	/**
	 * Reads a param as epoch milliseconds. A missing value comes back from MapUtil as -1, and any
	 * value below 0 returns defvalue. For example, "1000" gives a Date one second after the epoch.
	 */
	static Date getDateParam(String name, Map<String,String> params, Date defvalue) {
		long l = MapUtil.getPropertyAsLong(params, name, -1);
		if(l>-1) {
			return new Date(l);
		}
		return defvalue;
	}
	
	/**
	 * Fetches a token for editing from the given store handler, checking the optional per-call
	 * cache first. A fetched token is put into the cache, so a second call with the same map and
	 * UUID returns the same instance. A store miss throws ObjectNotFound.
	 */
	static Token editToken(ISession session, ITokenStoreHandler h, 
				String uuid, boolean withSecurityData, Map<String, Token> cache) {
		Token t=null;
		if (cache!=null) {
			t = cache.get(uuid);
		}
		if (t==null) {
			t = h.findTokenByUUID(session, uuid, withSecurityData);
			if (t==null) {
				throw new QueryException.ObjectNotFound();
			}
			if (cache!=null) {
				cache.put(uuid, t);
			}
		}
		return t;
	}
	
	/**
	 * Translates vendor and serial pairs into UUIDs, then delegates to the UUID overload. Index i
	 * is 0 for assignments and 1 for unassignments, and each pair is {vendor, serial}. For
	 * example, assign {{V, 123}} with unassign null gives assignUuids of length 1 and
	 * unassignUuids of length 0. The first unknown serial reports a failed event and aborts the
	 * whole request before any command runs.
	 */
	@Override
	public ResultTO assignTokenBySerialNum(
			ISession session, String storeId,
			String[][] tokensVendorSerialNumToAssign,
			String[][] tokensVendorSerialNumToUnassign, 
			String holderUUID,
			Map<String, String> params) 
		throws UpdateException, AuthenticationException, DataValidationException {
		String assignUuids[] = new String[0];
		String unassignUuids[] = new String[0];
		if (tokensVendorSerialNumToAssign != null)
			assignUuids = new String[tokensVendorSerialNumToAssign.length];
		if (tokensVendorSerialNumToUnassign != null)
			unassignUuids = new String[tokensVendorSerialNumToUnassign.length];
		// uuids[0] and uuids[1] are the very arrays assignUuids and unassignUuids, so filling
		// uuids[i][j] fills the arrays passed on at the end.
		String uuids[][] = new String[][] { assignUuids, unassignUuids };
		String vsns[][][] = new String[][][] { tokensVendorSerialNumToAssign, 
				tokensVendorSerialNumToUnassign};
		for(int i=0 ; i< uuids.length; i++) {
			logger.trace("assignTokBySerNum uuids["+i+"]"+" = "+uuids[i].length);
			for(int j=0 ; j< uuids[i].length; j++) {
				logger.trace("assignTokBySerNum vsns["+i+','+j+"] = "+vsns[i][j].length);
				Token token = null;
				try {
					token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
							vsns[i][j][0/*access vendor id*/], vsns[i][j][1/*access serial number*/],
							false, params);
					uuids[i][j] = token.getUUID();					
				} catch(QueryException.ObjectNotFound obj) {			
					IResponse res = new Challenge();
					res.setAttribute("tokenSerNum", vsns[i][j][1]); 
					IHasUUID target = gr.findObjectByUUID(
							J2seServerContext.getInstance().getServerSession(), 
							holderUUID, false, params);
					TokenEvent.reportEvent(null, 
							TypeUtil.<ISession>listSingleValue(session), 
							EnumConstant.EventCategoryTO.Token, (i==0?EnumConstant.EventTypeTO.Assign : EnumConstant.EventTypeTO.Unassign),
							EventResult.FAILED, target, res, null, null, null, obj, null, null, params);
					throw obj;				
				}
	
			}
		}		
		return assignToken(session, storeId, assignUuids, unassignUuids, 
				holderUUID, params);
	}
	
	
	
	
	
	/**
	 * All assignment changes run as one CmdAssignToken under the AssignToken action. Optional
	 * params add a group move and a status change, applied after assignment and after
	 * unassignment. Whenever params is non-null, both group-move setters are called, with nulls
	 * where keys are missing.
	 */
	@Override
	public ResultTO assignToken(
			ISession session, String storeId,
			String[] tokensToAssign, String[] tokensToUnassign, String holderUUID,
			Map<String, String> params) 
		throws UpdateException, AuthenticationException, DataValidationException {

		CmdAssignToken cmd = new CmdAssignToken();
		cmd.setHolderUUID(holderUUID);
		cmd.setStoreId(storeId);
		cmd.setTokensToAssign(tokensToAssign);
		cmd.setTokensToUnassign(tokensToUnassign);
		cmd.setParameter("params", params);
		// support moving tokens to a specific token group after assignment/unassignment
		if (params!=null) {
			String fromStoreId, fromId, toStoreId, toId;
			fromStoreId = params.get("moveGroupStoreIdFromAfterAssignment");
			fromId = params.get("moveGroupIdFromAfterAssignment");
			toStoreId = params.get("moveGroupStoreIdToAfterAssignment");
			toId = params.get("moveGroupIdToAfterAssignment");
			cmd.setTokenGroupMovementAfterAssignment(fromStoreId, fromId, toStoreId, toId);
			
			if (params.get("tokenStatusAfterUnassignment")!=null) {
				cmd.setTokenStatusAfterUnassignment(params.get("tokenStatusAfterUnassignment"));
			}
			
			if(params.get("tokenStatusAfterAssignment")!=null) {
				cmd.setTokenStatusAfterAssignment(params.get("tokenStatusAfterAssignment"));				
			}
			
			fromStoreId = params.get("moveGroupStoreIdFromAfterUnassignment");
			fromId = params.get("moveGroupIdFromAfterUnassignment");
			toStoreId = params.get("moveGroupStoreIdToAfterUnassignment");
			toId = params.get("moveGroupIdToAfterUnassignment");
			cmd.setTokenGroupMovementAfterUnassignment(fromStoreId, fromId, toStoreId, toId);
		}
		
		Result r = 
			gr.saveAndGetResult(session, AdminOperationTO.ActionTO.AssignToken, EnumConstant.ObjectClass.Token, cmd);
		
		return r.toResultTO();
	}

	/**
	 * Runs a prepared assignment instruction through the same AssignToken command path as
	 * assignToken.
	 */
	public ResultTO execute(ISession session, TokenAssignmentInstruction tai,
			Map<String, String> params) throws UpdateException,AuthenticationException {
		Result r=gr.saveAndGetResult(session, AdminOperationTO.ActionTO.AssignToken, EnumConstant.ObjectClass.Token, tai.prepareCmd(params));
		return r.toResultTO();
	}

	@Override
	public WorkflowRequestTO assignTokenGroup(ISession session, 
			String tokenUUID, List<String> groupsToAssign, List<String> groupsToUnassign, Map<String, String> params)
			throws AuthenticationException {
		// Wraps the single token in a list for the repository's group assignment, which returns
		// the workflow request.
		ArrayList<String> tokens=new ArrayList<String>();
		tokens.add(tokenUUID);
		return new TokenRepository().assignTokenGroup(session, tokens, groupsToAssign, groupsToUnassign, params);
	}

	@Override
	public WorkflowRequestTO assignTokenBatch(ISession session,
			String tokenBatchUUID, String[] tokenUUIDs, Map<String, String> params)
			throws AuthenticationException {
				

		// Sets the batch on each listed token and saves it, then reports one AssignBatch event
		// naming the first and last tokens by serial number. An empty or missing batch UUID sets
		// the batch to null. Tokens are ordered by serial number as strings, so "10" sorts before
		// "9". A repeated UUID is loaded once through toks but saved each time it appears.
		TokenBatch b = null;
		if (tokenBatchUUID!=null && tokenBatchUUID.length()>0) {
			b=((TokenBatch)QueryUtil.getCompleteObject(tokenBatchUUID));
		}
		Map<String, Token> toks = new HashMap<String, Token>();
		// tokens sorted by serial number, to report the first and last one
		TreeMap<String,Token> sortedToks = new TreeMap<String,Token>();
		if (tokenUUIDs!=null) {
			for (String uuid: tokenUUIDs) {
				TokenRepository tokenRepository = new TokenRepository();
				Token tok = toks.get(uuid);
				if (tok==null) {
					tok = tokenRepository.findTokenByUUID(session, uuid, false, params);
					toks.put(uuid, tok);
					sortedToks.put(tok.getSerialNum(), tok);
				}
				tok.setBatch(b);
				tokenRepository.saveToken(session, tok, false);
			}
		}
	
		IResponse res = new Challenge();
		Token firstToken = sortedToks.get(sortedToks.firstKey());
		Token lastToken = sortedToks.get(sortedToks.lastKey());	
		TokenBatchEvent tbe = new TokenBatchEvent(firstToken, lastToken, sortedToks.size());
		tbe.setParams(params);
		tbe.setBaseEventInfo(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.AssignBatch, null, session.getUser(), EventResult.SUCCESSFUL);
		tbe.toEventResponseData(res);
		J2seServerContext.getInstance().getEventService().
				reportEvent(tbe.toEvent(res));
		
		return new WorkflowRequestTO();
	}


	@Override
	public String generateActivationPassword(ISession session, String tokenVendor, String tokenSerialNum, Map<String, String> params) {
		// Returns the sharedSecret entry of the generated map, or null when the map is null, empty
		// or lacks that entry.
		Map<String, Object> map = VascoToken.generateDPMSharedSecret(session, tokenVendor, tokenSerialNum, null, null, params);
		String sharedSecret = null;
		if (map != null && map.size() > 0) {
			sharedSecret = (map.get("sharedSecret") != null) ? (String) map.get("sharedSecret") : null;
		}
		return sharedSecret;	
	}
	
	@Override
	public boolean generateActivationPasswordEx(ISession session, String tokenVendor, 
			String tokenSerialNum, String midletLink, String eventNotificationPolicyId, Map<String,String> params) {
		// Requires the link and the notification policy id, and reports only whether a shared
		// secret was produced.
		Preconditions.ensureParametersNotNull(midletLink, eventNotificationPolicyId);
		Map<String, Object> map = VascoToken.generateDPMSharedSecret(session, tokenVendor, tokenSerialNum, midletLink, eventNotificationPolicyId, params);
		String sharedSecret = null;
		if (map != null && map.size() > 0 ) {
			sharedSecret = (map.get("sharedSecret") != null) ? (String) map.get("sharedSecret") : null;
		} 
		if (sharedSecret != null ) {
			return true;
		} 
		return false;
	}
	
	@Override
	public Map<String, Object> generateActivationPasswordEx2(ISession session, String tokenVendor, 
			String tokenSerialNum, String midletLink, String eventNotificationPolicyId, Map<String,String> params) {
		// Returns the generator's map with sharedSecret removed and isGenerated added, so the
		// secret itself is not passed back to the caller.
		Preconditions.ensureParametersNotNull(midletLink, eventNotificationPolicyId);
		Map<String, Object> map = VascoToken.generateDPMSharedSecret(session, tokenVendor, tokenSerialNum, midletLink, eventNotificationPolicyId, params);
		String sharedSecret = null;
		if (map != null && map.size() > 0 ) {
			sharedSecret = (map.get("sharedSecret") != null) ? (String) map.get("sharedSecret") : null;
			map.remove("sharedSecret");
		}
		if (sharedSecret != null ) {
			map.put("isGenerated", Boolean.TRUE);
		} else {
			map.put("isGenerated", Boolean.FALSE);
		}
		return map;
	}
	
	
	@Override
	public ChallengeTO generateActivationData(ISession session, String tokenSerialNum, boolean isOnlineMode, Map<String,String> params) throws Exception,QueryException, UpdateException, TokenException {
		// Check the tokenSerialNum input
		Preconditions.ensureParametersNotNull(session, tokenSerialNum);
		
		// Builds activation data for an assigned token identified by serial number, under the
		// vendor id hard-coded in the list below. It finds the holder through the first assignment
		// and loads the batch and its policy, then checks the age of the activation password. It
		// decides whether an ERC is needed, generates the code, encrypts it in the advanced flow,
		// and fills the reply. Failures are logged and reported, and the reply as built so far is
		// still returned.
		List<String> holderList = new ArrayList<String>();
		List<String[]> tokenSerialNumList = new ArrayList<String[]>();
		//TODO hard-coded "VASCO" string. Need to find better way.
		tokenSerialNumList.add(new String[] {"VASCO", tokenSerialNum});
		String storeId = null;
		List<TokenAssignment> tokenAssignment = null;
		IEvent event = null;
		Challenge challenge =  null;
		Challenge returnChallenge = new Challenge();
		IUser user = null;
		String userSegmentUUId = null;
		Token token = null;
		
		try {
			List<String> uuids = new ArrayList<String>();
			for (String[] vendorSerNum : tokenSerialNumList) {
				Token t = getTokenBySerialNum(J2seServerContext.getInstance().getServerSession(),
						storeId, vendorSerNum[0], vendorSerNum[1], false, params);
				if (t != null)
					uuids.add(t.getUUID());
				else
					throw new QueryException.ObjectNotFound("Token with serial number" + tokenSerialNum + " not found");
			}
			
			// holderList is passed empty, and the lookup uses the token UUIDs gathered above.
			tokenAssignment = new TokenRepository().findTokenAssignmentsByHolderOrTokenUUIDs( 
					J2seServerContext.getInstance().getServerSession(), storeId, holderList,
					uuids, params);
			
			if (tokenAssignment == null || tokenAssignment.size() == 0) {
				throw new QueryException.ObjectNotFound("tokenAssignment is null, token serial number=" + tokenSerialNum
						+ " is not assigned.");
			}
			// Only the first assignment, and so only its holder, is used.
			TokenAssignment ta = tokenAssignment.get(0);
			user = ta.getHolder();
			
			if (user == null)
				throw new QueryException.ObjectNotFound("token assignee for token serial number=" + tokenSerialNum
						+ " is null.");
			// The holder from the assignment may be incomplete, so the complete user is fetched
			// before its parent segment and user store are read.
			if (!user.isComplete()) {
				user = J2seServerContext.getInstance().getQueryService().getCompleteUser(
						J2seServerContext.getInstance().getServerSession(), user, null, null);
			}
			// parent object class is segment, store segment id in the to object.
			if (user.getParentObjectClass() != null && user.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment)) {
				userSegmentUUId = user.getParentUUID();
			}
			
			token = ta.getToken();
			//Fetching the token batch of this token to get static vector
			ITokenBatch tokenBatch = new TokenRepository().findCompleteTokenBatchById(
					J2seServerContext.getInstance().getServerSession(), token.getBatch().getId(),
					params);
			// if clientPublicKey is not available then normal flow will begin and
			// clientPublicKey will be initialized with null value
			// if clientPublicKey is available then advance flow will begin and its
			// value will not be null.
			String clientPublicKey = params.get("publicKey");
			String initialVector = params.get("initialVector");
			// A publicKey param switches to the advanced flow, where the stored activation
			// password becomes the encryption secret instead of the shared secret handed to the
			// generator.
			boolean isAdvanced = (clientPublicKey != null) ? true : false;
			String sharedSecret = null;
			String encryptionSharedSecret = null;
			String ALEA = null;
			JSONObject sharedSecretCumCreationTimeJSON = token.getActivationPassword();
			ITokenPolicy tokenPolicy = null;
			tokenPolicy = tokenBatch.getPolicy();
			if (!tokenPolicy.isComplete()) {
				tokenPolicy = (ITokenPolicy) PolicyRepository.getInstance()
						.getCachedPolicyByUUID(tokenPolicy.getUUID());
			}
			final int activationPasswordValidityTimeSecond = tokenPolicy
					.getAttributeIntegerValueWithDefault("activationPasswordValidityTimeSecond");
			if (sharedSecretCumCreationTimeJSON != null ) {
				long activationPasswordCreationTime = JSONUtil.optDate(((JSONObject)sharedSecretCumCreationTimeJSON), "creationTime").getTime();
				Date currentDate = new Date();
				// The stored activation password expires validity seconds after its creationTime.
				// For example, with 600 seconds a password created at 10:00:00 is rejected once
				// the current time passes 10:10:00. With no stored password, neither secret is
				// set.
				Date validDate = new Date(activationPasswordCreationTime+activationPasswordValidityTimeSecond*1000);
				SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if(currentDate.after(validDate)) {
					throw new TokenException.ActivationPasswordExpired("Activation Password for token serial number- "+ tokenSerialNum
							+" expired. Its validity date was until " + calendarFormat.format(validDate));
				}
				if (isAdvanced) {
					encryptionSharedSecret = ((String)sharedSecretCumCreationTimeJSON.getString("activationPassword"));
				} else {
					sharedSecret = ((String)sharedSecretCumCreationTimeJSON.getString("activationPassword"));
				}
			}
			
			ALEA = (params.get("ALEA") != null) ? params.get("ALEA") : null;
			token.edit();
			String staticVector = (tokenBatch != null) ? tokenBatch.getStaticVector() : null;
			
			// The exception message states that the server activation code needs the batch's
			// static vector, so an empty vector fails early.
			if (staticVector == null || staticVector.length() == 0) {
				throw new QueryException.ObjectNotFound("Failed to generate Server Activation Code because Static Vector of the token batch is empty!");
			}
			Map<String,String> acParams = new HashMap<String,String>();
			// getTokenProperties also authorizes the caller against this token, unconditionally.
			List<Map<String, String>> tokenProperties = getTokenProperties(session, token, acParams);
			boolean ercRequired = false;
			// ercRequired becomes true as soon as any property map's useCount differs from 000000,
			// including when the key is missing, and a null map ends the scan. For example,
			// useCount 000003 sets it, while all maps at 000000 leave it false.
			for (Map<String, String> l : tokenProperties) {
				if (l == null) {
				    break;
				}
				String useCount = l.get("useCount");
				ercRequired |= !"000000".equals(useCount);
				if (ercRequired) {
				    break;
				}
			}
			logger.debug("ercRequired " + ercRequired);
			acParams.put("ALEA", ALEA);
			acParams.put("staticVector", staticVector);
			// The generator gets sharedSecret, which is null in the advanced flow, along with the
			// static vector and the ERC and online flags.
			challenge = (Challenge) generateActivationCodeXErc(session, token.getUUID(), sharedSecret, staticVector, ercRequired, isOnlineMode, params);
			String retCode = (challenge.getAttribute("retCode")!= null) ? challenge.getAttribute("retCode") : null;
			// Encryption happens only when retCode is 0 in the advanced flow. The encrypted
			// challenge replaces the generated one, and its server key, vector and encrypted
			// nonces are copied to the reply.
			if("0".equals(retCode) && isAdvanced){
				challenge = VascoToken.encryptActivationData(encryptionSharedSecret, challenge, clientPublicKey, initialVector);
				returnChallenge.setAttribute("serverPublicKey", challenge.getAttribute("serverPublicKey"));
				returnChallenge.setAttribute("initialVector", challenge.getAttribute("initialVector"));
				returnChallenge.setAttribute("nonces", challenge.getAttribute("serverNoncesEncypted"));
			}
			String sFAD = (challenge.getAttribute("activationCode") != null) ? challenge.getAttribute("activationCode") : null;
			String erc = (challenge.getAttribute("erc") != null) ? challenge.getAttribute("erc") : null;
			String sns = (challenge.getAttribute("sns") != null) ? challenge.getAttribute("sns") : null;
			returnChallenge.setMessage(challenge.getMessage());
			returnChallenge.setCode(challenge.getCode());
			returnChallenge.setAttribute("retCode", retCode);

			// The reply counts as encrypted when any of sharedSecret, encryptionSharedSecret or
			// ALEA is non-empty. Encrypted replies carry xfad and xerc, plain ones carry
			// activationCode, erc and sns, and the erc fields appear only when ercRequired is
			// true.
			boolean isEncrypted = (sharedSecret!= null && StringHelper.isNotEmpty(sharedSecret)) ||
			(encryptionSharedSecret!= null && StringHelper.isNotEmpty(encryptionSharedSecret)) ||
			(ALEA!= null && StringHelper.isNotEmpty(ALEA));
			
			if(isEncrypted){
				//send encrypted ActivationCode and erc
				returnChallenge.setAttribute("xfad", sFAD);
				if(ercRequired){
					returnChallenge.setAttribute("xerc", erc);
				}
			} else {
				//send normal activationCode, sns and erc
				String activationCode = sFAD;
				returnChallenge.setAttribute("activationCode", activationCode);
				if(ercRequired){
					returnChallenge.setAttribute("erc", erc);
				}
				returnChallenge.setAttribute("sns", sns);
			}
			
			// When the token policy enables serverActivationChallengeResponse, a challenge is also
			// generated. That call reports its own GenerateChallenge event.
			if (tokenPolicy.getAttributeBooleanValueWithDefault("serverActivationChallengeResponse")) {
				IResponse crTO = generateChallenge(session, token.getUUID(), params);
				String challengeValue = (crTO.getAttribute("challenge")!= null) ? crTO.getAttribute("challenge") : null;
				if(challengeValue != null){
					returnChallenge.setAttribute("challenge", challengeValue);
				}
			}
			long timeInMilliseconds = System.currentTimeMillis();
			// Server time in whole seconds since the epoch; for example, 1700000000123 ms gives
			// 1700000000.
			long timeInSeconds = (timeInMilliseconds / 1000);
			returnChallenge.setAttribute("serverTime", Long.toString(timeInSeconds));
			
			// A reply with no activation code in either form is reported as a FAILED event, but
			// the reply is still returned to the caller.
			if (returnChallenge.getAttribute("activationCode") == null && returnChallenge.getAttribute("xfad") == null) {
				event = new Event(null, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateActivationData, 
						"activation code not found", user, session.getUser(),
						TypeUtil.<ISession> listSingleValue(session));
				event.setResult(EventResult.FAILED);
				event.setField("tokenSerNum", tokenSerialNum);
				event.setField("realActorId", user.getId());
				event.setField("realActorUserStore", user.getUserStore().getId());
				event.setField("tokenModel", token.getModel());
				event.setField("vendorId", token.getVendor());
				if (userSegmentUUId != null)
					event.setField("realActorSegmentUUID", userSegmentUUId);
				J2seServerContext.getInstance().getEventService().reportEvent(event);
			} else {
				event = new Event(null, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateActivationData, null,
						user, session.getUser(),
						TypeUtil.<ISession> listSingleValue(session));
				event.setResult(EventResult.SUCCESSFUL);
				event.setField("tokenSerNum", tokenSerialNum);
				event.setField("realActorId", user.getId());
				event.setField("realActorUserStore", user.getUserStore().getId());
				// Only offline mode puts the activation code, the optional link and the erc into
				// the event.
				if(! isOnlineMode) {
					event.setField("activationCode", sFAD);
					String appLink = (params.get("link") != null) ? params.get("link") : null;
					//Application download link with activation code callable from cell phones missing activation code as parameter
					if(appLink != null){
						event.setField("link",appLink);
					}
					if(ercRequired){
						event.setField("erc", erc);
					}
				}
				event.setField("tokenModel", token.getModel());
				event.setField("vendorId", token.getVendor());
				if (userSegmentUUId != null)
					event.setField("realActorSegmentUUID", userSegmentUUId);
				J2seServerContext.getInstance().getEventService().reportEvent(event);

			}
			logger.info("Activation Data generated successfully for token serial num -"+tokenSerialNum+" with token vendor="+token.getVendor());
		} catch (Exception e) {
			logger.error(
					"error generating DPM activation data for token serial number-" + tokenSerialNum + ", user Id -" + user.getId() + ": "
							+ e.getMessage(), e);
			
			// Any exception is reported as a FAILED event with its message, and the method then
			// returns the partly built reply instead of throwing.
			event =	new Event(null, EnumConstant.EventCategoryTO.Token, 
					EnumConstant.EventType.Token.GenerateActivationData, e.getMessage(), user, session.getUser(),
					TypeUtil.<ISession> listSingleValue(session));
			event.setResult(EventResult.FAILED);
			event.setMessage(e.getMessage());
			event.setField("realActorId", user.getId());
			event.setField("realActorUserStore", user.getUserStore().getId());
			event.setField("tokenModel", token.getModel());
			event.setField("vendorId", token.getVendor());
			if (userSegmentUUId != null)
				event.setField("realActorSegmentUUID", userSegmentUUId);
			J2seServerContext.getInstance().getEventService().reportEvent(event);
		}

		Challenge c = returnChallenge;
		return c.toChallengeTO();
	}
	
	/**
	 * Maps each of seven format names to the PasswordFormat constant of the same name; the static
	 * block fills it once when the class loads.
	 */
	static HashMap<String, PasswordFormat> formatMap = new HashMap<String, PasswordFormat>(8);

	static {
		formatMap.put("Numeric", PasswordFormat.Numeric);
		formatMap.put("LowercaseAlphabetic", PasswordFormat.LowercaseAlphabetic);
		formatMap.put("UppercaseAlphabetic", PasswordFormat.UppercaseAlphabetic);
		formatMap.put("MixedcaseAlphabetic", PasswordFormat.MixedcaseAlphabetic);
		formatMap.put("UppercaseAlphanumeric", PasswordFormat.UppercaseAlphanumeric);
		formatMap.put("MixedcaseAlphanumeric", PasswordFormat.MixedcaseAlphanumeric);
		formatMap.put("LowercaseAlphanumeric", PasswordFormat.LowercaseAlphanumeric);
	}

	@Override
	public TokenInfoBean assignTokenByTokenGroupId(ISession session, String tokenStoreId,
			String tokenSerialNum, String tokenVendorId, String tokenGroupId,
			String userUUID, Map<String, String> params)
			throws UpdateException, AuthenticationException, QueryException {

		// Assigns a token to a user, choosing it from a token group. With a serial number the
		// token is resolved first; without one tokenUUID stays empty and group and vendor search
		// keys go into params. The first UUID in the command's assignedTokenUUIDs then fills the
		// TokenInfoBean. An unknown serial or group, an empty vendor, a null user or an empty
		// assignment each report a failed Assign event and throw.
		String tokenUUID = "";
		TokenInfoBean tokenInfoBean = null;

		if (tokenSerialNum != null && tokenSerialNum.length() > 0) {
			try {
				// Searches with a null store and fresh empty params, independent of the caller's
				// map.
				Token token = getTokenBySerialNum(
						J2seServerContext.getInstance().getServerSession(), null,
						tokenVendorId, tokenSerialNum, false, new HashMap<String, String>());
				if (token != null)
					tokenUUID = token.getUUID();
			} catch (QueryException.ObjectNotFound onf) {
				IResponse res = new Challenge();
				res.setAttribute("tokenSerNum", tokenSerialNum);
				res.setAttribute("vendorId", tokenVendorId);
				res.setAttribute("tokenGroup", tokenGroupId);
				IHasUUID target = gr.findObjectByUUID(J2seServerContext.getInstance().getServerSession(),
						userUUID, false, params);
				TokenEvent.reportEvent(null, TypeUtil.<ISession> listSingleValue(session),
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Assign, EventResult.FAILED, target, res, null, null,
						null, onf, null, null, params);
				throw onf;
			}
		}

		TokenGroup tokenGroup = new TokenRepository().findTokenGroupById(
				J2seServerContext.getInstance().getServerSession(), tokenGroupId, false, params);
		if (tokenGroup == null) {
			QueryException.ObjectNotFound onf = new QueryException.ObjectNotFound("Token group "+ tokenGroupId +" not found");
			IResponse res = new Challenge();
			res.setAttribute("tokenSerNum", tokenSerialNum);
			res.setAttribute("vendorId", tokenVendorId);
			res.setAttribute("tokenGroup", tokenGroupId);
			IHasUUID target = gr.findObjectByUUID(J2seServerContext.getInstance().getServerSession(),
					userUUID, false, params);
			TokenEvent.reportEvent(null, TypeUtil.<ISession> listSingleValue(session),
					EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Assign, EventResult.FAILED, target, res, null, null, null,
					onf, null, null, params);
			throw onf;
		}
		
		if (tokenVendorId == null || tokenVendorId.length() == 0) {
			QueryException.ObjectNotFound onf = new QueryException.ObjectNotFound("Token vendor " + tokenVendorId +" not found");
			IResponse res = new Challenge();
			res.setAttribute("tokenSerNum", tokenSerialNum);
			res.setAttribute("tokenGroup", tokenGroupId);
			IHasUUID target = gr.findObjectByUUID(J2seServerContext.getInstance().getServerSession(),
					userUUID, false, params);
			TokenEvent.reportEvent(null, TypeUtil.<ISession> listSingleValue(session),
					EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Assign, EventResult.FAILED, target, res, null, null, null,
					onf, null, null, params);
			throw onf;
		} else {
			if (userUUID == null) {
				DataValidationException.TokenHolderNotFound onf = new DataValidationException.TokenHolderNotFound("User not found");
				IResponse res = new Challenge();
				res.setAttribute("tokenSerNum", tokenSerialNum);
				res.setAttribute("tokenGroup", tokenGroupId);
				res.setAttribute("vendorId", tokenVendorId);

				IHasUUID target = gr.findObjectByUUID(J2seServerContext.getInstance().getServerSession(),
						userUUID, false, params);
				TokenEvent.reportEvent(null, TypeUtil.<ISession> listSingleValue(session),
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Assign, EventResult.FAILED, target, res, null, null,
						null, onf, null, null, params);
				throw onf;
			}
			logger.trace("assign token by token group id =" + tokenGroup.getId());
			// These puts modify the caller's map, so params must be a mutable, non-null map here.
			params.put(TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS.name(), tokenGroup.getUUID());
			params.put(TokenConsts.TokenSearchKeys.VENDOR_EQUALS.name(), tokenVendorId);
			ResultTO r = assignToken(session, tokenStoreId, tokenUUID, userUUID, params);
			ChallengeTO c = null;
			tokenInfoBean = new TokenInfoBean();
			if (r != null) {
				c = r.getValue();
				String strArry[] = null;
				if (c != null) {
					// Only the first UUID in assignedTokenUUIDs is used to fill the returned bean.
					strArry = c.getStringArrayAttribute("assignedTokenUUIDs");
					String uuid = strArry[0];
					if (uuid != null && uuid.length() > 0) {
						Token t = new TokenRepository().findTokenByUUID(session, uuid, false,
								new HashMap<String, String>());
						if (t != null) {
							tokenInfoBean.uuid = uuid;
							tokenInfoBean.model = t.getModel();
							tokenInfoBean.vendor = t.getVendor();
							tokenInfoBean.serialNum = t.getSerialNum();
							tokenInfoBean.version = t.getVersion();
						}
					} else {
						// An empty first UUID means the group gave no token for this assignment.
						logger.trace("No token assigned by token group id =" + tokenGroup.getId());
						QueryException.ObjectNotFound onf = new QueryException.ObjectNotFound("No token assigned by token group id =" + tokenGroup.getId());
						IResponse res = new Challenge();
						res.setAttribute("tokenSerNum", tokenSerialNum);
						res.setAttribute("tokenGroup", tokenGroupId);
						res.setAttribute("vendorId", tokenVendorId);
						IHasUUID target = gr.findObjectByUUID(J2seServerContext.getInstance().getServerSession(),
								userUUID, false, params);
						TokenEvent.reportEvent(null, TypeUtil.<ISession> listSingleValue(session),
								EnumConstant.EventCategoryTO.Token, EnumConstant.EventTypeTO.Assign, EventResult.FAILED, target, res, null, null,
								null, onf, null, null, params);
						throw onf;
					}
				}
			}
		}
		return tokenInfoBean;
	}
	
	@Override
	public IResponse verifyEMVCAPMode1(ISession session, String storeId, String vendor, String serialNum, 
			String otp, String challenge, String amount, String currency, Map<String,String> params)
			throws UpdateException, AuthenticationException {

		// Timed serial-number entry point for EMV-CAP mode 1 verification with OTP, challenge,
		// amount and currency.
		StopWatch ww = StopWatch.getInstance(); 
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		ww.lapse("GenTokSvc.verifyEMVCAPMode1.getTokenBySerNum");

		IResponse res = verifyEMVCAPMode1(session, token, otp, challenge, amount, currency, params);
		ww.lapse("GenTokSvc.verifyEMVCAPMode1.verify");

		if (res!=null) ww.setInto(res);
		return res;
	}
	
	/**
	 * Unlike verifyOTP, there is no authorization, no assignment check and no onVerifyFailure
	 * here; a failure is only reported. Timing is enabled by the $dev.StopWatch.enabled key.
	 */
	private IResponse verifyEMVCAPMode1(ISession session,
			Token token, String otp, String challenge, 
			String amount, String currency, 
			Map<String,String> params) throws UpdateException, AuthenticationException {

		Preconditions.ensureParametersNotNull(otp);
		
		StopWatch w = StopWatch.getInstance(); 
		boolean usingStopWatch = params!=null && params.get("$dev.StopWatch.enabled")!=null;

		w.lapse("GenTokSvc.getEMVCAPModeHandler");
		
		IResponse res = null;

		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.verifyEMVCAPMode1, EventResult.SUCCESSFUL, 
						token, res, null, null, null, null, null, params);
		try {
			w.setEnabled(usingStopWatch);
			checkTokenStatus(token);
			w.lapse("GenTokSvc.checkStatus");
			ITokenVendorHandler.EMVCAPModeFeature h = getEMVCAPModeHandler(token);
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			w.lapse("GenTokSvc.edit");
			res = h.verifyEMVCAPMode1(token, otp, challenge, amount, currency, params);
			w.lapse("GenTokSvc.verifyEMVCAPMode1");

			// ev_set fills the response here, and reportSuccess runs ev_set again on the same
			// response.
			TokenEvent.ev_set(res, token, params);
			w.lapse("GenTokSvc.setResp");
			if (params==null || params.get("$dev.reportEvent.skip")==null) {
				reporter.reportSuccess(token, res);
			}
			w.lapse("GenTokSvc.reportEvent");

			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {			
			saveInternalData(Session.SERVER_SESSION, token);

			w.lapse("GenTokSvc.save");

			if (res!=null && w.isEnabled()) {
				long t0 = System.currentTimeMillis();
				w.setInto(res);
				res.setAttribute("StopWatch setInto", (int)(System.currentTimeMillis()-t0));
			}
		}
	}
	
	@Override
	public IResponse verifyEMVCAPMode2(ISession session, String storeId, String vendor, String serialNum, 
			String otp, String[] signedDataFields, boolean withTDS, Map<String,String> params)
			throws UpdateException, AuthenticationException {

		StopWatch ww = StopWatch.getInstance(); 
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		ww.lapse("GenTokSvc.verifyEMVCAPMode2.getTokenBySerNum");

		IResponse res = verifyEMVCAPMode2(session, token, otp, signedDataFields, withTDS, params);			
		ww.lapse("GenTokSvc.verifyEMVCAPMode2.verify");

		if (res!=null) ww.setInto(res);
		return res;

	}

	/**
	 * Same shape as mode 1. The TDS flag passes through to the handler, and when it is set the
	 * signed data fields become mandatory.
	 */
	private IResponse verifyEMVCAPMode2(ISession session,
			Token token, String otp, String[] signedDataFields, 
			boolean withTDS, Map<String,String> params) throws UpdateException, AuthenticationException {

		Preconditions.ensureParametersNotNull(otp);
		if(withTDS) Preconditions.ensureParametersNotNull(signedDataFields);

		StopWatch w = StopWatch.getInstance(); 
		boolean usingStopWatch = params!=null && params.get("$dev.StopWatch.enabled")!=null;
		
		IResponse res = null;

		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.verifyEMVCAPMode2, EventResult.SUCCESSFUL, 
						token, res, null, null, null, null, null, params);
		try {
			w.setEnabled(usingStopWatch);
			checkTokenStatus(token);
			w.lapse("GenTokSvc.checkStatus");
			ITokenVendorHandler.EMVCAPModeFeature h = getEMVCAPModeHandler(token);
			w.lapse("GenTokSvc.getEMVCAPModeHandler");
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			w.lapse("GenTokSvc.edit");
			res = h.verifyEMVCAPMode2(token, otp, signedDataFields, withTDS, params);
			w.lapse("GenTokSvc.verifyEMVCAPMode2");

			w.lapse("GenTokSvc.setResp");
			if (params==null || params.get("$dev.reportEvent.skip")==null) {
				reporter.reportSuccess(token, res);
			}
			w.lapse("GenTokSvc.reportEvent");
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {			
			saveInternalData(Session.SERVER_SESSION, token);
			w.lapse("GenTokSvc.save");

			if (res!=null && w.isEnabled()) {
				long t0 = System.currentTimeMillis();
				w.setInto(res);
				res.setAttribute("StopWatch setInto", (int)(System.currentTimeMillis()-t0));
			}
		}
	}

	/**
	 * Timed serial-number entry point for EMV-CAP mode 3 verification with OTP and challenge.
	 */
	@Override
	public IResponse verifyEMVCAPMode3(ISession session, String storeId, String vendor, String serialNum, 
			String otp, String challenge, Map<String,String> params)
			throws UpdateException, AuthenticationException {
		StopWatch ww = StopWatch.getInstance(); 
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, vendor, serialNum, true, params);
		ww.lapse("GenTokSvc.verifyEMVCAPMode3.getTokenBySerNum");

		IResponse res = verifyEMVCAPMode3(session, token, otp, challenge, params);
		ww.lapse("GenTokSvc.verifyEMVCAPMode3.verify");

		if (res!=null) ww.setInto(res);
		return res;
	
	}

	@Override
	public TokenPinMailerTO getTokenPinMailersByBatchAndMessageTemplate(
			List<ISession> sessions, String storeId, String batchUUId,
			String messageTemplateUUID, Map<String, String> params) throws BaseException {
		// Builds printable PIN mailers for the tokens of one batch. It searches the batch's tokens
		// with the first session and renders each token through the message template into
		// coordinate-based texts keyed by serial number. It then adds the template's font, style,
		// size and driver type and a summary response. Any exception is logged and the method
		// returns null.
		Preconditions.ensureParametersNotNull(sessions, batchUUId, messageTemplateUUID);
		ISession firstSession = sessions.get(0);
		TokenPinMailerTO tokenPinMailerTO = null;

		String batchId = null;
		try {
			Map<TokenConsts.TokenSearchKeys, String> searchCriteria = new HashMap<TokenConsts.TokenSearchKeys, String>();
			searchCriteria.put(TokenConsts.TokenSearchKeys.BATCH_UUID_EQUALS, batchUUId);
			Map<String, String> param = new HashMap<String, String>();
			List<Token> tokens = ts.findTokens(firstSession, storeId, searchCriteria, false, param);
			IMessageTemplate messageTemplate = (IMessageTemplate) gr.findObjectByUUID(J2seServerContext.getInstance()
					.getServerSession(), messageTemplateUUID, true, params);
			if (messageTemplate == null) {
				throw new QueryException.ObjectNotFound("Message template not found");
			}

			SortedMap<String, CoordinateBasedTexts> tokenPinMailerCoordinateBaseTexts = new TreeMap<String, CoordinateBasedTexts>();
			List<TokenTO> tokenTOs = new ArrayList<TokenTO>();
			if (tokens == null || tokens.size() <= 0) {
				throw new QueryException.ObjectNotFound("Tokens not found");
			}
			tokenPinMailerCoordinateBaseTexts = generateTokenPinMailerCoordinateBaseTexts(tokens, messageTemplate);

			for (Token token : tokens) {
				// batchId comes from the first token; the search matched every token on this batch
				// UUID.
				if (batchId == null) {
					batchId = token.getBatch().getId();
				}
				TokenTO to = token.toTokenTO();
				tokenTOs.add(to);
			}
			tokenPinMailerTO = new TokenPinMailerTO();
			tokenPinMailerTO.setFont(messageTemplate.getAttributeStringValueWithDefault("font"));
			tokenPinMailerTO.setStyle(messageTemplate.getAttributeStringValueWithDefault("style"));
			tokenPinMailerTO.setSize(messageTemplate.getAttributeIntegerValueWithDefault("size"));

			tokenPinMailerTO.setPinMailersInCoordinatedText(tokenPinMailerCoordinateBaseTexts);
			tokenPinMailerTO.setTokens(tokenTOs);
			tokenPinMailerTO.setDriverType(messageTemplate
					.getAttributeStringValueWithDefault("driverType"));

			Challenge res = getResponseForTriggerTokenPinMailerPrinting(tokenTOs, messageTemplate.getId(),
					batchId);
			tokenPinMailerTO.setResponse(res.toChallengeTO());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return tokenPinMailerTO;
	}
	
	/**
	 * Summarizes the print job: first and last serial in list order, the count, the first token's
	 * vendor, all serials, the batch id and the template id. For example, serials A1, A2, A3 give
	 * tokenSerNum A1, tokenSerNum2 A3 and tokenCount 3. Batch and template ids are set even for an
	 * empty list.
	 */
	private Challenge getResponseForTriggerTokenPinMailerPrinting(List<TokenTO> tokens,
			String templateId, String batchId) {
		// put the token serial numbers, batch id and template id in the challenge data
		Challenge res = new Challenge();
		if (tokens != null && tokens.size() > 0) {
			TokenTO lastTok = tokens.get(tokens.size() - 1);
			TokenTO firstTok = tokens.get(0);
			res.setAttribute("tokenSerNum", firstTok.getSerialNum());
			res.setAttribute("tokenSerNum2", lastTok.getSerialNum());
			res.setAttribute("tokenCount", tokens.size());
			res.setAttribute("vendorId", firstTok.getVendor());
			String[] tokSerNums = new String[tokens.size()];
			int i = 0;
			for (TokenTO t : tokens) {
				tokSerNums[i++] = t.getSerialNum();
			}
			res.setAttribute("tokenSerNums", tokSerNums);
		}
		res.setAttribute("tokenBatch", batchId);
		res.setAttribute("templateId", templateId);
		return res;
	}

	/**
	 * A fresh MessageContext per token keeps fields from carrying over between mailers, and the
	 * message factory is looked up for each token by template id. The map sorts mailers by serial
	 * number as strings.
	 */
	private SortedMap<String, CoordinateBasedTexts> generateTokenPinMailerCoordinateBaseTexts(
			List<Token> tokens, IMessageTemplate messageTemplate) {
		IEventNotifier ms = J2seServerContext.getInstance().getEventNotifierService();
		MessageContext messageContext = new MessageContext();
		SortedMap<String, CoordinateBasedTexts> tokenPinMailerCoordinateBaseTexts = new TreeMap<String, CoordinateBasedTexts>();
		for (Token token : tokens) {
			messageContext = new MessageContext();
			messageContext = setTokenPinMailerContentFields(messageContext, token);
			if (logger.isDebugEnabled()) {
				logger.debug("Create message for token serial num=" + messageTemplate.getId());
			}
			IMessageFactory mf = ms.getMessageFactory(messageTemplate.getId());
			IMessage msg = mf.createNewMessage(messageContext);
			CoordinateBasedTexts cbt = msg.getCoordinateBasedTexts();
			tokenPinMailerCoordinateBaseTexts.put(token.getSerialNum(), cbt);
		}
		return tokenPinMailerCoordinateBaseTexts;
	}

	/**
	 * Fields offered to the template: batch id, model, vendor, the PIN attribute, serial number,
	 * today's date formatted dd MMM yyyy, a DateTool and the current Date.
	 */
	private MessageContext setTokenPinMailerContentFields(MessageContext messageContext, Token token) {
		SimpleDateFormat calendarFormat = new SimpleDateFormat("dd MMM yyyy");
		String date = calendarFormat.format(new Date());
		messageContext.setField(EnumConstant.TokenPinMailer.tokenBatchId.name(), token.getBatch().getId());
		messageContext.setField(EnumConstant.TokenPinMailer.tokenModel.name(), token.getModel());
		messageContext.setField(EnumConstant.TokenPinMailer.tokenVendor.name(), token.getVendor());
		messageContext.setField(EnumConstant.TokenPinMailer.tokenPIN.name(), 
				token.getAttributeValueWithDefault("PIN"));
		messageContext.setField(EnumConstant.TokenPinMailer.tokenSerialNumber.name(), token.getSerialNum());
		messageContext.setField(EnumConstant.TokenPinMailer.date.name(), date);
		messageContext.setField("dateTool", new DateTool());
		messageContext.setField("currentDate", new Date());
		return messageContext;
	}
	
	/**
	 * Same shape as mode 1, but the challenge is also put into params under challenge. When params
	 * is null a new map is created; otherwise the caller's map is changed.
	 */
	private IResponse verifyEMVCAPMode3(ISession session,
			Token token, String otp, String challenge, Map<String,String> params) throws UpdateException, AuthenticationException {

		Preconditions.ensureParametersNotNull(otp);
		
		StopWatch w = StopWatch.getInstance(); 
		IResponse res = null;

		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.verifyEMVCAPMode3, EventResult.SUCCESSFUL, 
						token, res, null, null, null, null, null, params);
		try {
			boolean usingStopWatch = params!=null && params.get("$dev.StopWatch.enabled")!=null;
			w.setEnabled(usingStopWatch);
			checkTokenStatus(token);
			w.lapse("GenTokSvc.checkStatus");
			ITokenVendorHandler.EMVCAPModeFeature h = getEMVCAPModeHandler(token);
			w.lapse("GenTokSvc.getEMVCAPModeHandler");
			if(params==null) {
				params=new HashMap<String,String>();
			}
			params.put("challenge", challenge);
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
						token.getUUID(), true, null);
			w.lapse("GenTokSvc.edit");
			res = h.verifyEMVCAPMode3(token, otp, challenge, params);
			w.lapse("GenTokSvc.verifyEMVCAPMode3");

			w.lapse("GenTokSvc.setResp");
			if (params==null || params.get("$dev.reportEvent.skip")==null) {
				reporter.reportSuccess(token, res);
			}
			w.lapse("GenTokSvc.reportEvent");

			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {			
			saveInternalData(Session.SERVER_SESSION, token);

			w.lapse("GenTokSvc.save");

			if (res!=null && w.isEnabled()) {
				long t0 = System.currentTimeMillis();
				w.setInto(res);
				res.setAttribute("StopWatch setInto", (int)(System.currentTimeMillis()-t0));
			}
		}
	}
	
	@Override
	public IResponse syncTokenBlobsBySerialNum(ISession session, String storeId,
											String vendor, String serialNum,
												Map<String,String> params)
			throws UpdateException, AuthenticationException {
		Token token = getTokenBySerialNum(Session.SERVER_SESSION, storeId, 
				vendor, serialNum, true, params);
		return syncTokenBlobs(session, token, params);
	}

	
	/**
	 * Requires the SyncTokenBlobs feature, checked before the reporter exists. There is no status
	 * check, and authorization runs only when checkAuthz is true.
	 */
	public IResponse syncTokenBlobs(ISession session, Token token, 
			Map<String,String> params)
					throws UpdateException, AuthenticationException {
		
		if (params!=null && "true".equals(params.get("checkAuthz"))) {
			authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token, null);
		}
		ITokenVendorHandler h = getHandler(token);
		if (!(h instanceof ITokenVendorHandler.SyncTokenBlobs)) {
			throw new SystemException.JavaRuntimeException.MethodNotSupported(
					"Handler="+h.getClass()+", vendor="+token.getVendor()+
					" does not support SyncTokenAndHost");
		}
		IResponse res = null;
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.SyncTokenBlobs, EventResult.SUCCESSFUL, 
						token, res, null, null, null, null, null, params);
		try {
			ITokenVendorHandler.SyncTokenBlobs hs = (ITokenVendorHandler.SyncTokenBlobs) h;
			token = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token),
					token.getUUID(), true, null);
			res = hs.syncTokenBlobs(token, params);
			if (params==null || params.get("$dev.reportEvent.skip")==null) {
				reporter.reportSuccess(token, res);				
			}
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), token, params);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, token);
		}
	}

	/**
	 * Generates binary activation data for an assigned token through YesKeyMobileToken and reports
	 * a GenerateActivationData event. The response gathers serial number, holder id, user store
	 * and segment as they become known, so a failure event carries whatever was found. Failures
	 * are reported and rethrown: a QueryException as it is, a wrapped authentication exception
	 * unwrapped, and anything else wrapped in BaseRuntimeException.
	 */
	@Override
	public byte[] generateActivationData(ISession session, String storeId, String tokenVendor, String tokenSerialNum, Map<String, String> params)
			throws  AuthenticationException, QueryException {
        byte[] activationData = null;	
        EventReporter eventReporter = null;
        IUser user = null;
        Token token = null;
		String userSegmentUUId = null;
		IResponse res = new Challenge();
        try {
             res.setAttribute("tokenSerNum", tokenSerialNum); 
			List<String> holderList = new ArrayList<String>();
			List<String> tokenUUIDs = new ArrayList<String>();
			token = getTokenBySerialNum(session, storeId, tokenVendor, tokenSerialNum, true, params);
			if (token != null) {
				tokenUUIDs.add(token.getUUID());
			} else {
				res.setAttribute("tokenModel", token.getModel());
				res.setAttribute("vendorId", token.getVendor());
			}
			List<TokenAssignment> tokenAssignment = new TokenRepository().findTokenAssignmentsByHolderOrTokenUUIDs(
					J2seServerContext.getInstance().getServerSession(), storeId, holderList,
					tokenUUIDs, params);
			if (tokenAssignment == null || tokenAssignment.size() == 0) {
				throw new QueryException.ObjectNotFound("tokenAssignment is null, token serial number=" + tokenSerialNum
						+ " is not assigned.");
			}
			TokenAssignment ta = tokenAssignment.get(0);
			 user = ta.getHolder();

			if (user == null) {
				throw new QueryException.ObjectNotFound("token assignee for token serial number=" + tokenSerialNum
						+ " is null.");
			}
			res.setAttribute("realActorId", user.getId());
			res.setAttribute("realActorUserStore", user.getUserStore().getId());
			if (!user.isComplete()) {
				user = J2seServerContext.getInstance().getQueryService().getCompleteUser(
						J2seServerContext.getInstance().getServerSession(), user, null, null);
			}
			// parent object class is segment, store segment id in the to object.
			userSegmentUUId = null;
			if (user.getParentObjectClass() != null
					&& user.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment))
			{
				userSegmentUUId = user.getParentUUID();
				res.setAttribute("realActorSegmentUUID", userSegmentUUId);
			}
			// A null result is only logged; the success event is still reported and null is
			// returned.
			activationData = YesKeyMobileToken.generateActivationData(session, token, params);
			if(activationData == null) {
				logger.info("activation data is null for serial num ["+token.getSerialNum()+"]");
			} else {
				logger.info("activation data size for serial num ["+token.getSerialNum()+"]:" +activationData.length);
			}
			eventReporter = new EventReporter(null, 
			          TypeUtil.<ISession> listSingleValue(session), EnumConstant.EventCategoryTO.Token,
			        		  EnumConstant.EventType.Token.GenerateActivationData, EventResult.SUCCESSFUL, token, res, session.getUser(),
					 null, null, null, null, params);
			eventReporter.reportSuccess(token, res);
			
        }catch (Throwable e) {
            if (e instanceof QueryException) {
                eventReporter = new EventReporter(null, TypeUtil.<ISession> listSingleValue(session), EnumConstant.EventCategoryTO.Token,
                        EnumConstant.EventType.Token.GenerateActivationData, EventResult.FAILED, token, res, session.getUser(), null, 
                        null, null, null, params);
                eventReporter.setBaseRuntimeException((QueryException) e);
                eventReporter.reportError((IHasUUID) token, params);
                throw (QueryException) e;
            } else if (e instanceof TokenException.ContainsAuthenticationException) {
                eventReporter = new EventReporter(null, TypeUtil.<ISession> listSingleValue(session), EnumConstant.EventCategoryTO.Token,
                        EnumConstant.EventType.Token.GenerateActivationData, EventResult.FAILED, token, res, session.getUser(), null, 
                        null, null, null, params);
                TokenException.ContainsAuthenticationException te = (TokenException.ContainsAuthenticationException) e;
                eventReporter.setBaseRuntimeException(te.getAuthenticationException());
                eventReporter.reportError((IHasUUID) token, params);
                throw te.getAuthenticationException();
            } else {
                eventReporter = new EventReporter(null, TypeUtil.<ISession> listSingleValue(session), EnumConstant.EventCategoryTO.Token,
                		EnumConstant.EventType.Token.GenerateActivationData, 
                        EventResult.FAILED, token, res, session.getUser(), null, null, null,
                        null, params);
                BaseRuntimeException bre = new BaseRuntimeException(e);
                eventReporter.setBaseRuntimeException(bre);
                eventReporter.reportError((IHasUUID) token, params);
                throw bre;
            }
        }
		return activationData;
	}
	
	@Override
	public IResponse generateActivationMessage1(ISession session,
			Token t, Map<String,String> params)
			throws TokenException {
		// Multi-device operations share this shape: status check, required
		// MultiDeviceTokenFeature, reload with security data, handler call, event. They pass null
		// params both to the reporter and to reportError, so their events carry no request params.
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateActivationMessage1, EventResult.SUCCESSFUL, 
						t, null, null, null, null, null, null, null);
		
		try {
			checkTokenStatus(t);
			ITokenVendorHandler.MultiDeviceTokenFeature h = getMultiDeviceTokenFeature(t);
			t = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(t),
						t.getUUID(), true, null);
			IResponse res = h.generateActivationMessage1(t, params);
			reporter.reportSuccess(t, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), t, null);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, t);
		}
	}	
	
	@Override
	public IResponse generateActivationMessage2(ISession session, Token t,
												String deviceId, Map<String,String> params) 
	throws TokenException {
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateActivationMessage2, EventResult.SUCCESSFUL, 
						t, null, null, null, null, null, null, null);
		
		try {
			checkTokenStatus(t);
			ITokenVendorHandler.MultiDeviceTokenFeature h = getMultiDeviceTokenFeature(t);
			t = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(t),
						t.getUUID(), true, null);
			IResponse res = h.generateActivationMessage2(t, deviceId, params);
			reporter.reportSuccess(t, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), t, null);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, t);
		}
	}
	
	
	@Override
	public IResponse verifyDeviceCode(ISession session, Token t,
										String deviceCode, Map<String,String> params)
			throws TokenException {
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.VerifyDeviceCode, EventResult.SUCCESSFUL, 
						t, null, null, null, null, null, null, null);
		try {
			checkTokenStatus(t);
			ITokenVendorHandler.MultiDeviceTokenFeature h = getMultiDeviceTokenFeature(t);
			t = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(t),
						t.getUUID(), true, null);
			IResponse res = h.verifyDeviceCode(t, deviceCode, params);
			reporter.reportSuccess(t, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), t, null);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, t);
		}
	}
	
	
	@Override
	public IResponse verifyMessageSignature(ISession session, Token t,
			String responseCode, String signedMessage, Map<String,String> params)
	throws TokenException {
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.VerifyMessageSignature, EventResult.SUCCESSFUL, 
						t, null, null, null, null, null, null, null);
		try {
			checkTokenStatus(t);
			ITokenVendorHandler.MultiDeviceTokenFeature h = getMultiDeviceTokenFeature(t);
			t = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(t),
						t.getUUID(), true, null);
			IResponse res = h.verifyMessageSignature(t, responseCode, signedMessage, params);
			reporter.reportSuccess(t, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), t, null);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, t);
		}
	}

	@Override
	public IResponse generateChallengeMsgRequest(ISession session, Token t,
			String challenge, Map<String, String> params) throws TokenException,
			MessageSDKException {
		
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ChallengeMessageRequest, EventResult.SUCCESSFUL, 
						t, null, null, null, null, null, null, null);
		try {
			checkTokenStatus(t);		
			ITokenVendorHandler.MultiDeviceTokenFeature h = getMultiDeviceTokenFeature(t);			
			t = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(t),
						t.getUUID(), true, null);
			// The handler builds a challenge message body, and only its msgBody attribute is
			// wrapped into a message request for the token.
			String msgBody = h.generateChallengeTransactionMessageBodyV2(challenge, params).
										getAttribute("msgBody");
			IResponse res = h.generateMessageRequest(t, msgBody, params);
			reporter.reportSuccess(t, res);
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), t, null);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, t);
		}
	}

	@Override
	public IResponse generateTransactionMsgRequest(ISession session, Token t,
			Map<String, String> params) throws TokenException, MessageSDKException {
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.TransactionMessageRequest, EventResult.SUCCESSFUL, 
						t, null, null, null, null, null, null, null);
		try {
			checkTokenStatus(t);
			ITokenVendorHandler.MultiDeviceTokenFeature h = getMultiDeviceTokenFeature(t);			
			t = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(t),
						t.getUUID(), true, null);		
			// Account and Amount are read from params, so params must not be null for this call.
			KeyValue objKeyValue[] = {new KeyValue("Account", params.get("account")),
										new KeyValue("Amount", params.get("amount"))};
			String msgBody =  h.generateSignatureTransactionMessageBodyV2(objKeyValue, params).
										getAttribute("msgBody");
			IResponse res = h.generateMessageRequest(t, msgBody, params);
			reporter.reportSuccess(t, res);	
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), t, null);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, t);
		}		
	}

	@Override
	public IResponse generateFreeTextMsgRequest(ISession session, Token t,
			String freeText, Map<String, String> params) throws TokenException,
			MessageSDKException {
		EventReporter reporter = new EventReporter(null, 
				TypeUtil.<ISession>listSingleValue(session), 
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.FreeTextMessageRequest, EventResult.SUCCESSFUL, 
						t, null, null, null, null, null, null, null);
		try {
			checkTokenStatus(t);
			ITokenVendorHandler.MultiDeviceTokenFeature h = getMultiDeviceTokenFeature(t);			
			t = editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(t),
						t.getUUID(), true, null);			
			String msgBody = h.generateFreeTextTransactionMessageBody(freeText, params).
										getAttribute("msgBody");
			IResponse res = h.generateMessageRequest(t, msgBody, params);
			reporter.reportSuccess(t, res);	
			return res;
		} catch (TokenException e) {
			reporter.reportError(e, translateAutheError(e), t, null);
			return null;
		} finally {
			saveInternalData(Session.SERVER_SESSION, t);
		}
	}
	
    /**
     * Throws SystemException when the handler lacks the feature, so callers need no null check,
     * unlike the EMV-CAP accessor.
     */
    static ITokenVendorHandler.MultiDeviceTokenFeature getMultiDeviceTokenFeature(Token token) {
    	ITokenVendorHandler h = getHandler(token);
    	if (h instanceof ITokenVendorHandler.MultiDeviceTokenFeature) {
			return (ITokenVendorHandler.MultiDeviceTokenFeature) h;
		} else {
			throw new SystemException("No token vendor MultiDeviceTokenFeature handler found for vendor=" 
									+ token.getVendor());
		}			
    }
}
