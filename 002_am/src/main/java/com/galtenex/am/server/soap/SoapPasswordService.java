package com.galtenex.am.server.soap;

import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.AuthResult;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.server.service.PasswordService;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.SoapHelper;

import java.util.Collection;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Web service implementation for password APIs.
 * 
 */
@WebService(name = "PasswordService", serviceName = "PasswordService", portName = "PasswordServicePort",
        targetNamespace = "http://service.am.galtenex.com/")
public class SoapPasswordService {
    /**
     * Taken once when the endpoint object is built; every method on this instance then uses the
     * same server context.
     */
    private IServerContext   serverContext = J2seServerContext.getInstance();
    /**
     * Left null until the first call; getPasswordService creates it, so no PasswordService exists
     * before a request needs one.
     */
    private PasswordService  pwdSvc        = null;

    private static final Logger   log        = LogManager.getLogger(SoapPasswordService.class);
    
    /**
     * Verifies a password.
     * <p />
     * Optional parameters:<br />
     * <ul>
     * <li><code>agent</code>: An <code>IAgentSession</code> session token.</li>
     * </ul>
     * 
     * @param sessionToken
     *            The session token to identify the request originator.
     * @param userId
     *            The userId of session identifying the user whose password will be verified.
     * @param userStoreId
     *            The user store repository where the user resides.
     * @param loginModule
     *            Login module id.
     * @param password
     *            The password to be verified.
     * @param params
     *            (Optional) Additional parameters.
     * @return <code>AuthResult</code>.
     * @throws SoapException Exception
     */
    @WebMethod(operationName = "verifyPassword")
    @WebResult(name = "verifyPasswordResponse")
    public AuthResultTO verifyPassword(
                @WebParam(name = "session") String sessionToken,
                @WebParam(name = "userId") String userId,
                @WebParam(name = "userStoreId") String userStoreId,
                @WebParam(name = "loginModuleId") String loginModule,
                @WebParam(name = "password") String password,
                @WebParam(name = "params") SoapMap params) throws SoapException {
        // Only a shortened form of the session token is logged. The password argument is never
        // passed to the logger.
        MethodLogger ml = MethodLogger.enter(log, "verifyPassword", SoapAuthenticationService.getShorterSessionToken(sessionToken), userId, userStoreId, loginModule);
        StopWatch sw = StopWatch.getInstance();
        // Timing is switched on only when debug logging is on. This keeps lapse and total
        // bookkeeping away from normal traffic.
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            // The SOAP map is turned into a plain String map before it reaches the service layer,
            // so the service never sees the SOAP type.
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = getPasswordService().verifyPassword(sessionToken, userId, userStoreId, loginModule, password, lparams);

            sw.lapse("verifyPassword");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            // Reached only if handleException returns without throwing. In that case the client
            // receives a null result.
            return null;
        } finally {
            ml.exit();
            // The threshold is read only while the stopwatch is enabled. With debug off, the
            // configuration is never looked up.
            if(sw.isEnabled()){
                // Every failure here is caught inside the finally block. An exception escaping a
                // finally would replace the verified result, or the original exception, that is
                // already on its way out.
                try
                {
                    ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)serverContext.getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
                    // The warning threshold for this call comes from the monitoring configuration,
                    // not from the fixed 2000 that the other methods use.
                    int threshold = config.getAverageAuthenticationResponseTimeWarn();
                    sw.totalAndLog("", threshold, log).reset();
                }
                catch (Exception e)
                {
                    // Failing to read the threshold is logged only at debug. The verification
                    // outcome is left as it was.
                    log.debug("Exception occurred when getting threshold",e);
                }
            }
        }
    }

    /**
     * Verifies a password together with a challenge.
     *
     * @param sessionToken
     *            Session token.
     * @param userId
     *            The login user ID.
     * @param userStoreId
     *            The user store which the login user belongs to.
     * @param loginModule
     *            Login module id.
     * @param password
     *            User password.
     * @param challenge
     *            Challenge TO.
     * @param params
     *            (Optional) Additional parameters.
     * @return AuthResult
     * @throws SoapException Exception
     */
    @WebMethod(operationName = "verifyPasswordEx")
    @WebResult(name = "verifyPasswordExResponse")
    public AuthResultTO verifyPasswordEx(
                @WebParam(name = "session") String sessionToken,
                @WebParam(name = "userId") String userId,
                @WebParam(name = "userStoreId") String userStoreId,
                @WebParam(name = "loginModuleId") String loginModule,
                @WebParam(name = "password") String password,
                @WebParam(name = "challenge") ChallengeTO challenge,
                @WebParam(name = "params") SoapMap params) throws SoapException {
        // Same flow as verifyPassword, with the challenge also passed to the service.
        MethodLogger ml = MethodLogger.enter(log, "verifyPassword", SoapAuthenticationService.getShorterSessionToken(sessionToken), userId, userStoreId, loginModule);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = getPasswordService().verifyPasswordEx(sessionToken, userId, userStoreId, loginModule, password,challenge,lparams);

            sw.lapse("verifyPassword");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            // As in verifyPassword, the threshold is fetched only when timing is on, and any
            // failure is kept inside the finally.
            if(sw.isEnabled()){
                try
                {
                    ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)serverContext.getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
                    int threshold = config.getAverageAuthenticationResponseTimeWarn();
                    sw.totalAndLog("", threshold, log).reset();
                }
                catch (Exception e)
                {
                    log.debug("Exception occurred when getting threshold",e);
                }
            }
        }
    }
    /**
     * Resets a user's password using authenticated session token (that does not want to provide old password).
     * <p />
     * Optional parameters:<br />
     * <ul>
     * <li><code>agent</code>: An <code>IAgentSession</code> session token.</li>
     * </ul>
     *
     * @param sessionToken
     *            The authenticated session token of an end user that demands for a new password to be reset.
     * @param userId
     *            The userId of the user whose password to be reset.
     * @param userStoreId
     *            The user store repository where the user resides.
     * @param loginModuleId
     *            Login module id.
     * @param newPassword
     *            The new password to replace the old one
     * @param params
     *            (Optional) Additional parameters.
     * @throws SoapException Exception
     * @return A possible object instance is <code>AuthResult</code>.
     */
    @WebMethod(operationName = "resetPassword")
    @WebResult(name = "resetPasswordResponse")
    public AuthResultTO resetPassword(
                 @WebParam(name = "session") String sessionToken,
                 @WebParam(name = "userId") String userId,
                 @WebParam(name = "userStoreId") String userStoreId,
                 @WebParam(name = "loginModuleId") String loginModuleId,
                 @WebParam(name = "newPassword") String newPassword,
                 @WebParam(name = "params") SoapMap params) throws SoapException {
        // The new password is kept out of the logged arguments; only identifiers and the shortened
        // token are recorded.
        MethodLogger ml = MethodLogger.enter(log, "resetPassword", SoapAuthenticationService.getShorterSessionToken(sessionToken), userId, userStoreId, loginModuleId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = getPasswordService().resetPassword(sessionToken, userId, userStoreId,  loginModuleId, newPassword, lparams);

            sw.lapse("resetPassword");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            // Runs on both success and failure, so every entry logged by MethodLogger.enter is
            // paired with an exit.
            ml.exit();
            // A fixed 2000 threshold is passed here, not the configured authentication threshold
            // that verifyPassword reads.
            sw.totalAndLog("", 2000, log).reset();
        }
    }

    /**
     * Changes a user password with authenticated session (have to know old password).
     * <p />
     * Optional parameters:<br />
     * <ul>
     * <li><code>agent</code>: An <code>IAgentSession</code> session token.</li>
     * </ul>
     *
     * @param sessionToken
     *            The authenticated session token of an end user that demands for a new password to
     *            be reset.
     * @param loginModuleId
     *            Login module id for change password
     * @param oldPassword
     *            User's old password to take the password check.
     * @param newPassword
     *            The new password to set to.
     * @param params
     *            (Optional) Additional parameters.
     * @throws SoapException Exception
     * @return A possible object instance is <code>AuthResult</code>.
     */
    @WebMethod(operationName = "changePassword")
    @WebResult(name = "changePasswordResponse")
    public AuthResultTO changePassword(
                 @WebParam(name = "session") String sessionToken,
                 @WebParam(name = "loginModuleId") String loginModuleId,
                 @WebParam(name = "oldPassword") String oldPassword,
                 @WebParam(name = "newPassword") String newPassword,
                 @WebParam(name = "params") SoapMap params) throws SoapException {
        // Neither the old password nor the new one is logged.
        MethodLogger ml = MethodLogger.enter(log, "changePassword", SoapAuthenticationService.getShorterSessionToken(sessionToken), loginModuleId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            // Like the other calls, the params map is converted before the service call, so a
            // conversion failure also goes through handleException.
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = getPasswordService().changePassword(sessionToken,  loginModuleId, oldPassword, newPassword, lparams);

            sw.lapse("changePassword");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            sw.totalAndLog("", 2000, log).reset();
        }
    }

    /**
     * Changes a user's password with authenticated session and optionally sets user's reserved challenge
     * questions and answers (the user still has to know old password).
     *<p />
     * Optional parameters:<br />
     * <ul>
     * <li><code>agent</code>: An <code>IAgentSession</code> session token.</li>
     * </ul>
     *
     * @param sessionToken
     *            The authenticated session token of an end user that demands for a new password to
     *            be reset.
     * @param loginModuleId
     *            Login module id for change password
     * @param oldPassword
     *            User's old password to take the password check.
     * @param newPassword
     *            The new password to set to.
     * @param challenge
     *            Challenge question and provided answer.
     * @param params
     *            (Optional) Additional parameters.
     * @throws SoapException Exception
     * @return A possible object instance is <code>AuthResult</code>.
     */
    @WebMethod(operationName = "changePasswordEx")
    @WebResult(name = "changePasswordResponse")
    public AuthResultTO changePasswordEx(
                 @WebParam(name = "session") String sessionToken,
                 @WebParam(name = "loginModuleId") String loginModuleId,
                 @WebParam(name = "oldPassword") String oldPassword,
                 @WebParam(name = "newPassword") String newPassword,
                 @WebParam(name = "challenge") ChallengeTO challenge,
                 @WebParam(name = "params") SoapMap params) throws SoapException {
        // Logs the session and login module only; the challenge and both passwords stay out of the
        // log.
        MethodLogger ml = MethodLogger.enter(log, "changePasswordEx", SoapAuthenticationService.getShorterSessionToken(sessionToken), loginModuleId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = getPasswordService().changePasswordEx(sessionToken,  loginModuleId, oldPassword, newPassword, challenge, lparams);

            sw.lapse("changePasswordEx");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            sw.totalAndLog("", 2000, log).reset();
        }
    }

    /**
     * Changes a user's password. This method does not require an active session, but still needs to authenticate the user using old password
     * (that is, the user still has to know old password).
     *
     * @param userStoreId
     *            The user store of the user whose password will be changed. null or empty
     *            specifies system user store.
     * @param segmentId
     *            The segment identifier for the user, may be null
     * @param userId
     *            The user whose password to be changed.
     * @param loginModuleId
     *            Login module id for change password
     * @param oldPassword
     *            User's old password to take the password check.
     * @param newPassword
     *            The new password to set to.
     * @param params
     *            (Optional) Additional parameters.
     * @return A possible object instance is <code>AuthResult</code>.
     * @throws SoapException Exception
     */
    @WebMethod(operationName = "changePasswordWithoutSession")
    @WebResult(name = "changePasswordWithoutSessionResponse")
    public AuthResultTO changePasswordWithoutSession(
                 @WebParam(name = "userStoreId") String userStoreId,
                 @WebParam(name = "segmentId") String segmentId,
                 @WebParam(name = "userId") String userId,
                 @WebParam(name = "loginModuleId") String loginModuleId,
                 @WebParam(name = "oldPassword") String oldPassword,
                 @WebParam(name = "newPassword") String newPassword,
                 @WebParam(name = "params") SoapMap params) throws SoapException {
        // Logs the store, segment, user and module. The passwords are left out, and there is no
        // session token to log.
        MethodLogger ml = MethodLogger.enter(log, "changePasswordPassword", userStoreId, segmentId, userId,
                                  loginModuleId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            // This operation does not go through PasswordService. It calls the static helper
            // changePwdWithoutSession in this class.
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = changePwdWithoutSession(userStoreId, segmentId, userId, loginModuleId,
                                                          oldPassword, newPassword, lparams);

            sw.lapse("changePassword");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            sw.totalAndLog("", 2000, log).reset();
        }
    }

    /**
     * Unlocks a locked login account for unsuccessful login attempts.
     * <p />
     * Optional parameters:<br />
     * <ul><li><code>agent</code>: An <code>IAgentSession</code> session token.</li></ul>
     *
     * @param sessionToken The valid session token.
     * @param userId The login ID.
     * @param userStoreId The user store which the login user belongs to.
     * @param loginModuleId Login module id.
     * @param params Optional parameters.
     * @return AuthResult
     * @throws SoapException Exception
     */
    @WebMethod(operationName = "unlockLoginAccount")
    @WebResult(name = "unlockLoginAccountResponse")
    public AuthResultTO unlockLoginAccount(
                @WebParam(name = "session") String sessionToken,
                @WebParam(name = "userId") String userId,
                @WebParam(name = "userStoreId") String userStoreId,
                @WebParam(name = "loginModuleId") String loginModuleId,
                @WebParam(name = "params") SoapMap params) throws SoapException {
        // Unlock takes no password; the shortened session token and the target identity are
        // logged.
        MethodLogger ml = MethodLogger.enter(log, "unlockLoginAccount", SoapAuthenticationService.getShorterSessionToken(sessionToken), userId, userStoreId, loginModuleId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = getPasswordService().unlockLoginAccount(sessionToken, userId, userStoreId, loginModuleId, lparams);

            sw.lapse("unlockLoginAccount");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            sw.totalAndLog("", 2000, log).reset();
        }
    }

    /**
     * Returns the list of challenge questions that the user has not yet picked answers to.
     *
     * @param sessionToken The valid session token.
     * @param onlyIfPolicyNotMet If true, this API call returns unset challenge questions only if the current policy has not been met;
     * 							otherwise, it returns all unset challenge questions.
     * @param params Optional parameters.
     * @return list of challenge questions that the user has not yet picked answers to.
     * @throws SoapException Exception
     */
    @WebMethod(operationName = "getUnsetChallengeQuestions")
    @WebResult(name = "getUnsetChallengeQuestionsResponse")
    public ChallengeQuestionTO.ChallengeQuestion[] getUnsetChallengeQuestions(
                @WebParam(name = "session") String sessionToken,
                @WebParam(name = "onlyIfPolicyNotMet") boolean onlyIfPolicyNotMet,
                @WebParam(name = "params") SoapMap params) throws SoapException {
        // No stopwatch is used for this query. Its failures are passed to handleException with
        // isWarn false.
        MethodLogger ml = MethodLogger.enter(log, "getUnsetChallengeQuestions", SoapAuthenticationService.getShorterSessionToken(sessionToken));
        try {
            // Unlike the other operations, toMap is called here without the third argument.
            Map<String, String> lparams = SoapHelper.toMap(params, null);
            Collection<ChallengeQuestionTO.ChallengeQuestion> result = getPasswordService().getUnsetChallengeQuestions(sessionToken, onlyIfPolicyNotMet, lparams);

            // The array is sized to the collection, so toArray fills it and returns it directly. A
            // null collection from the service would throw here and go through handleException.
            return result.toArray(new ChallengeQuestionTO.ChallengeQuestion[result.size()]);
        } catch (Throwable t) {
            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Returns the lazily created {@link PasswordService} of this instance.
     * @return The {@link PasswordService} instance
     */
    private synchronized PasswordService getPasswordService() {
        if (pwdSvc == null) {
            pwdSvc = new PasswordService();
        }

        return pwdSvc;
    }

    /**
     * Resolves the login module from the cached object repository and turns a missing id into a
     * QueryException, so callers never get a null module back.
     */
    private static ILoginModule ensureLoginModule(IServerContext cx,
                                                 String loginModule) {
        ILoginModule lm = (ILoginModule) cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.LoginModule, loginModule, null);
        if (lm == null) {
            throw new QueryException("Login module not found");
        }
        return lm;
    }

    /**
     * A null or empty userStoreId selects IUserStore.SYSTEM_STORE. Any other value is looked up in
     * the cached repository.
     */
    private static IUser ensureUser(IServerContext cx, String userStoreId, String segmentId, String userId) {
        IUserStore store =
            (userStoreId != null && userStoreId.length() > 0) ?
                (IUserStore) cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.UserStore, userStoreId, null) : IUserStore.SYSTEM_STORE;
        UserRepository repo = new UserRepository(store);
        IPersistenceProvider.SegmentCriterionFlag flag;
        // A null or empty segmentId means the lookup is not restricted to a segment
        // (NO_CRITERION).
        if (segmentId != null && segmentId.length() > 0) {
            flag = IPersistenceProvider.SegmentCriterionFlag
                .newInstanceById(userStoreId, segmentId);
        } else {
            flag = IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION;
        }
        // The lookup runs under the server session, not a user session, because this path has no
        // authenticated caller.
        IUser u = repo.findUserById(cx.getServerSession(), flag, userId, true);
        // A missing user becomes a QueryException, so the password change never runs against a
        // null user.
        if (u == null) {
            throw new QueryException("User not found");
        }
        return u;
    }
    
    /**
     * Serves changePasswordWithoutSession. The user is identified by store, segment and id, and is
     * authenticated only by the old password inside the core password service.
     */
    private static AuthResultTO changePwdWithoutSession(String userStoreId,
                                                        String segmentId,
                                                        String userId,
                                                        String loginModuleId,
                                                        String oldPassword,
                                                        String newPassword,
                                                        Map<String, String> params) throws AuthenticationException
    {
        // The remoteAddr entry is passed to AuthenticationService as the thread-local client info
        // before any lookup happens, so it is in place for the password change. When params is
        // null, that step is skipped.
        if(params != null) {
            String ip = params.get("remoteAddr");
            AuthenticationService.setThreadLocalClientInfo(ip);
        }
        
        IServerContext cx = J2seServerContext.getInstance();
        
        // The login module is checked before the user lookup. An unknown module therefore fails
        // first, whether or not the user exists.
        ILoginModule lm = ensureLoginModule(cx, loginModuleId);
        // Both passwords are wrapped as Password objects before the change is requested.
        Password pw1 = new Password(oldPassword);
        Password pw2 = new Password(newPassword);
            
        IUser user = ensureUser(cx, userStoreId, segmentId, userId);
        // The core password service does the old-password check and the update, and returns a core
        // AuthResult.
        AuthResult rs1 = cx.getPasswordService().changePasswordWithoutSession(user, lm, pw1, pw2, params);            
        
        // The core result is converted to its transfer form for the SOAP response.
        return rs1.toAuthResultTO();
    }

    /**
     * Both branches log at warn level, so isWarn does not change the outcome. The actual fault for
     * the client is produced by SoapException.handleException.
     */
    private static void handleException(Throwable t, boolean isWarn) throws SoapException {
        if (isWarn) {
            log.warn("Exception, msg=" + t.getMessage(), t);
        } else {
            log.warn("Exception, msg=" + t.getMessage(), t);
        }
        SoapException.handleException(t);
    }

    /**
     * Resets a user's password using authenticated session token (that does not want to provide old
     * password), together with a challenge.
     * <p/>
     * Optional parameters:<br/>
     * <ul>
     * <li><code>agent</code>: An <code>IAgentSession</code> session token.</li>
     * </ul>
     *
     * @param sessionToken The authenticated session token of an end user that demands for a new
     *            password to be reset.
     * @param userId The userId of the user whose password to be reset.
     * @param userStoreId The user store repository where the user resides.
     * @param loginModuleId Login module id.
     * @param newPassword The new password to replace the old one
     * @param challenge Challenge question and provided answer.
     * @param params Optional parameters.
     * @return AuthResult
     * @throws SoapException Exception
     * 
     */
    @WebMethod(operationName = "resetPasswordEx")
    @WebResult(name = "resetPasswordExResponse")
    public AuthResultTO resetPasswordEx(
            @WebParam(name = "session") String sessionToken, 
            @WebParam(name = "userId") String userId,
            @WebParam(name = "userStoreId") String userStoreId, 
            @WebParam(name = "loginModuleId") String loginModuleId,
            @WebParam(name = "newPassword") String newPassword,
            @WebParam(name = "challengeTO") ChallengeTO challenge,
            @WebParam(name = "params") SoapMap params)throws SoapException {
        // Logs the shortened token and identity; the new password and the challenge are left out.
        MethodLogger ml = MethodLogger.enter(log, "resetPasswordEx", SoapAuthenticationService
                .getShorterSessionToken(sessionToken), userId, userStoreId, loginModuleId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            AuthResultTO result = getPasswordService().resetPasswordEx(sessionToken, userId,
                    userStoreId, loginModuleId, newPassword, challenge, lparams);

            sw.lapse("resetPasswordEx");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            sw.totalAndLog("", 2000, log).reset();
        }
    }
    
    /**
     * Changes a user's password and optionally set user's reserved challenge questions and answers. 
     * This method does not require an active user session, but still needs to authenticate the user using 
     * old password (that is, the user still has to know old password).
     * <p/>
     * Optional parameters:<br/>
     * <ul><li><code>agentSession</code>: An <code>IAgentSession</code> session token.</li>
     * </ul>
     *
     * @param agentSessionToken
     *            The agent's session token.
     * @param userStoreId
     *            The user store of the user whose password will be changed.
     * @param segmentId
     *            The segment identifier for the user, may be null.
     * @param userId
     *            The user whose password to be changed.
     * @param loginModuleId
     *            Login module id for change password
     * @param oldPassword
     *            User's old password to take the password check.
     * @param newPassword
     *            The new password to set.
     * @param challenge
     *            Challenge question and provided answer.
     * @param params
     *            Optional parameters.
     * @return AuthResult
     * @throws SoapException Exception
     */
    @WebMethod(operationName = "changePasswordExWithoutSession")
    @WebResult(name = "changePasswordExWithoutSessionResponse")
    public AuthResultTO changePasswordExWithoutSession(
        @WebParam(name = "agentSession") String agentSessionToken,
        @WebParam(name = "userStoreId") String userStoreId,
        @WebParam(name = "segmentId") String segmentId,
        @WebParam(name = "userId") String userId,
        @WebParam(name = "loginModuleId") String loginModuleId,
        @WebParam(name = "oldPassword") String oldPassword,
        @WebParam(name = "newPassword") String newPassword,
        @WebParam(name = "challengeTO") ChallengeTO challenge,
        @WebParam(name = "params") SoapMap params)
        throws SoapException {
        // The agent session token is not logged. Only the user's identifiers and the login module
        // are recorded.
        MethodLogger ml = MethodLogger.enter(log, "changePasswordPassword",
                                             userStoreId, segmentId, userId,
                                             loginModuleId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            // Unlike changePasswordWithoutSession, this call goes through PasswordService and
            // passes the agent session token along with the challenge.
            AuthResultTO result = getPasswordService().changePasswordExWithoutSession(
                    agentSessionToken, userStoreId, segmentId, userId,
                    loginModuleId, oldPassword, newPassword, challenge, lparams);

            sw.lapse("changePasswordExWithoutSession");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            sw.totalAndLog("", 2000, log).reset();
        }
    }
    
    /**
     * 
     * Generates a random password base on a given password complexity rule.
     * 
     * @param sessionToken Valid session token
     * @param passwordMask Mask string for a password
     * @param exclusion Characters to exclude from the password
     * @param keyProviderId Key provider id
     * @param params Optional parameters.
     * @return The random password on success.
     * @throws SoapException Exception
     */
    @WebMethod(operationName = "generateRandomPassword")
    @WebResult(name = "generateRandomPasswordResponse")
    public String generateRandomPassword(@WebParam(name="session") String sessionToken,
                                             @WebParam(name="passwordMask") String passwordMask,
                                             @WebParam(name="exclusion") String exclusion,
                                             @WebParam(name = "keyProviderId") String keyProviderId,
                                             @WebParam(name= "params") SoapMap params) throws SoapException {
        // The session token is not logged here; the mask, the exclusion set and the key provider
        // id are.
        MethodLogger ml = MethodLogger.enter(log, "generateRandomPassword", passwordMask, exclusion, keyProviderId);
        StopWatch sw = StopWatch.getInstance();
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            // The generated password is returned as a plain string in the SOAP response.
            String result = getPasswordService().generateRandomPassword(sessionToken, passwordMask, exclusion, keyProviderId, lparams);

            sw.lapse("generateRandomPassword");
            return result;
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            sw.totalAndLog("", 2000, log).reset();
        }
    }
    
}
