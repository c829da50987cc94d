/*
 * Exposes password operations (change, verify, reset, unlock, history, random generation) and
 * challenge-question listing by turning session tokens and string ids into domain objects, then
 * handing the work to the object returned by pwdSvc(). Most public entry points first record the
 * "remoteAddr" entry of params as thread-local client info through AuthenticationService, then
 * restore a Session from the token. Login modules and user stores come from RealmRepository's
 * cache, and users from UserRepository or QueryService. Plain password strings are wrapped in
 * Password, or in a challenge response when a ChallengeTO is supplied. Each AuthResult is
 * converted to an AuthResultTO for the caller.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISSFPolicy;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.auth.AuthResult;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.SegmentIdPath;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PasswordService extends AbstractService {
	static Logger logger = Logger.getLogger(PasswordService.class);


	/**
	 * Looks up the login module in the realm cache by id and turns a missing entry into
	 * PasswordNotFound, so callers can use the returned module without a null check.
	 */
	private static ILoginModule getLoginModule(String id) throws AuthenticationException.PasswordNotFound {
		ILoginModule lm = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, id);
		if (lm == null)
			throw new AuthenticationException.PasswordNotFound("login module not found for id="+id);
		return lm;
	}

	/**
	 * A null, empty or DOMAIN_STORE_ID id maps to SYSTEM_STORE without touching the cache; any
	 * other id must be cached. QueryException.ObjectNotFound is thrown here undeclared, so it
	 * passes through callers that declare only AuthenticationException.
	 */
	private static IUserStore getUserStore(String userStoreId) {
		if (userStoreId==null || userStoreId.length()==0 || IUserStore.DOMAIN_STORE_ID.equals(userStoreId))
			return IUserStore.SYSTEM_STORE;
		IUserStore sto = (IUserStore) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.UserStore, userStoreId);
		if (sto == null)
			throw new QueryException.ObjectNotFound("UserStore id=" + userStoreId);
		return sto;
	}


	/**
	 * The client address is recorded before the private overload restores the session or resolves
	 * anything; a null challenge means the new password is wrapped as plain text.
	 */
	public AuthResultTO changePassword(String sessionToken, String loginModule, String oldPassword, String newPassword, Map<String, String> params) throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return changePassword(sessionToken, loginModule, oldPassword, newPassword, null, params);
	}

	/**
	 * Same path as changePassword, except that a non-null challenge turns the new password into a
	 * challenge response.
	 */
	public AuthResultTO changePasswordEx(String sessionToken, String loginModule, String oldPassword, String newPassword,
			ChallengeTO c, Map<String, String> params) throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return changePassword(sessionToken, loginModule, oldPassword, newPassword, c, params);
	}
	/**
	 * Plain-password verification; the private overload resolves the user through findUser, so
	 * userId may carry a segment path.
	 */
	public AuthResultTO verifyPassword(String sessionToken, String userId, String userStoreId, String loginModuleId, String password, Map<String,String> params) throws AuthenticationException{
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return verifyPassword(sessionToken, userId, userStoreId, loginModuleId, password, null, params);
	}
	/**
	 * Challenge-aware verification; the challenge is handed on to the private verifyPassword
	 * unchanged.
	 */
	public AuthResultTO verifyPasswordEx(String sessionToken, String userId, String userStoreId, String loginModuleId, String password, ChallengeTO challenge, Map<String,String> params) throws AuthenticationException{
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return verifyPassword(sessionToken, userId, userStoreId, loginModuleId, password, challenge, params);
	}
	/**
	 * Goes through the private resetPassword to resetPasswordEx with no challenge, so the client
	 * address is recorded a second time there with the same value.
	 */
	public AuthResultTO resetPassword(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, Map<String, String> params) throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		return resetPassword(sessionToken, userId, userStoreId, loginModule, newPassword, (ChallengeTO)null, params);
	}

	/**
	 * Resolves the store, then looks the user up by id inside it; a missing user raises
	 * UserNotFound naming both the id and the store before any login module is checked.
	 */
	public AuthResultTO resetPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ChallengeTO c, Map<String, String> params) throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		IUserStore store = getUserStore(userStoreId);
		Session s = Session.restore(sessionToken);

		// Named lapses mark the timing points before and after the database user lookup.
		StopWatch sw = StopWatch.getInstance();
		sw.lapse("b4 find target user");
		IUser user = new UserRepository(store).findCompleteUserById(s, userId, params);
		if (user == null)
			throw new AuthenticationException.UserNotFound("User not found for id="+userId + ", store="+userStoreId);
		sw.lapse("user found from db");
		return resetPasswordEx(sessionToken, user, loginModule, newPassword, c, params);
	}

	/**
	 * Finds the user by UUID through UserRepository's static lookup, so no user store is needed;
	 * this entry point does not record client info.
	 */
	public AuthResultTO resetPasswordEx(String sessionToken, String userUUID, String loginModule, String newPassword, ChallengeTO c, Map<String, String> params) throws AuthenticationException {
		Session s = Session.restore(sessionToken);
		IUser user = UserRepository.findCompleteUserByUUID(s, userUUID);
		if (user == null)
			throw new AuthenticationException.UserNotFound("User not found for UUID="+userUUID);
		return resetPasswordEx(sessionToken, user, loginModule, newPassword, c, params);
	}

	/**
	 * Shared reset step for both public lookups. User and loginModule must be non-null and the
	 * token must be present; the module must exist in the cache. The new password is normalised,
	 * optionally turned into a challenge response, and passed with the generation option to
	 * pwdSvc().
	 */
	private AuthResultTO resetPasswordEx(String sessionToken, IUser user, String loginModule, String newPassword, ChallengeTO c, Map<String, String> params) throws AuthenticationException {
		Preconditions.ensureParametersNotNull(user, loginModule);
		Preconditions.checkNull(sessionToken, "session token cannot be null");

		ILoginModule mod = getLoginModule(loginModule);
		Session s = Session.restore(sessionToken);

		Password newPwd = null;
		// A null password becomes "", so Password is never built from null; an empty string stays
		// empty.
		if (newPassword == null || newPassword.length()==0)
			newPassword = "";

		newPwd = new Password(newPassword);
		if (c!=null) {
			Password previousPwd = newPwd;
			newPwd = Password.newResponseForChallenge(newPassword, c);
		}

		// The option stays null when params is null, empty or lacks "passwordGenerationOption",
		// and that null is passed on as is.
		String pwdGenerationOption = null;
		if (params != null && params.size() > 0)
			pwdGenerationOption = params.get("passwordGenerationOption");

		AuthResult rs = pwdSvc().resetPasswordEx(s, mod, user, newPwd, pwdGenerationOption, params);

		return rs.toAuthResultTO();
	}

	/**
	 * The login module is resolved before the store and user, so an unknown module id fails with
	 * PasswordNotFound even when the user id is also wrong.
	 */
	public AuthResultTO unlockLoginAccount(String sessionToken, String userId, String userStoreId, String loginModule, Map<String, String> params) throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		ILoginModule mod = getLoginModule(loginModule);

		IUserStore store = getUserStore(userStoreId);
		Session s = Session.restore(sessionToken);
		IUser user = new UserRepository(store).findCompleteUserById(s, userId, params);
		if (user == null)
			throw new AuthenticationException.UserNotFound("User not found for id="+userId + ", store="+userStoreId);

		AuthResult rs = pwdSvc().unlockLoginAccount(s, mod, user, params);

		return rs.toAuthResultTO();
	}

	/**
	 * Forwards every argument unchanged to the string-id resetPasswordEx.
	 */
	private AuthResultTO resetPassword(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ChallengeTO c, Map<String, String> params) throws AuthenticationException {
		return resetPasswordEx(sessionToken, userId, userStoreId, loginModule, newPassword, c, params);
	}

	/**
	 * Resets directly through the user store's handler, bypassing login modules and pwdSvc(); the
	 * result carries only the restored session and any handler responses.
	 */
	public AuthResultTO resetPasswordInUserStore(String sessionToken, String userStoreId, String userId, Password newPassword, Map<String, String> params) throws Exception {
		Session s = Session.restore(sessionToken);
		IUserStore userStore = getUserStore(userStoreId);
		IUser targetUser = new UserRepository(userStore).findCompleteUserById(s, userId, params);
		if (targetUser == null)
			throw new AuthenticationException.UserNotFound("User not found for id="+userId + ", store="+userStoreId);
		
		// The handler is chosen by the store the found user belongs to, not by userStoreId
		// directly. targetUser has been null-checked before this call.
		IUserStoreHandler userStoreHandler = J2seServerContext.getInstance().getUserStoreHandler(targetUser.getUserStore().getId());
		 
		IModuleFeature.ResultEx rsEx = null;
		AuthResult rs = null;
		// IResetPasswordEx is tested first, so a handler implementing both interfaces uses the
		// extended call; its responses are copied only when the result and its response map are
		// non-null.
		if (userStoreHandler instanceof IModuleFeature.IResetPasswordEx) {
			rs = new AuthResult();
			rsEx = ((IModuleFeature.IResetPasswordEx) userStoreHandler).resetPasswordEx(targetUser.edit(), newPassword, params);
			if (rsEx != null && rsEx.getResponses() != null)
				rs.getResponses().putAll(rsEx.getResponses());
			rs.setSession(s);
		} else if (userStoreHandler instanceof IModuleFeature.IResetPassword) {
			rs = new AuthResult();
			((IModuleFeature.IResetPassword) userStoreHandler).resetPassword(targetUser.edit(), newPassword, params);
			rs.setSession(s);
		} else {
			// A handler offering neither reset interface ends the call with NotImplemented naming
			// the user's store id.
			throw new AuthenticationException.NotImplemented("Fuction \"Reset Password\" is not supported for userStore " + targetUser.getUserStore().getId());
		}
		
		return rs.toAuthResultTO();
	}

	/**
	 * Resolves which login module to use when none is given, then changes the password through
	 * pwdSvc(). Both passwords are wrapped as given, with no null-to-empty step.
	 */
	private AuthResultTO changePassword(String sessionToken, String loginModule, String oldPassword, String newPassword, ChallengeTO c, Map<String, String> params) throws AuthenticationException {
		Session s = Session.restore(sessionToken);

		// Each login module state that can change passwords is collected; the first state flagged
		// for a forced change is taken at once and stops the scan. Example: states A (can change)
		// and B (can change, forced) pick B; A and C both able but none forced leave two
		// candidates and fail.
		if (loginModule == null || loginModule.length()==0) {
			HashSet<String> canChgPwdMods = new HashSet<String>();
			for (Session.LoginModuleState lms : s.getLoginModuleStates()) {
				if (lms.canChangePassword()) {
					canChgPwdMods.add(lms.getLoginModuleId());
				}
				if (lms.isForceChangePassword()) {
					loginModule = lms.getLoginModuleId();
					logger.warn("loginModule not passed; assume loginModule="+loginModule+" as it is forced password change");
					break;
				}
			}
			// Without a forced module, exactly one candidate is used; zero or several raise
			// OtherReasons whose message says which case applied and, for several, lists them.
			if (loginModule == null || loginModule.length()==0) {
				String msg = "";
				if (canChgPwdMods.size() == 1)
					loginModule = canChgPwdMods.iterator().next();
				else {
					if (canChgPwdMods.size()==0) {
						msg = "; no login module can change password";
					} else if (canChgPwdMods.size()>1) {
						msg = "; more than one login module can change password " + canChgPwdMods;
					}
					throw new AuthenticationException.OtherReasons("login module not specified"+msg);
				}
			}
		}

		ILoginModule mod = getLoginModule(loginModule);
		Password newPwd = new Password(newPassword);
		Password oldPwd = new Password(oldPassword);

		// Only the new password becomes a challenge response; the old password stays a plain
		// Password.
		if (c!=null) {
			Password previousPwd = newPwd;
			newPwd = Password.newResponseForChallenge(newPassword, c);
		}

		AuthResult rs = pwdSvc().changePassword(s, mod, oldPwd, newPwd, params);

		return rs.toAuthResultTO();
	}

	/**
	 * A userId with more than one segment is split into a segment path and the user id. Example:
	 * split ids [a, b, u] give segmentId "a/b" and userId "u"; a single segment leaves params and
	 * userId unchanged.
	 */
	private IUser findUser(ISession session, String userStoreId, String userId, Map<String, String> params) {
		IUserStore store = getUserStore(userStoreId);

		SegmentIdPath sp = SegmentIdPath.parse(userId);
		String ss[] = sp.getSplitIds();
		if (ss.length>1){
			//re-organize ids
			String path = "";
			for (int i=0; i<ss.length-1; i++){
				if (i>0) path += "/";
				path += ss[i];
			}
			params = createParams(params, "segmentId", path);
			userId = ss[ss.length-1];
		}

		return new UserRepository(store).findCompleteUserById(session, userId, params);
	}
	/**
	 * Copies baseParams into a new HashMap before adding, so the caller's map is never modified; a
	 * null value returns baseParams itself, which may be null, and an existing key is overwritten.
	 */
	private <V> Map<String, V> createParams(Map<String, V> baseParams, String key, V value){
		if (value == null) return baseParams;
		baseParams = (baseParams == null) ? new HashMap<String, V>() : new HashMap<String, V>(baseParams);
		baseParams.put(key, value);
		return baseParams;
	}

	/**
	 * The user is found first, so a missing user raises UserNotFound without a message before the
	 * login module is checked; the module check raises the same PasswordNotFound as
	 * getLoginModule.
	 */
	private AuthResultTO verifyPassword(String sessionToken, String userId, String userStoreId, String loginModuleId, String password, ChallengeTO challenge, Map<String,String> params) throws AuthenticationException{
		Session session = Session.restore(sessionToken);
		IUser user = findUser(session, userStoreId, userId, params);
		if (user == null) 
			throw new AuthenticationException.UserNotFound();

		ILoginModule loginModule = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId);
		if (loginModule == null)
			throw new AuthenticationException.PasswordNotFound("login module not found for id="+loginModuleId);

		Password newPwd = null;
		if (password == null || password.length()==0)
			password = "";

		newPwd = new Password(password);
		if (challenge !=null) {
			Password previousPwd = newPwd;
			newPwd = Password.newResponseForChallenge(password, challenge);
		}
		// The possibly challenge-wrapped password is passed as a UserCredential, not as a bare
		// Password.
		AuthResult rs = pwdSvc().verifyPassword(session, user, loginModule, new UserCredential(newPwd), params);
		return rs.toAuthResultTO();
	}

	/**
	 * No local user lookup is done for external users; userId and salt go to pwdSvc() unchanged
	 * after the module is resolved.
	 */
	public AuthResultTO resetExternalUserPassword(String sessionToken, String userId,
			String loginModule, String newPassword, ChallengeTO c, String salt, Map<String, String> params)
	throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Session session = Session.restore(sessionToken);
		ILoginModule mod = getLoginModule(loginModule);

		Password newPwd = null;
		if (newPassword == null || newPassword.length() == 0)
			newPassword = "";

		newPwd = new Password(newPassword);
		if (c!=null) {
			Password previousPwd = newPwd;
			newPwd = Password.newResponseForChallenge(newPassword, c);
		}
		AuthResult rs = pwdSvc().resetExternalUserPassword(session, userId, mod, newPwd, salt, params);
		return rs.toAuthResultTO();	
	}

	/**
	 * The stored password values (current and historical), salt and external user id are passed
	 * through untouched; only the login module is resolved locally.
	 */
	public AuthResultTO changeExternalUserPassword(String sessionToken, String loginModule, String oldPassword, String newPassword,
			String currentSTPV, String[] historicalSTPVs, ChallengeTO c, String salt, String externalUserId, Map<String, String> params) throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Session s = Session.restore(sessionToken);
		
		ILoginModule mod = getLoginModule(loginModule);
		Password newPwd = new Password(newPassword);
		Password oldPwd = new Password(oldPassword);

		if (c!=null) {
			Password previousPwd = newPwd;
			newPwd = Password.newResponseForChallenge(newPassword, c);
		}

		AuthResult rs = pwdSvc().changeExternalUserPassword(s, mod, oldPwd, newPwd, currentSTPV, historicalSTPVs, salt, externalUserId, params);

		return rs.toAuthResultTO();
	}

	/**
	 * Restores the session, reads the module straight from the realm cache and forwards the
	 * credential with salt and STPV to pwdSvc().
	 */
	public AuthResultTO verifyExternalUserPassword(String sessionToken, String userId, String loginModule, String password, ChallengeTO c, String salt, String STPV, Map<String,String> params) throws AuthenticationException{
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Session session = Session.restore(sessionToken);
		
		ILoginModule mod = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModule);
		
		Password newPwd = null;
		if (password == null || password.length()==0)
			password = "";

		newPwd = new Password(password);
		if (c !=null) {
			Password previousPwd = newPwd;
			newPwd = Password.newResponseForChallenge(password, c);
		}
		AuthResult rs = pwdSvc().verifyExternalUserPassword(session, userId, mod, new UserCredential(newPwd), salt, STPV, params);
		return rs.toAuthResultTO();

	}

	/**
	 * Created once per PasswordService instance; used for the internal user lookup in
	 * setPasswordHistory and for the challenge question lists.
	 */
	private QueryService qs = new QueryService();
	
	/**
	 * For internal users the target is found by store, segment and id, and a miss raises
	 * UserNotFound; for external users no lookup happens and a null targetUser goes on with only
	 * userId.
	 */
	public AuthResultTO setPasswordHistory(String sessionToken, String userStoreId, String segmentId, String userId,
			boolean externalUser, String loginModuleId, ICredential[] passwords, Map<String, String> params) throws AuthenticationException {
		if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		Session session = Session.restore(sessionToken);
		ILoginModule loginModule = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId);
		IUser targetUser = null;
		if (!externalUser){
			targetUser = qs.find_UserById(sessionToken, userStoreId, segmentId, userId);
			
			if (targetUser == null) 
				throw new AuthenticationException.UserNotFound();
		}
		AuthResult rs = pwdSvc().setPasswordHistory(session, loginModule, userId, targetUser, passwords, params);		
		return rs.toAuthResultTO();

	}

	/**
	 * Returns in-use challenge questions for which the authenticated user has no account at all; a
	 * question with an account but no answer is not included.
	 */
	public Collection<ChallengeQuestionTO.ChallengeQuestion> getUnsetChallengeQuestions(String sessionToken, boolean onlyIfPolicyNotMet, Map<String,String> params){
		Session session = Session.restore(sessionToken);
		User user = (User) session.getAuthenticatedUser();
		// Policy check: each in-use question with an answer lowers the required count; an
		// unanswered mandatory question fails the policy and ends the scan, while unanswered
		// optional ones are skipped. Example: required 3, two optional answers and no mandatory
		// gap leave 1, so the list is returned.
		if (onlyIfPolicyNotMet){
			boolean isPolicyMet = true;
			// The SSF policy is read from the server's cached object repository under the fixed id
			// "SSFPolicy".
			ISSFPolicy policy = (ISSFPolicy) serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.SSFPolicy, "SSFPolicy", null);
			int required = policy.getAttributeIntegerValueWithDefault("MinNumOfChallengeQuestions");
			Collection<ChallengeQuestionTO.ChallengeQuestion> allInUseQuestions = qs.listAllChallengeQuestions_simple_internal(true, null);
			for (ChallengeQuestionTO.ChallengeQuestion i : allInUseQuestions){
				if (user.hasChallengeQuestionAccount(i.getUUID())){
					if (user.getChallengeQuestionAccount(i.getUUID()).hasAnswer()){
						required--;
						continue;
					}
				}
				if (!i.isMandatory()) continue;
				isPolicyMet = false;
				break;
			}
			if (required > 0) isPolicyMet = false;
			if (isPolicyMet) return Collections.emptyList();
		}
		
		// The in-use question list is fetched again here, since the earlier one exists only inside
		// the policy branch.
		Collection<ChallengeQuestionTO.ChallengeQuestion> allInUseQuestions = qs.listAllChallengeQuestions_simple_internal(true, null);
		List<ChallengeQuestionTO.ChallengeQuestion> result = new ArrayList<ChallengeQuestionTO.ChallengeQuestion>();
		for (ChallengeQuestionTO.ChallengeQuestion i : allInUseQuestions){
			if (!user.hasChallengeQuestionAccount(i.getUUID()))
				result.add(i);
		}
		return result;
		
	}
	
    /**
     * Authenticates with an agent's session rather than the target user's; the user is named by
     * store, segment and id, and every value is passed as a raw string to pwdSvc().
     */
    public AuthResultTO changePasswordExWithoutSession(String agentSessionToken, String userStoreId, String segmentId, String userId, String loginModule, String oldPassword, String newPassword,
            ChallengeTO challenge, Map<String, String> params) throws AuthenticationException{
    	Session agentSession = Session.restore(agentSessionToken);
    	if (params!=null)
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
        AuthResult rs = pwdSvc().changePasswordExWithoutSession(agentSession, userStoreId, segmentId, userId, loginModule, oldPassword, newPassword, challenge, params);
        return rs.toAuthResultTO();
    }
    
    /**
     * No client info is recorded; the mask, exclusion and key provider id go to pwdSvc() unchanged
     * and its string is returned directly.
     */
    public String generateRandomPassword(String sessionToken, String passwordMask, String exclusion, String keyProviderId, Map<String, String> params){
		Session session = Session.restore(sessionToken);
		return pwdSvc().generateRandomPassword(session, passwordMask, exclusion, keyProviderId, params);
	}
}
