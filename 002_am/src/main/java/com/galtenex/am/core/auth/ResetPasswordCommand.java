/*
 * Resets one user's password in one login module on behalf of an administrator's session and
 * reports the result. execute resolves the module and the target user, and checks that the login
 * policy allows skipping a forced change when that is requested. If the module can reset
 * passwords, it runs the optional quality and history checks, then calls the first reset interface
 * that the module handler implements. It then updates the login account's status, counters and
 * flags, saves the user and its login accounts, and returns an AuthResult together with a
 * ResetPassword audit event. The remaining methods cover authorization, locking, workflow and the
 * parameter accessors.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IResetPasswordWithPinMailerOption;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.pwdbasic.IPasswordQualityPolicy;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ResetPasswordCommand extends AbstractCommand {

    private static final long           serialVersionUID                   = 1L;

    private static final Logger                           log                           = LogManager
                                                                                                .getLogger(ResetPasswordCommand.class);

    /**
     * Keys under which the setters store values and the getters read them back; PARAMS holds a
     * string map whose entries carry flags such as forcePasswordChange, checkPasswordQuality,
     * checkPasswordHistory and updateLastPasswordChangeTime.
     */
    public static final String                                                                           PARAM_userUUID                          = "userUUID";
    public static final String                                                                           PARAM_newPassword                       = "newPassword";
    public static final String                                                                           PARAM_loginModuleId                     = "loginModuleId";
    public static final String                                                                           PARAM_passwordGenerationOption          = "passwordGenerationOption";
    public static final String                                                                           PARAM_forcePasswordChange               = "forcePasswordChange";
    public static final String                                                                           PARAM_checkPasswordQuality              = "checkPasswordQuality";
    public static final String                                                                           PARAM_checkPasswordHistory              = "checkPasswordHistory";
    public static final String                                                                           PARAM_updateLastPasswordChangeTime      = "updateLastPasswordChangeTime";
    public static final String                                                                           PARAMS                                  = "params";

    /**
     * Key of the AuthResult inside the CommandResult that execute returns.
     */
    public static final String                                                                           RESULT_AuthResult                       = "authResult";

    @Override
    public CommandResult execute(
            ISession session) throws BaseException {
        final ILoginModule loginModule = getLoginModule(getLoginModuleId());
        // The new password may still be null at this point; only the reset paths below that check
        // it require it.
        Password newPassword = getNewPassword();
        Preconditions.ensureParametersNotNull(session);
        Preconditions.ensureBaseObjectsNotNull(loginModule);
        IUser user = null;
        IEditableUser targetUser = null;

        final StopWatch sw = StopWatch.getInstance();
        sw.lapse("rstPwdCmd: b4 get target user");
        // Looks the target user up by the userUUID parameter, using the server session rather than
        // the caller's session.
        user = getUser(getUserUUID());

        Preconditions.ensureBaseObjectsNotNull(user);
        // Every later check, account change and save goes through this editable view of the user.
        targetUser = user.edit();
        sw.lapse("rstPwdCmd: target user editable");

        // Only the value "false", in any case, disables the forced change. For example "FALSE"
        // sets the flag true, while "no", a missing key or a missing params map leave the forced
        // change on.
        final boolean noForcePasswordChange = this.getParams() != null &&
                "false".equalsIgnoreCase(this.getParams().get(PARAM_forcePasswordChange));
        if(noForcePasswordChange){
            final ILoginPolicy p = loginModule.getCachedLoginPolicy();
            // The module's login policy handler must implement
            // ResetPasswordWithoutForceChangePassword and must also approve this user and these
            // params. Otherwise DeniedByPolicy is thrown before any reset work is done.
            final ILoginPolicyHandler policyHandler = (ILoginPolicyHandler) J2seServerContext.getInstance().getModuleHandler(p, true);
            if( !(policyHandler instanceof ILoginPolicyHandler.ResetPasswordWithoutForceChangePassword)){
                throw new AuthenticationException.DeniedByPolicy(
                        "Login policy " + p.getId() + " does not allow reset password without force password change");
            }
            final ILoginPolicyHandler.ResetPasswordWithoutForceChangePassword resetHandler = (ILoginPolicyHandler.ResetPasswordWithoutForceChangePassword) policyHandler;
            ILoginPolicyHandler.EvalResult evalResult = resetHandler.evaluateBeforeResetPassword(p, loginModule, targetUser, this.getParams());
            if(!evalResult.allowed){
                throw new AuthenticationException.DeniedByPolicy(
                        "Cannot reset password without force password change: " + evalResult.reason );
            }
        }

        // The caller's session must be a Session; its last-access time is restamped and it is
        // attached to the returned AuthResult.
        final Session admSession = (Session) session;
        admSession.restampLastAccessTime();

        final AuthResult authResult = new AuthResult();
        authResult.setSession(admSession);

        if (log.isDebugEnabled()) {
            log.debug(admSession.getUser().getId() + " resetting password for " + (user != null ? user.getId() : null));
        }

        // An empty option string falls back to ManualEntry. Any other value must match a constant
        // name exactly, because Enum.valueOf throws IllegalArgumentException for an unknown name.
        final EnumConstant.ResetPasswordGenerationOption passwordGenerationOption = TypeUtil.stringEmpty(
            getPasswordGenerationOption(), true)
                ? EnumConstant.ResetPasswordGenerationOption.ManualEntry : EnumConstant.ResetPasswordGenerationOption
                    .valueOf(getPasswordGenerationOption());

        PasswordResultTO passwordResultTO = null;
        boolean storeNewPasswordIntoEvent = false;
        PinMailerTO pinMailer = null;

        IModuleFeature.ResultEx resultEx = null;

        // A module that cannot reset passwords skips all of this and ends in the NotImplemented
        // exception at the end of the method.
        if (loginModule.canResetPassword()) {
            // module support reset password;
            final IModuleHandler handler = serverContext.getModuleHandler(EnumConstant.ObjectClass.LoginModule, loginModule.getId());
            final UserAuthStateRepository uasRepo = new UserAuthStateRepository(serverContext);

            // quality check is requested by parameter or enforced by the password quality policy
            final boolean chkPwdQlty = this.getParams()!=null && "true".equals( this.getParams().get( PARAM_checkPasswordQuality ));
            final IPasswordQualityPolicy qualityPol = loginModule.getCachedPasswordQualityPolicy();
            final boolean chkPwdQlty_pol  = (qualityPol==null) ? false: qualityPol.getAttributeBooleanValueWithDefault( "enforcePasswordQualityPolicyOnResetPassword" );
            if( log.isTraceEnabled() ) log.trace( "===== IPasswordQualityPolicy.ATTR_Enforce_Policy_on_Reset_Pw: =====" + (chkPwdQlty_pol || chkPwdQlty) );
            if( chkPwdQlty_pol || chkPwdQlty ){
                // A check that is required but not supported by the handler fails with
                // NotImplemented, and it does so before any reset call.
                if( !(handler instanceof IModuleFeature.ICheckPasswordQuality )){
                    throw new AuthenticationException.NotImplemented("Login module " + loginModule.getId() + " does not support checking password quality");
                }
                ( (IModuleFeature.ICheckPasswordQuality)handler ).ensurePasswordQuality(targetUser, new UserCredential(newPassword), null);
            }


            // The history check runs only when the user has a stored history for this module and
            // the checkPasswordHistory parameter is exactly "true".
            final LoginModulePasswordHistory passwordHistory = uasRepo.getPasswordHistory(targetUser, loginModule);
            final boolean chkPwdHist = (this.getParams()!=null) && "true".equals( this.getParams().get( PARAM_checkPasswordHistory ));
            if( passwordHistory!=null && chkPwdHist ) {
                if( !(handler instanceof IModuleFeature.ICheckPasswordHistory )){
                    throw new AuthenticationException.NotImplemented("Login module " + loginModule.getId() + " does not support checking password history");
                }
                final IModuleFeature.ICheckPasswordHistory historyChecker = (IModuleFeature.ICheckPasswordHistory)handler;
                // The handler decides how many previous passwords count; zero or less skips the
                // comparison.
                final int k = historyChecker.getNumOfPasswordsToRemember(admSession, targetUser, null);
                if( k > 0 ) {
                    // The current password, when there is one, is placed at index 0 ahead of the
                    // previous ones. For example, with k=3 and a current password the array has 4
                    // entries: current, then the three previous.
                    Password[] oldPws = passwordHistory.getPreviousPasswords(k);
                    final Password cur = passwordHistory.getCurrentPassword();
                    if( cur != null ){
                        final Password[] newPws = new Password[oldPws.length+1];
                        newPws[0] = cur;
                        for( int i=0;i<oldPws.length;i++) newPws[i+1] = oldPws[i];
                        oldPws = newPws;
                    }
                    // match cur pw and pw history
                    boolean[] bb = historyChecker.matchPasswordHistory(admSession, targetUser, new UserCredential(newPassword), oldPws, null);
                    // A match at any position, including the current password, rejects the new
                    // password as reused.
                    for(int i=0;i<bb.length;i++) if(bb[i]) throw new AuthenticationException.PasswordReusedNotAllowed();
                }
            }

            // The interfaces are tried in this order and only the first match is used. If the
            // handler implements none of them, no reset call is made, yet the account updates and
            // save below still run.
            if (handler instanceof IModuleFeature.IResetPasswordEx) {
                // modules returning extra responses
                Preconditions.ensureParametersNotNull(newPassword);
                // Extra responses from the module are merged into the AuthResult's responses when
                // present.
                resultEx = ((IModuleFeature.IResetPasswordEx) handler).resetPasswordEx(targetUser, newPassword, getParams());
                if (resultEx != null && resultEx.getResponses() != null) {
                    authResult.getResponses().putAll(resultEx.getResponses());
                }
            } else if (handler instanceof IModuleFeature.IResetPassword) {
                Preconditions.ensureParametersNotNull(newPassword);
                ((IModuleFeature.IResetPassword) handler).resetPassword(targetUser, newPassword, getParams());
            } else if (handler instanceof IResetPasswordWithPinMailerOption) {
                // On the pin mailer path a generation option is required, and a new password is
                // required only for ManualEntry; other options leave it to the module.
                Preconditions.ensureParametersNotNull(passwordGenerationOption);

                if (passwordGenerationOption.equals(EnumConstant.ResetPasswordGenerationOption.ManualEntry)) {
                    // manual password entry: the admin supplies the password
                    Preconditions.ensureParametersNotNull(newPassword);
                }

                passwordResultTO = ((IResetPasswordWithPinMailerOption) handler).resetPassword(admSession,
                        targetUser, newPassword, passwordGenerationOption, null, this.getParams());

                if (passwordResultTO != null) {
                    pinMailer = passwordResultTO.getPinMailerTO();
                    // The module's return code, which may be null, is passed back to the caller
                    // through a challenge on the AuthResult.
                    final ChallengeTO challenge = new ChallengeTO("", passwordResultTO.getReturnCode() != null ? passwordResultTO
                            .getReturnCode() : null, null);
                    authResult.setChallenge(challenge);
                    // a generated password replaces the entered one
                    if (passwordResultTO.getNewGeneratedPassword() != null) {
                        // A password generated by the module replaces the supplied one and is
                        // always marked for storage in the audit event.
                        newPassword = passwordResultTO.getNewGeneratedPassword();
                        storeNewPasswordIntoEvent = true;
                    }
                }
            }

            // Collects the attributes, such as the pin mailer id and status and the reset option,
            // that are recorded with the audit event.
            final IResponse res = new Challenge();

            EventResult eventResult = null;
            sw.lapse("b4 getLoginAcct");

            final LoginAccount acct = (LoginAccount) targetUser.getLoginAccount(loginModule);
            sw.lapse("aft getLoginAcct");

            // Business rules are evaluated at stage 3 before the status, counters and force-change
            // flag below are set, and again at stage 4 after them. A stage-4 action is applied to
            // an account that already holds these values.
            final LoginModuleBizRules.Action actn1 = LoginModuleBizRules.eval((short) 3, (User)targetUser, loginModule, passwordGenerationOption);
            if( actn1 != null ){
                LoginModuleBizRules.apply( (User)targetUser, loginModule, acct, actn1 );
            }

            // A pin mailer leaves the account Disabled and the event INCONCLUSIVE. Without one,
            // the account is Activated and the event is SUCCESSFUL.
            if (pinMailer != null) {
                // pin mailer must set into authenticated result.
                authResult.setPinMailer(pinMailer);
                eventResult = EventResult.INCONCLUSIVE;

                res.setAttribute("pinMailerId", pinMailer.getId());
                res.setAttribute("pinMailerStatus", pinMailer.getStatus());
                acct.setStatus(EnumConstant.ObjectStatus.Disabled);
            } else {
                acct.setStatus(EnumConstant.ObjectStatus.Activated);
                eventResult = EventResult.SUCCESSFUL;
            }

            // clear bad login counters
            acct.setBadLoginCount(0);
            // also clear bad count for change password
            acct.setBadLoginCountForChangePwd(0);
            
            // Change is forced at next login unless the policy-approved noForcePasswordChange path
            // was taken above.
            if(noForcePasswordChange){
                acct.setForceChangePwd(false);
            }else{
                acct.setForceChangePwd(true);
            }

            // The last-change time is set only when the parameter is exactly "true"; otherwise it
            // keeps its old value.
            if(this.getParams()!=null && "true".equals(this.getParams().get( PARAM_updateLastPasswordChangeTime ))){
                acct.setLastPasswordChanged(new Date());
            }

            final LoginModuleBizRules.Action actn2 = LoginModuleBizRules.eval((short) 4, (User)targetUser, loginModule, passwordGenerationOption);
            final int actk2 = ( actn2==null)? 0: LoginModuleBizRules.apply( (User)targetUser, loginModule, acct, actn2 );

            sw.lapse("rstPwdCmd: b4 save user");
            // The user is saved first. The modified account is then put back onto the user before
            // saveLoginAccounts stores the login accounts.
            us.save(session, targetUser, null);
            sw.lapse("rstPwdCmd: after save user");
            targetUser.setLoginAccount(loginModule, acct);
            ( (User)targetUser ).saveLoginAccounts();
            sw.lapse("rstPwdCmd: after save userauthstate");

            // The raw option string, not the resolved enum, is recorded, so an empty option still
            // records as given while ManualEntry is used.
            if( getPasswordGenerationOption()!=null)
               res.setAttribute( "resetPasswordOption",  getPasswordGenerationOption());

            // The event names the session's authenticated user as the actor and carries the
            // command params and the audit responses built from res and resultEx.
            final IEvent event = PasswordService.prepareEvent(admSession, EnumConstant.EventType.Password.ResetPassword, eventResult,
                    null, targetUser, admSession.getAuthenticatedUser(), null, null, loginModule.getId(), getParams(), PasswordService.setResponseForAudit(res, resultEx));
            if( loginModule.getCachedLoginPolicy() != null){
	            final ILoginPolicyHandler loginPolicyHandler = (ILoginPolicyHandler) serverContext.getModuleHandler(EnumConstant.ObjectClass.LoginPolicy, loginModule.getCachedLoginPolicy().getId() );
	            // A BasicLoginPolicy can require the new password in the event even when no
	            // password was generated.
	            if( loginPolicyHandler instanceof BasicLoginPolicy && ((BasicLoginPolicy)loginPolicyHandler).includePasswordInChangeResetEvent(loginModule.getCachedLoginPolicy() )){
	                storeNewPasswordIntoEvent = true;
	            }
            }
            // The password goes into the event only when it is flagged and not null.
            if (storeNewPasswordIntoEvent && newPassword != null) {
                // clone(), not return reference
                event.setField("newPassword", newPassword.clone());
            }
            if (passwordResultTO != null && passwordResultTO.getEventNotificationPolicyId() != null) {
                event.setField("eventNotificationId", passwordResultTO.getEventNotificationPolicyId());
            }
            sw.lapse("rstPwdCmd: after prepareEvent");
            // Returns the AuthResult under RESULT_AuthResult and adds the audit event for
            // reporting.
            return new CommandResult().setField(RESULT_AuthResult, authResult).addEventToReport(event);
        }
        // Reached only when the module reports that it cannot reset passwords.
        throw new AuthenticationException.NotImplemented("Login module " + loginModule + " does not support reset password");
    }

    @Override
    public IAuthorizationResult checkAuthorization(
            ISession session) {
        // An unknown UUID fails with IllegalArgumentException instead of an authorization result.
        // A found user is authorized for ResetPassword_User against its own object class.
        final IUser u = this.getUser(getUserUUID());
        if (u == null) {
            throw new IllegalArgumentException("User cannot be found for UUID=" + getUserUUID());
        }
        return as.authorize(session, AdminOperationTO.OpIdTO.ResetPassword_User, u, u.getObjectClass(), null);
    }

    @Override
    public List<? extends IBaseObject> getRelatedBaseObjects(
            ISession session) {
        final List<IUser> result = new ArrayList<IUser>(1);
        // Unlike getUser, this lookup uses the caller's session. A missing user yields an empty
        // list rather than an exception.
        final IUser user = UserRepository.findUserByUUID(session, getUserUUID());
        if (user != null) {
            result.add(user);
        }
        return result;
    }

    @Override
    public Collection<String> getBaseObjectUUIDsToLock() {
        // Only the target user is locked; the login module is not.
        return Arrays.asList(new String[] { getUserUUID() });
    }

    private IUser getUser(
            String uuid) {
        final ISession serverSession = serverContext.getServerSession();
        return qs.getUserByUUID(serverSession, uuid, null);
    }

    private ILoginModule getLoginModule(
            String id) {
        return RealmRepository.getInstance().getCompleteLoginModule(id);
    }

    /**
     * Each accessor reads or writes the command's parameter store under its PARAM key. The setters
     * return this so that calls can be chained.
     */
    public Password getNewPassword() {
        return getParameterAsPassword(PARAM_newPassword);
    }

    public ResetPasswordCommand setNewPassword(
            Password newPassword) {
        setParameter(PARAM_newPassword, newPassword);
        return this;
    }

    public String getLoginModuleId() {
        return getParameterAsString(PARAM_loginModuleId);
    }

    public ResetPasswordCommand setLoginModuleId(
            String loginModuleId) {
        setParameter(PARAM_loginModuleId, loginModuleId);
        return this;
    }

    public String getUserUUID() {
        return getParameterAsString(PARAM_userUUID);
    }

    public ResetPasswordCommand setUserUUID(
            String userUUID) {
        setParameter(PARAM_userUUID, userUUID);
        return this;
    }

    public String getPasswordGenerationOption() {
        return getParameterAsString(PARAM_passwordGenerationOption);
    }

    public ResetPasswordCommand setPasswordGenerationOption(
            String passwordGenerationOption) {
        setParameter(PARAM_passwordGenerationOption, passwordGenerationOption);
        return this;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getParams() {
        return getParameterAsMap(PARAMS);
    }

    public ResetPasswordCommand setParams(
            Map<String, String> params) {
        setParameter(PARAMS, params);
        return this;
    }

    @Override
    public String toString() {
        // Any failure while reading the parameters is logged and the text built so far is
        // returned, so toString never throws.
        final StringBuffer sb = new StringBuffer(super.toString());
        try {
            sb.append(": ").append("userUUID=").append(getUserUUID()).append(", ").append("loginModuleId=").append(
                    getLoginModuleId());
        } catch (Throwable t) {
            log.warn("Exception when calling toString for " + this.getClass().getName() + ", msg="
                    + t.getMessage(), t);
        }
        return sb.toString();
    }

    /* Workflow interfaces */

    @Override
    public String getWorkflowAction() {
        return AdminOperationTO.ActionTO.ResetPassword.name();
    }

    @Override
    public String getWorkflowType() {
        return EnumConstant.ObjectClass.User.name();
    }

    @Override
    public String getWorkflowContent() {
        // Maps the target user's UUID to its id. The result is null when the map has no entry for
        // that UUID.
        final Map<String, String> result = qs.retrieveObjectIdByUUID(serverContext.getServerSession(),
                Arrays.<String> asList(getUserUUID()), null);
        return result.get(getUserUUID());
    }

    @Override
    public String evaluateWorkflowType(
            ISession session) {
        // Fails with IllegalArgumentException for an unknown UUID. Otherwise the workflow service
        // evaluates its rules for the ResetPassword_User object class and action on that user.
        final IUser user = this.getUser(getUserUUID());
        if (user == null) {
            throw new IllegalArgumentException("User cannot be found for UUID=" + getUserUUID());
        }
        return serverContext.getWorkflowService().evaluateWorkflowRules(session, user,
            AdminOperationTO.OpIdTO.ResetPassword_User.getObjectClass(), AdminOperationTO.OpIdTO.ResetPassword_User.getActionTO(), null);
    }

}
