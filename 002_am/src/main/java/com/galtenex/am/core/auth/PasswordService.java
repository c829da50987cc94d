/*
 * Runs password operations for a login module: change, reset and verify for stored users and for
 * external user ids, plus account status changes, seeding password history and random password
 * generation. Each public method checks its inputs, finds the module's handler through the server
 * context, calls the feature interface the handler implements, and reports a Password-category
 * audit event through reportEvent or prepareEvent. Changing a stored user's password runs login
 * policy and LoginModuleBizRules checks before and after the handler, then writes login account
 * changes in a finally block, so failed attempts also update account state. Reset and account
 * status changes run as commands through GenericRepository and may return a workflow request id
 * instead of a direct result. The instance keeps the server context passed to the constructor, a
 * static GenericRepository and a QueryService.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IChangePasswordWithSaltAndSTPV;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IResetPasswordWithPinMailerOption;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IVerifyPasswordWithSaltAndSTPV;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicy;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicyHandler;
import com.galtenex.am.core.pwdbasic.PasswordQualityPolicy;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Process APIs for change password, reset password and verify password.
 */
public class PasswordService {

	static Logger logger = Logger.getLogger(PasswordService.class);
    
	/**
	 * One repository shared by every instance; resetPasswordEx and unlockLoginAccount save their
	 * commands through it, while modifyAccountStatus calls GenericRepository.getInstance()
	 * instead.
	 */
	private static final GenericRepository gr = new GenericRepository();
	/**
	 * Set only by the public constructor; the handler, cache, crypto and event lookups made
	 * through it would fail on an instance built with the private constructor.
	 */
	private IServerContext serverContext; 
	/**
	 * Looks up users by store, segment and id for ensureUser.
	 */
	private QueryService qs = new QueryService();//used for changePasswordExWithoutSession()
	
	@SuppressWarnings("unused")
	private PasswordService() {}
	
	public PasswordService(IServerContext baseServerContext) {
		this.serverContext = baseServerContext;
	}
	
	/**
	 * The session lives in the temporary realm, is already marked authenticated for the user and
	 * is not persisted, so changePassword can read the user back through getAuthenticatedUser.
	 * Because of its realm, changePassword does not invalidate it when the account gets disabled.
	 */
	private Session createProxySession(IUser user) {
		Session s = new Session(Session.TEMPORARY_REALM);
		s.setUserUUID(user.getUUID());
		s.setAuthenticated(true);
		s.setPersistent(false);
		return s;
	}

    /**
     * Initialize a proxy session and call changePassword on it.
     * Can be used to change password without authenticating first.
     *
     * @param user            User whose password is to be changed
     * @param loginModule     Login module which authenticates the user
     * @param oldPassword     Existing credential for authentication
     * @param newPassword     The new password
     * @param params          optional. Key-value strings as additional parameters to be passed to login 
     * module when changing password (such as workstationIP ...). Pass null if not used
     * @return {AuthResult}
     * @throws AuthenticationException
     */
    public AuthResult changePasswordWithoutSession(IUser user, ILoginModule loginModule, Password oldPassword,
        Password newPassword, Map<String, String> params)
        throws AuthenticationException
    {
	    // The proxy session is built fresh on each call, so the password change runs without a
	    // login by the user.
	    return changePassword(createProxySession(user), loginModule, oldPassword, newPassword, params);
    }
    
    /**
     * Change password for a user.
     *
     * @param ses             user session
     * @param loginModule     Login module which authenticates the user
     * @param oldPassword     Existing credential for authentication
     * @param newPassword     The new password
     * @param params          optional. Key-value strings as additional parameters to be passed to login 
     * module when changing password (such as workstationIP ...). Pass null if not used
     * @return {AuthResult}
     * @throws AuthenticationException
     */
    public AuthResult changePassword(ISession ses, ILoginModule loginModule, Password oldPassword,
        Password newPassword, Map<String, String> params)
        throws AuthenticationException
    {
	    Preconditions.checkNull(ses, "User session cannot be null");
	    Preconditions.checkNull(oldPassword, "oldPassword cannot be null");
	    Preconditions.checkNull(newPassword, "newPassword cannot be null");
	    // A blank new password is rejected here, before any handler, policy or event work takes
	    // place.
	    Preconditions.checkEmptyString(newPassword.getClearValue(), false, "newPassword cannot be empty");
	    //Do not allow to change password to the same clear text as the old password
	    if(oldPassword.getClearValue()!=null && (newPassword.getClearValue()!=null) &&
		   (oldPassword.getClearValue().length()>0) && (newPassword.getClearValue().length()>0)) {
		   // The comparison runs only when both clear values are non-empty, so a password with no
		   // clear text skips it. It throws before the try block, so no event is reported and no
		   // login account is touched; for example, changing "abc" to "abc" fails right here.
		   if(oldPassword.getClearValue().equals(newPassword.getClearValue())) {
			  throw new AuthenticationException.DeniedByPolicy("New password cannot be same as old password");
		   }
	    }
	    
	    // The cast requires the ISession to be a Session; the reload-related calls, restamping and
	    // the finally block below need the concrete type.
	    Session session = (Session) ses;
    	//Clear the user cached in session so that the current user is loaded
	session.clearCachedUser();
	IUser user = ses.getAuthenticatedUser();
        Preconditions.ensureParametersNotNull(session, newPassword, oldPassword);
        Preconditions.ensureBaseObjectsNotNull(user, loginModule);
        
        // The fl_ values record how the try block ended; null means the step was not reached. The
        // finally block uses them to decide what to write, which event to report and what to
        // rethrow.
        Boolean fl_success = null;
        Date fl_lastPwdChg = null;
        AuthenticationException fl_authnException = null;
    	boolean fl_saveUser = false;
    	Boolean fl_forceChgPwd = null;
    	
        // The access time is stamped both here and again at the end of the finally block, so a
        // slow handler call does not leave an old time on the session.
        session.restampLastAccessTime();
	    AuthResult rs = new AuthResult();
	    rs.setSession(session);
	    
	    // Set only when the handler implements IChangePasswordEx; its responses are copied into
	    // the result and its extendedCode feeds the audit event.
	    IModuleFeature.ResultEx rsEx = null;
        
        // An incomplete login module is swapped for the full cached object by UUID, so the policy
        // and capability lookups below see its complete data.
        if (!loginModule.isComplete())
	       loginModule = 
               (ILoginModule) serverContext.getCachedObjectRepository().getObjectByUUID(loginModule.getUUID());
        
        //Login policy associated with login module (could be null)
        ILoginPolicy loginPolicy = loginModule.getLoginPolicy();
        
        // Stays null when the module has no login policy or the policy handler lacks the
        // EvaluateOnChangePassword feature; every policy evaluation in this method is then
        // skipped.
        ILoginPolicyHandler.EvaluateOnChangePassword phOnChgPwd = null;
        //Look up the login policy handler that evaluates change password, if any
        if (loginPolicy != null) {
            ILoginPolicyHandler loginPolicyHandler = 
                (ILoginPolicyHandler) serverContext.getModuleHandler(loginPolicy.getObjectClass(), loginPolicy.getId());
            if (loginPolicyHandler instanceof ILoginPolicyHandler.EvaluateOnChangePassword)
                phOnChgPwd = (ILoginPolicyHandler.EvaluateOnChangePassword) loginPolicyHandler;
        }
        
        // actn1 is evaluated before the handler and actn2 only after it succeeds; the finally
        // block applies whichever is non-null to the login account, so a failed change still
        // applies actn1.
        LoginModuleBizRules.Action actn1 = null;
        LoginModuleBizRules.Action actn2 = null;
        
        try {
            // The capability check sits inside the try, so a NotImplemented failure is recorded,
            // reported as a failed change and rethrown from the finally block.
            if(!loginModule.canChangePassword())
                throw new AuthenticationException.NotImplemented("Login module " 
                                                                 + loginModule + " does not support change password");
            
            //Evaluate if policy allows to change password - (Check bad login count ...) 
            if (phOnChgPwd != null) {
                // The policy sees the user's current login account for this module before the
                // change; a refusal surfaces the policy's bad login count to the caller.
                ILoginPolicyHandler.EvalResultWithoutSideEffects prs = 
                    phOnChgPwd.evaluateBeforeChangePassword(loginPolicy, loginModule,
                            user, user.getLoginAccount(loginModule), params);
                if (!prs.allowed) {
                    AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached ae = new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached();
					throw ae.setBadLoginCount(prs.badLoginCount);
                }
            }
            
            // Rule phase 1 runs before the handler call; its action is held in actn1 and applied
            // later, not here.
            actn1 = LoginModuleBizRules.eval((short) 1, (User)user, loginModule, null);
            
            // IChangePasswordEx takes precedence over IChangePassword when a handler implements
            // both; only the Ex form returns extra responses.
            IModuleHandler handler = serverContext.getModuleHandler(EnumConstant.ObjectClass.LoginModule, loginModule.getId());
            if (handler instanceof IModuleFeature.IChangePasswordEx)
                rsEx = ((IModuleFeature.IChangePasswordEx)handler).changePasswordEx
                    (session, user, oldPassword, newPassword, params);
            
            else if (handler instanceof IModuleFeature.IChangePassword)
                ((IModuleFeature.IChangePassword)handler).changePassword 
                    (session, user, oldPassword, newPassword, params);
            else
                throw new AuthenticationException.NotImplemented("Not a valid ChangePassword handler");

    	    // These values are reached only after the handler returned normally: the force-change
    	    // flag is cleared, the change time is now, and the user must be saved.
    	    fl_success = Boolean.TRUE;
            actn2 = LoginModuleBizRules.eval((short) 2, (User)user, loginModule, null);
    	    
    	    fl_forceChgPwd = Boolean.FALSE; 
    	    fl_lastPwdChg = new java.util.Date();
	    fl_saveUser = true;
    	} catch(AuthenticationException.ChallengeResponse cr) {
    	    // A challenge leaves fl_success null, so the finally block reports no event, runs no
    	    // after-policy and saves no user; the caller gets the challenge in the result instead.
    	    rs.setChallenge(cr.getChallenge());

        } catch(AuthenticationException e) {
    	    // The failure is not rethrown here; the finally block lets the policy and rules react,
    	    // reports a failed event and then throws it.
    	    fl_success = Boolean.FALSE;
    	    fl_authnException = e;
    	    logger.warn(e);
        } catch(BaseRuntimeException e) {
            // Runtime exceptions pass through unchanged and, with fl_success still null, produce
            // no audit event.
            logger.error(e);
            throw e;
        } catch(Throwable e) {
            logger.error("Failed to change password, msg=" + e.getMessage(), e);
            // Any other throwable is wrapped in a SystemException; no event is reported for it
            // either.
            throw new SystemException("Unknown error", e);
        } finally {
    		// The account changes are made on an editable copy of the user; acUpd counts them so
    		// the login accounts are saved only when something changed. A successful change with
    		// no policy and no rule actions gives acUpd = 2 (force flag and change date).
    		IEditableUser u = user.edit();
    		LoginAccount ac = (LoginAccount) u.getLoginAccount(loginModule);
    		int acUpd = 0;
	    	if (fl_forceChgPwd != null) {
	    		acUpd ++;
	    		ac.setForceChangePwd(fl_forceChgPwd);
	    	};
            if (fl_lastPwdChg != null) {
	    		acUpd ++;
	    		ac.setLastPasswordChanged(fl_lastPwdChg);
	    	};
            //Evaluate if policy handles change password success or failure
            if (phOnChgPwd != null) {
                ILoginPolicyHandler.EvalResultWithoutSideEffects fl_loginPolicyResult = null;
                // fl_success only ever holds Boolean.TRUE, Boolean.FALSE or null, so reference
                // comparison tells the three outcomes apart.
                if (fl_success == Boolean.FALSE) {
                    fl_loginPolicyResult = phOnChgPwd.evaluateAfterChangePasswordFailed(
                            loginPolicy, loginModule, user, ac, fl_authnException, params);
                } else if (fl_success == Boolean.TRUE) {
                    fl_loginPolicyResult = phOnChgPwd.evaluateAfterChangePasswordSucceeded(
                            loginPolicy, loginModule, user, ac, params);                    
                }
                //apply policy changes into ac if any
                if (fl_loginPolicyResult != null)
                    acUpd += fl_loginPolicyResult.applyChanges(ac);
            }
            // Rule actions are applied after the policy, so a rule can override a policy change to
            // the same account.
            if (actn1 != null) acUpd += LoginModuleBizRules.apply((User)u, loginModule, ac, actn1);
            if (actn2 != null) acUpd += LoginModuleBizRules.apply((User)u, loginModule, ac, actn2);
	    	    		
	    	if (acUpd > 0) {
	    		u.setLoginAccount(loginModule, ac);
				((User)u).saveLoginAccounts();
			}
	    	
	    	// Only the success path sets this flag, so a failed or challenged change never saves
	    	// the user record.
	    	if (fl_saveUser) {
                //Saved with the server session
                UserRepository ur = new UserRepository(IUserStore.SYSTEM_STORE);
                ur.saveEditablePrincipal(
                		 J2seServerContext.getInstance().getServerSession(), u);
	    	}
	    	
	    	// After success, the session's state for this module gets the cleared force-change
	    	// flag, and the cached user is dropped so the next read loads the saved user.
	    	if (fl_success == Boolean.TRUE) {
	    		if(fl_forceChgPwd!=null) {
				    session.getLoginModuleState(loginModule).setForceChangePassword(fl_forceChgPwd.booleanValue());
	    		}
	    		session.clearCachedUser();
	    	}
	    	
	    	//Report event
	    	if (fl_success == Boolean.TRUE) {
	    		// The event is built here rather than through reportEvent so the new password can
	    		// be added before it is sent; setResponseForAudit adds the handler's extendedCode
	    		// when present.
	    		IEvent event = prepareEvent(session, EnumConstant.EventType.Password.ChangePassword, EventResult.SUCCESSFUL, null, user,
                        user, null, null, loginModule.getId(), params, setResponseForAudit(null, rsEx));
	    		// Errors while checking the policy are only logged, so the success event is still
	    		// reported.
	    		try {
	    			if(loginModule.getCachedLoginPolicy()!=null) {
		    			ILoginPolicyHandler loginPolicyHandler = (ILoginPolicyHandler) serverContext.getModuleHandler(EnumConstant.ObjectClass.LoginPolicy, loginModule.getCachedLoginPolicy().getId());
		    			if(loginPolicyHandler instanceof BasicLoginPolicy) {
		    				if(((BasicLoginPolicy)loginPolicyHandler).includePasswordInChangeResetEvent(loginModule.getCachedLoginPolicy())) {
		    					// A clone of the new password is attached, and only when the
		    					// module's BasicLoginPolicy asks for passwords in change and reset
		    					// events.
		    					event.setField("newPassword", newPassword.clone());
	        			    }
	                    }
	                }
	    		} catch(Exception e) {
	    			logger.warn("Exception occurs when preparing event", e);
	    		}
	    		// This event goes through the instance's server context, whereas reportEvent uses
	    		// the J2seServerContext singleton.
	    		serverContext.getEventService().reportEvent(event);
	    	} else if (fl_success == Boolean.FALSE) {
	    		reportEvent(session, EnumConstant.EventType.Password.ChangePassword, EventResult.FAILED, null, user,
	    				user, fl_authnException, null, loginModule != null ? loginModule.getId() : null, params, null);
	    	}
	    	
            session.restampLastAccessTime();
            
            // A failed verification gets the module id as a message argument. If the account is
            // now disabled, for example by the after-failure policy changes applied above, the
            // caller instead receives a max-failed-attempts exception and a non-temporary session
            // is invalidated.
            if (fl_authnException instanceof AuthenticationException.VerificationFailed) {
                ArrayList<String> args = new ArrayList<String>(); 
                args.add(loginModule.getId());
                fl_authnException.setMessageArgs(args);
                if (ac.getStatus() == EnumConstant.ObjectStatus.Disabled) {
                    fl_authnException = new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached();
                    String msg = "Login account for " + ac.getLoginModuleId() + " disabled for exceeding bad login attempts";
                    if (!Session.TEMPORARY_REALM.getId().equals(session.getRealmId())) {
						session.invalidate();
					    msg += "; Session iid=" + session.getIId() + " is invalidated";
                    }
				    logger.warn(msg);
                }
            }
            	
            // Rethrowing here is the only way a recorded AuthenticationException reaches the
            // caller, since its catch clause swallowed it.
            if (fl_authnException != null) 
                throw fl_authnException;
        }
        // append all other responses returned by the login module
        if (rsEx != null && rsEx.getResponses() != null) {
            // Reached only on success or challenge; the handler's extra responses are merged into
            // the result's response map.
            rs.getResponses().putAll(rsEx.getResponses());
        }
        
        return rs;
    }

    /**
     * Reset user's password by user's session.
     *
     * @param authenticatedUserSession            User session token
     * @param newPassword     The new password
     * @param otherParams     Optional additional parameters. Pass null if not used
     * @return {AuthResult} 
     * @throws AuthenticationException
     */
    public AuthResult resetPasswordByUser(ISession authenticatedUserSession, Password newPassword, 
        Map<String, String> otherParams)
        throws AuthenticationException
    {
        // The user resets their own password: the session acts as admin session, its user is the
        // target and no login module is passed.
        return resetPasswordEx(authenticatedUserSession, null, authenticatedUserSession.getUser(), newPassword, 
                               null, otherParams);
    }
    
    /**
     * Reset password for a user
     * @param admSession
     * @param loginModule
     * @param targetUser
     * @param newPassword
     * @param params Login module dependent mapping
     * @return
     * @throws AuthenticationException
     */
    public AuthResult resetPassword(ISession admSession, ILoginModule loginModule, IUser targetUser, Password newPassword, 
        Map<String, String> params)
        throws AuthenticationException
    {
        // Delegates with no password generation option.
        return resetPasswordEx(admSession, loginModule, targetUser, newPassword, null, params);
    }
    
    /**
     * Extended version of resetPassword which also accepts a password generation option.
     */
    public AuthResult resetPasswordEx(ISession admSession, ILoginModule loginModule, IUser targetUser, Password newPassword, 
        String passwordGenerationOption, Map<String, String> params)
        throws AuthenticationException
    {
        Preconditions.ensureParametersNotNull(admSession, targetUser);
        Preconditions.ensureBaseObjectsNotNull(targetUser);
        
        AuthResult rs = null;
        
        try {
            boolean canResetPwd = false;
            //Ensure loginmodule supported
            if(loginModule != null) {
                canResetPwd = ((LoginModule)loginModule).canResetPassword();
            }
            // Reset goes ahead when the module supports it or when the new password answers a
            // challenge; with a null login module only the challenge case passes this check.
            if (!newPassword.isPasswordResponseForChallenge() && !canResetPwd)
                throw new AuthenticationException.NotImplemented("Function \"Reset Password\" is not supported for userStore " + targetUser.getUserStore().getId());
        
            // From here the login module must be present, since its id goes into the command.
            Preconditions.ensureBaseObjectsNotNull(loginModule);
        
            // The reset runs as a ResetPassword admin command on the Principal class, saved with
            // the admin session, so authorization and any workflow are handled by the repository.
            ResetPasswordCommand cmd = new ResetPasswordCommand();
            cmd.setLoginModuleId(loginModule.getId());
            cmd.setUserUUID(targetUser.getUUID());
            cmd.setNewPassword(newPassword);
            cmd.setParams(params);
            if (passwordGenerationOption != null)
                cmd.setPasswordGenerationOption(passwordGenerationOption);

            // The two laps record the time taken by the command save.
            StopWatch sw = StopWatch.getInstance();
            sw.lapse("b4 ResetPwdCmd gr.save");

            Result result = gr.saveAndGetResult
                (admSession, AdminOperationTO.ActionTO.ResetPassword, EnumConstant.ObjectClass.Principal,
                                                            cmd);
            
            sw.lapse("after ResetPwdCmd gr.save");
            
            //Check Result of Save command
            if (result.getWorkflowRequest() != null) {
                rs = new AuthResult();
                rs.setSession((Session)admSession);
                rs.setWorkflowRequestId(result.getWorkflowRequest().getId());
               
            } else {
                // Otherwise the command's own AuthResult is taken, and an exception it carries is
                // rethrown so the catch clauses below handle it as if it had happened here.
                CommandResult cmdResult = (CommandResult)result.getActualResult();
                rs = (AuthResult) cmdResult.getFieldAndCast("authResult");
                
                BaseException be = cmdResult.getBaseException();
                if(be != null) {
                    //Throw the wrapped exception
                    throw be;
                }
            }

        }
        catch (AuthenticationException.ChallengeResponse cr)
        {
            // If the command returned an AuthResult before its wrapped challenge was thrown, that
            // result is kept and only gets the challenge attached.
            if (rs == null) {
            	rs = new AuthResult();
            }
            rs.setChallenge(cr.getChallenge());
            return rs;
        }
        catch (AuthenticationException e)
        {
            logger.warn(e);
            /* Exception could happen both in session context 
             * (e.g. authenticated user doing reset password on other user) and
             * in non-session context (e.g. self service) 
             * where current user is null
             */
            IUser user = (targetUser != null) ? targetUser : admSession.getAuthenticatedUser(); 
            // The failure event records the target user, the acting user and the exception's
            // message and extended message.
            reportEvent(admSession, EnumConstant.EventType.Password.ResetPassword, EventResult.FAILED, null, 
            		  user, admSession.getAuthenticatedUser(), e, e.getMessage() + "," + e.getExtendedMessage(), 
            		  loginModule != null ? loginModule.getId() : null, null, null);
            
            throw e;
        }
        catch (AuthorizationException e)
        {
            // Authorization failures are logged and rethrown without an event.
            logger.warn(e);
            throw e;
        }
        catch (BaseRuntimeException e) {
            throw e;
        }
        catch (Throwable e) {
            logger.error(e);
            throw new SystemException(e.getMessage(), e);
        }
        finally
        {
            ((Session)admSession).restampLastAccessTime();
        }
        
        // Null only if the command neither created a workflow request nor returned an authResult
        // field.
        return rs;
    }
    
        
    /**
     * 
     * @param agentSession             current session
     * @param user                     user
     * @param loginModule              target login module
     * @param credential               credential which contains password. 
     *                                 note that password must be in clear text
     * @param params                   optional parameters
     * @return                         {AuthResult}
     * @throws AuthenticationException
     */
    public AuthResult verifyPassword(ISession agentSession, IUser user, ILoginModule loginModule, ICredential credential,
        Map<String, String> params)
        throws AuthenticationException
    {
        Preconditions.ensureParametersNotNull(user, loginModule, credential);
        Preconditions.ensureBaseObjectsNotNull(user, loginModule);
        AuthResult rs = new AuthResult();
        
        // The clear value of this password is passed to the policy handler before and after
        // verification.
        Password p = credential.getPassword();
        
        // Retrieve VerifyPasswordHandler for login policy if any
        ILoginPolicy polici = loginModule.getCachedLoginPolicy();
        // Stays null when the module has no cached login policy or its handler lacks the
        // VerifyPasswordHandler feature; policy steps are then skipped.
        ILoginPolicyHandler.VerifyPasswordHandler vph = null;
        
        try {
            // verify policy is set, is of declared type and is implemented
            if(polici!=null) {
                ILoginPolicyHandler ph = null;
                ph = (ILoginPolicyHandler)serverContext.getModuleHandler(polici.getObjectClass(), polici.getId());
                if(ph instanceof ILoginPolicyHandler.VerifyPasswordHandler) {
                    vph = (ILoginPolicyHandler.VerifyPasswordHandler)ph;
                }
            }
            
            // Before handler
            //Note that Map<String, String> requires that params must be Strings. By doing so, params may not transport Java
            //objects like uuid of IHasUUID which is required for audit tracking, so we pass user.getUUID to params
            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("userUUID", user.getUUID());
            // Becomes true when the policy allowed the attempt, including when it returned no
            // result; checkPasswordExpiryPolicy records it in the login module state.
            boolean isPolicyChecked = false;
            
            // Evaluate the policy before verifying the password
            if(vph!=null) {
                // A refusal whose reason is the AccountNotEnabled class name is raised as that
                // exception with the policy remark; any other refusal becomes DeniedByPolicy
                // naming the policy id and remark.
                ILoginPolicyHandler.EvalResult ers = 
                    vph.evaluateBeforeVerifyPassword(
                        polici, user, loginModule, user.getId(), p.getClearValue(), params1); 
                
                //If any restrictions are present, return error
                if(ers!=null && !ers.allowed) {
                    if(ers.reason!= null && 
                            (AuthenticationException.AccountNotEnabled.class.getName().equals(ers.reason))) {
                        throw new AuthenticationException.AccountNotEnabled(ers.remark);
                    } else {
                        String errMsg = "Denied by policy " + polici.getId() + ", " + ers.remark;
                        throw new AuthenticationException.DeniedByPolicy(errMsg);                        
                    }
                } else {
                	isPolicyChecked = true;
                }
            }
            
	        // The handler comes from the J2seServerContext singleton, not from the instance's
	        // server context.
	        ILoginHandler handler = J2seServerContext.getInstance().getLoginHandler(loginModule.getId());
            // Verify the password; the login handler must support it
	        if(handler instanceof IModuleFeature.IVerifyPassword) {
                ((IModuleFeature.IVerifyPassword)handler).verifyPassword(agentSession, user, credential, params);
            } else {
                throw new AuthenticationException.NotImplemented("Login module " + loginModule + " does not support verify password");
            }
            // Reaching this line means the handler's verifyPassword returned without throwing.
            boolean isAuthenticated = true;

                // Success handler
                if (vph != null) {
                    // The result of the success evaluation is not used.
                    vph.evaluateAfterVerifyPasswordSucceeded(
                            polici, user, loginModule, user.getId(), p.getClearValue(), params1);
                }
                
                // After authentication is completed, check password expriy policy if exists
                checkPasswordExpiryPolicy(rs, user, loginModule, isPolicyChecked, isAuthenticated);

	        // The success event is reported only after the expiry policy has filled the result's
	        // login module state.
	        reportEvent(agentSession, EnumConstant.EventType.Password.VerifyPassword, EventResult.SUCCESSFUL, null,
	        		      user, user, null, null, loginModule.getId(), params, null);
            
        } catch(AuthenticationException.ChallengeResponse cr) {
    	    // A challenge reports no event and returns the result carrying the challenge.
    	    rs.setChallenge(cr.getChallenge());
        } catch(AuthenticationException e) {
            logger.warn(e);
            // Every authentication failure is reported first, including policy refusals raised
            // before the handler was called.
            reportEvent(agentSession, EnumConstant.EventType.Password.VerifyPassword, EventResult.FAILED, null, 
                  user, user, e, e.getMessage() + "," + e.getExtendedMessage(), loginModule.getId(), params, null);
            	
            if (vph != null) {
            	//Catch the exception and pass it to ERS, ERS may return DeniedByPolicyMaxFailedAttemptsReached (max bad
            	//attempts reached), throw this exception instead if evaluation result has it
            	HashMap<String, String> params1 = new HashMap<String, String>();
                params1.put("userUUID", user.getUUID());
            	// The after-failure evaluation receives an empty string as the password. When its
            	// reason names the max-failed-attempts class, that exception with the bad login
            	// count is thrown instead of the original one.
            	ILoginPolicyHandler.EvalResult ers = 
                    vph.evaluateAfterVerifyPasswordFailed(e, polici, user, loginModule, user.getId(), "", params1);
                if (ers != null && !ers.allowed && ers.reason != null &&
                        AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached.class.getName()
                        .equals(ers.reason))
                {
					throw new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached()
                            .setBadLoginCount(ers.badLoginCount);
				}
            }
            
            throw e;
        } catch(BaseRuntimeException e) {
            logger.error(e);
            throw e;
        } catch(Throwable e) {
            // The wrapped message keeps the original exception class name for diagnosis.
            logger.error(e.getClass().getName() + ": " + e.getMessage(), e);
            throw new SystemException(e.getClass().getName() + ": " + e.getMessage(), e);
        }
        return rs;
    }

    /**
     * Builds a single login module state and stores it as the only entry of the result's
     * loginModuleStates. Force change is the policy's force flag OR the account's own flag; for
     * example, a policy result of false with an account flag of true gives true.
     */
    private void checkPasswordExpiryPolicy(AuthResult ars, IUser user,
            ILoginModule module, boolean isPolicyChecked, boolean isAuthenticated) {
        boolean loginAccIsForceChangePwd = 
            user.getLoginAccount(module).isForceChangePwd();
        Session.LoginModuleState lmstate = new Session.LoginModuleState();
        lmstate.setLoginModuleUUID(module.getUUID());
        // With no expiry policy, only the account's force-change flag is used and no expiry
        // warning is set.
        IPasswordExpiryPolicy expPol = module.getCachedPasswordExpriyPolicy();
        if(expPol != null) {
            // call ph evaluation
            IPasswordExpiryPolicyHandler ph = (IPasswordExpiryPolicyHandler)serverContext.getModuleHandler(
                expPol.getObjectClass(), expPol.getId());
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("user", user);
            
            // The policy handler gets the user through the params map under the key "user".
            IPasswordExpiryPolicyHandler.EvalResult rs = ph.evaluate(expPol, module, null, params);
            
            lmstate.setForceChangePassword((rs.forceChangePassword || loginAccIsForceChangePwd));
            lmstate.setPasswordExpiryWarning(rs.pwdExpiryWarning);
            // Assigning the parameter here only changes the value written into this state below.
            isPolicyChecked = true;
        } else {
        	// no expiry policy - use forceChangePassword for login account
        	lmstate.setForceChangePassword(loginAccIsForceChangePwd);
        }
        lmstate.setAuthenticated(isAuthenticated);
        lmstate.setPolicyChecked(isPolicyChecked);
        // The state also tells the client whether the module supports password change.
        lmstate.setCanChangePassword(module.canChangePassword());
        ars.loginModuleStates = new SessionTO.LoginModuleState[] { lmstate.toLoginModuleStateTO() };

        
    }
    
	public AuthResult resetExternalUserPassword(ISession session, String externalUserId, ILoginModule loginModule, Password newPassword,
			String salt, Map<String, String> params) throws AuthenticationException {
		// A null salt passes this check and is then rejected by the null check below; a salt
		// containing ':' is refused first.
		validateSalt(salt);
		Preconditions.ensureParametersNotNull(session, externalUserId, loginModule, newPassword, salt);
		// The generation option defaults to ManualEntry; a passwordGenerationOption param must
		// match an enum constant name, and an unknown name makes Enum.valueOf throw
		// IllegalArgumentException before the try block.
		EnumConstant.ResetPasswordGenerationOption option = EnumConstant.ResetPasswordGenerationOption.ManualEntry;
		if(params != null && params.size() > 0) {
			String pwdGenerationOption = params.get("passwordGenerationOption");
			if(pwdGenerationOption != null) {
				option = EnumConstant.ResetPasswordGenerationOption.valueOf(pwdGenerationOption);
			}
		}
		AuthResult rs = null;
		EventResult eventResult = null;
		// Collects attributes for the audit event: pin mailer details and the option used.
		IResponse res = new Challenge();
		try {
			Preconditions.ensureBaseObjectsNotNull(loginModule);
	        ILoginHandler handler = J2seServerContext.getInstance().getLoginHandler(loginModule.getId());
	        if (!loginModule.canResetPassword())
	            throw new AuthenticationException.NotImplemented("Login module " + loginModule + " does not support reset password");
	        if (handler instanceof IResetPasswordWithPinMailerOption) {
				// No target user object is passed; the handler works from the salt and params.
				PasswordResultTO passwordResultTO = ((IResetPasswordWithPinMailerOption)handler).
					resetPassword(session, null, newPassword, option, salt, params);
				PinMailerTO pinMailer = null;
				ChallengeTO c = null;
				if(passwordResultTO != null) {
					rs = new AuthResult();
					pinMailer = passwordResultTO.getPinMailerTO();
					// The challenge carries the handler's return code and, when returned, the new
					// STPV value under "newSTPV".
					c = new ChallengeTO("", passwordResultTO.getReturnCode() != null ? passwordResultTO.getReturnCode() : null, null);
					if(passwordResultTO.getSTPV() != null) {
						c.setAttribute("newSTPV", passwordResultTO.getSTPV());
					}
					rs.setChallenge(c);
					// A pin mailer result is reported as INCONCLUSIVE with its id and status;
					// without one the reset is reported as SUCCESSFUL.
					if(pinMailer != null) {
						rs.setPinMailer(pinMailer);
						eventResult = EventResult.INCONCLUSIVE;
						res.setAttribute("pinMailerId", pinMailer.getId());
						res.setAttribute("pinMailerStatus", pinMailer.getStatus());
					} else {
						eventResult = EventResult.SUCCESSFUL;
					}
				} else {
					// When the handler returns null, a new result carries the "-1" return code.
					rs = new AuthResult();
					c = new ChallengeTO("", "-1", null);

				}
				rs.setChallenge(c);
			}
			res.setAttribute("resetPasswordOption", option.name());
			// The external user id goes into the event params as target and real actor; the acting
			// user is the session's authenticated user.
			reportEvent(session, EnumConstant.EventType.Password.ResetPassword, eventResult, externalUserId, null,
					session.getAuthenticatedUser(), null, null, loginModule.getId(), null, res);
			return rs;
		} catch (AuthenticationException e) {
			logger.warn(e);
			// Failures are reported with the exception message and extended message, then
			// rethrown.
			reportEvent(session, EnumConstant.EventType.Password.ResetPassword, EventResult.FAILED, externalUserId, null,
					session.getAuthenticatedUser(), e, e.getMessage() + "," + e.getExtendedMessage(), loginModule != null ? loginModule.getId(): null, null, null);
			throw e;
		} catch (AuthorizationException e) {
			logger.warn(e);
			throw e;
		} catch (BaseRuntimeException e) {
			logger.error(e);
			throw e;
		} catch(Throwable e) {
			logger.error(e);
			throw new SystemException(e.getMessage(), e);
		}
	}

	
	public AuthResult changeExternalUserPassword(ISession ses, ILoginModule loginModule,
			Password oldPassword, Password newPassword, String currentSTPV, String[] historicalSTPVs, 
			String salt, String externalUserId, Map<String, String> params) throws AuthenticationException {
		validateSalt(salt);
		// Unlike the stored-user change, the STPV value, salt and external user id are all
		// required; historicalSTPVs may be null.
		Preconditions.ensureParametersNotNull(ses, oldPassword, newPassword, currentSTPV, salt, externalUserId);
	    Session session = (Session) ses;
        Preconditions.ensureBaseObjectsNotNull(loginModule);
	    AuthResult rs = new AuthResult();
	        rs.setSession(session);
	    PasswordResultTO passwordResultTO = null;

	    try {
	    	
	          if(!loginModule.canChangePassword())
	                throw new AuthenticationException.NotImplemented("Login module " 
	                                                                 + loginModule + " does not support change password");
	            // The handler is cast without a type check, so a handler lacking
	            // IChangePasswordWithSaltAndSTPV raises a ClassCastException, which the last catch
	            // wraps in a SystemException.
	            ILoginHandler handler = J2seServerContext.getInstance().getLoginHandler(loginModule.getId());
	            passwordResultTO = ((IChangePasswordWithSaltAndSTPV)handler).changePasswordExternal
                    (oldPassword, newPassword, currentSTPV, historicalSTPVs, salt, externalUserId, params);
		    ChallengeTO c = null;
		    if(passwordResultTO != null) {
				rs = new AuthResult();
				// The challenge carries the handler's return code and, when returned, the new STPV
				// value under "newSTPV".
				c = new ChallengeTO("", passwordResultTO.getReturnCode() != null ? passwordResultTO.getReturnCode() : null, null);
				if(passwordResultTO.getSTPV() != null) {
					c.setAttribute("newSTPV", passwordResultTO.getSTPV());
				}
			} else {
				// A null handler result is turned into the return code "-1".
				c = new ChallengeTO("", "-1", null);

			}
		    rs.setChallenge(c);
    	
	    	// The event is SUCCESSFUL whenever the handler returns, whatever return code it gave.
	    	reportEvent(session, EnumConstant.EventType.Password.ChangePassword, EventResult.SUCCESSFUL, externalUserId, null,
	                session.getAuthenticatedUser(), null, null, loginModule.getId(), params, null);
            
        } catch(AuthenticationException.ChallengeResponse cr) {
    	    rs.setChallenge(cr.getChallenge());
    	    
        } catch(AuthenticationException e) {
    	    logger.warn(e);
            // A failed verification gets the module id as a message argument before the event is
            // reported and the exception rethrown.
            if (e instanceof AuthenticationException.VerificationFailed) {
                ArrayList<String> args = new ArrayList<String>(); 
                args.add(loginModule.getId());
                e.setMessageArgs(args);
            }
            reportEvent(session, EnumConstant.EventType.Password.ChangePassword, EventResult.FAILED, externalUserId, null, 
            		   session.getAuthenticatedUser(), e, null, loginModule != null ? loginModule.getId() : null, params, null);
            throw e;
        } catch(BaseRuntimeException e) {
            logger.error(e);
            throw e;
        } catch(Throwable e) {
            logger.error("Failed to change password, msg=" + e.getMessage(), e);
            throw new SystemException("Unknown error", e);
        }
        return rs;
	}

	public AuthResult verifyExternalUserPassword(ISession session, String userId, ILoginModule loginModule,
			ICredential credential, String salt, String STPV, Map<String, String> params)
			throws AuthenticationException {
		validateSalt(salt);
		// The session is not checked here; it is only used for the actor in the events.
		Preconditions.ensureParametersNotNull(userId, loginModule, credential, salt, STPV);
        Preconditions.ensureBaseObjectsNotNull(loginModule);
        AuthResult rs = new AuthResult();
		PasswordResultTO passwordResultTO = null;
		
		try {
			ILoginHandler handler = J2seServerContext.getInstance().getLoginHandler(loginModule.getId());
			// A handler without IVerifyPasswordWithSaltAndSTPV leaves the result null, which
			// yields the return code "-1".
			if(handler instanceof IVerifyPasswordWithSaltAndSTPV) {
				passwordResultTO = ((IVerifyPasswordWithSaltAndSTPV)handler).
					verifyPasswordExternal(credential, salt, STPV, params);
			}
			rs = new AuthResult();
			ChallengeTO c = null;
			String retCode = null;
			if(passwordResultTO != null) {
				retCode = passwordResultTO.getReturnCode() != null ? passwordResultTO.getReturnCode() : null;
				c = new ChallengeTO("", retCode, null);
			} else {
				c = new ChallengeTO("", "-1", null);

			}
			rs.setChallenge(c);
			// Only the return code "0" counts as verified. When no user id was passed, the id
			// found by the handler is used for the event and returned to the client on the
			// challenge.
			if(retCode != null && retCode.equals("0")) {//Verified
				if(userId == null || userId.length() == 0) {
					if(passwordResultTO.getUserId() != null) {
						userId = passwordResultTO.getUserId();
						rs.getChallenge().setAttribute("userId", userId);//userId should be set to challenge for client side
					}
				}
				reportEvent(session, EnumConstant.EventType.Password.VerifyPassword, EventResult.SUCCESSFUL, userId, null,
						session.getAuthenticatedUser(), null, null, loginModule.getId(), null, null);
			} else {
				// Any other code, such as "-1", is reported as a failed verification naming the
				// code.
				reportEvent(session, EnumConstant.EventType.Password.VerifyPassword, EventResult.FAILED, userId, null,
						session.getAuthenticatedUser(), null, "Verified failed, the return code=" + retCode, loginModule.getId(), null, null);
			}
			return rs;
		} catch(AuthenticationException e) {
			logger.warn(e);
            // Exceptions thrown by the handler are reported as failures with their messages and
            // rethrown.
            reportEvent(session, EnumConstant.EventType.Password.VerifyPassword, EventResult.FAILED, userId, null, 
                     session.getAuthenticatedUser(), e, e.getMessage() + "," + e.getExtendedMessage(),
                     loginModule.getId(), params, null);
			throw e;
		} catch (BaseRuntimeException e) {
			logger.error(e);
			throw e;
		} catch(Throwable e) {
			logger.error(e);
			throw new SystemException("Unknown error", e);
		}
	}

	/**
	 * Unlock/Activate a locked loginaccount. The targetuser is locked if the loginAccount is not Activated
	 * 
	 */
	
	public AuthResult unlockLoginAccount(ISession admSession, ILoginModule loginModule, IUser targetUser, Map<String, String> params)
        throws AuthenticationException
    {
        AuthResult rs = new AuthResult();
        
        // The unlock sets the account status for this module and user to Activated through an
        // EditLoginAccountStatus command on the Principal class.
        ModifyLoginAccountCommand cmd = new ModifyLoginAccountCommand();
        cmd.setStatus(EnumConstant.ObjectStatus.Activated);
        cmd.setLoginModuleId(loginModule.getId());
        cmd.setUserUUID(targetUser.getUUID());
        
        Result result = gr.saveAndGetResult
            (admSession, AdminOperationTO.ActionTO.EditLoginAccountStatus, EnumConstant.ObjectClass.Principal, cmd);
        // A workflow request means the change is pending; the result only carries its id and the
        // session.
        if (result.getWorkflowRequest() != null) {
            rs = new AuthResult();
            rs.setSession((Session)admSession);
            rs.setWorkflowRequestId(result.getWorkflowRequest().getId());
            
        } else {
            CommandResult cmdResult = (CommandResult)result.getActualResult();
            BaseException be = cmdResult.getBaseException();
            // An exception carried by the command result is wrapped in a JavaRuntimeException
            // rather than rethrown as is.
            if(be != null) {
                throw new SystemException.JavaRuntimeException(be.getMessage(), be);
            }
        }
        
        return rs;
    }
    /**
     * Applies the given account status maps for the user as one EditLoginAccountStatus command on
     * the User class, with the same workflow and exception handling as unlockLoginAccount.
     */
    public AuthResult modifyAccountStatus(ISession admSession, IUser user, Map<String, String> modifiedAuthnAccounts,
                                          Map<String, String> modifiedLoginAccounts, Map<String, String> params)
    throws AuthenticationException
    {
        AuthResult rs = new AuthResult();
        ModifyLoginAccountCommand cmd = new ModifyLoginAccountCommand();
        cmd.setModifiedAuthnAccounts(modifiedAuthnAccounts);
        cmd.setModifiedLoginAccounts(modifiedLoginAccounts);
        cmd.setUserUUID(user.getUUID());
        
        Result result = GenericRepository.getInstance().saveAndGetResult
        (admSession, AdminOperationTO.ActionTO.EditLoginAccountStatus, EnumConstant.ObjectClass.User, cmd);
        if (result.getWorkflowRequest() != null) {
            rs = new AuthResult();
            rs.setSession((Session)admSession);
            rs.setWorkflowRequestId(result.getWorkflowRequest().getId());
            
        } else {
            CommandResult cmdResult = (CommandResult)result.getActualResult();
            BaseException be = cmdResult.getBaseException();
            if (be != null) {
                throw new SystemException.JavaRuntimeException(be.getMessage(), be);
            }
        }
        
        return rs;
    }
    
	/**
	 * Builds the event with prepareEvent and sends it through the J2seServerContext event service.
	 */
	private void reportEvent(ISession session, EnumConstant.EventTypeTO type, EventResult result, String externalUserId, IHasUUID target, IHasUUID actor,
            AuthenticationException e, String message, String loginModuleId, Map params, IResponse res) {
		IEvent event = prepareEvent(session, type, result, externalUserId, target, actor, e, message, loginModuleId, params, res);
		
		J2seServerContext.getInstance().getEventService().reportEvent(event);
	}
		
        /**
         * Assembles a PasswordEvent from the session, event type, result, target and actor, then
         * adds the exception, message and params when given. The response object is converted into
         * event response data and the login module id is added as an event field.
         */
        public static IEvent prepareEvent(ISession session, EnumConstant.EventTypeTO type, EventResult result,
                String externalUserId, IHasUUID target, IHasUUID actor,
                AuthenticationException e, String message, String loginModuleId, Map params, IResponse res) {
                PasswordEvent pe = new PasswordEvent(session);
                
                pe.setBaseEventInfo(EnumConstant.EventCategoryTO.Password, type, target, actor, result);
                if(e!= null) {
                    pe.setBaseRuntimeException(e);
                }
                if(message != null) {
                    pe.setMessage(message);
                }
                
                // A null params map is replaced so the external user entries below can always be
                // written.
                if(params == null) {
                    params = new HashMap();
                }
                // The external user id is written as both targetId and realActorId, into the map
                // passed in, unless a targetId is already present.
                if(externalUserId != null && externalUserId.length() > 0 && params.get("targetId")==null) {// external user id as target and actor
                    params.put("targetId", externalUserId);
                    params.put("realActorId", externalUserId);

                }
                
                pe.setParams(params);
                
                // An empty Challenge is used when no response was given, so toEventResponseData
                // always receives an object.
                if(res == null) {
                    res = new Challenge();
                }
                res = pe.toEventResponseData(res);
                IEvent event = pe.toEvent(res);
                
                if(loginModuleId != null) {
                    event.setField("loginModuleId", loginModuleId);
                }
                return event;
        }
    
    /**
     * Null and empty salts are accepted; any salt containing ':' is rejected, for example "ab:cd"
     * throws IllegalArgumentException.
     */
    private void validateSalt(String salt) {
    	if(salt != null && salt.length() > 0) {
		    if(salt.indexOf(":") != -1) {
			    throw new IllegalArgumentException(" ':' is not allowed in salt");
		    }
	    }
    }
    
    /**
     * Returns a new Challenge holding the handler's extendedCode as "extResultCode", discarding
     * the res passed in; otherwise res is returned unchanged, so null stays null.
     */
    public static IResponse setResponseForAudit(IResponse res, IModuleFeature.ResultEx rsEx) {
    	// check on existence of extendedCode from ResultEx 
        if (rsEx != null && rsEx.getResponses().get("extendedCode") != null) {
        	res = new Challenge();
        	res.setAttribute("extResultCode", rsEx.getResponses().get("extendedCode").getStringValue());
        }
        return res;
    }


	public AuthResult setPasswordHistory(ISession admSession, ILoginModule loginModule, String externalUserId, IUser targetUser, 
	        ICredential[] passwords, Map<String, String> params) throws AuthenticationException {
	    // Requires a non-null login module and passwords array, since both are read here.
	    logger.info("setPasswordHistory: loginModuleId=" + loginModule.getId() + " userId=" + externalUserId + " #pwds=" + passwords.length);

        // Only handlers with ITransformPasswordsForStorage can transform passwords into their
        // stored form; others get NotImplemented.
        ILoginHandler h = serverContext.getLoginHandler(loginModule.getId());
        IModuleFeature.ITransformPasswordsForStorage h2 = null;
        if (h instanceof IModuleFeature.ITransformPasswordsForStorage)
            h2 = (IModuleFeature.ITransformPasswordsForStorage)h;
        else
            throw new AuthenticationException.NotImplemented("No ITransformPasswordsForStorage handler for module " + loginModule.getId());
            
        AuthResult rs = new AuthResult();
        LoginModulePasswordHistory lmph = null;
        UserAuthStateRepository repo = new UserAuthStateRepository(serverContext); 
        // Three passwords are kept when there is no target user or the module has no password
        // quality policy.
        int numToStore = 3;
        // History is loaded, or newly created, only for a target user; without one the passwords
        // are transformed and returned but nothing is stored.
        if (targetUser != null) {
        	lmph = repo.getPasswordHistory(targetUser, loginModule);
        	if (lmph == null) {
                lmph = LoginModulePasswordHistory.newInstance(targetUser, loginModule);
            }
        	
            // get existing number of previous passwords to return back to the caller 
            int previousCount = lmph.getPreviousPasswords().length;
            // The count before any change is returned as "previousCount".
            rs.getResponses().put("previousCount", new BasicType(Integer.valueOf(previousCount)));
            
        	// An incomplete policy object is replaced by the full cached one before its keep count
        	// is read.
        	PasswordQualityPolicy pol = (PasswordQualityPolicy) loginModule.getAttributeBaseObjectValue("_PasswordQualityPolicy");
        	if (pol != null) {
        		if (!pol.isComplete())
                	pol = (PasswordQualityPolicy) 
                		serverContext.getCachedObjectRepository().getObjectByUUID(pol.getUUID());
        		numToStore = pol.getNumOfPasswordsToKeep();
        	} else {
        		logger.info("No password quality policy associated with login module " + loginModule.getId() + ", default number of passwords stored = " + numToStore);
        	}
        }
        // Both flags are on only for the exact string "true".
        boolean simulation = params != null && "true".equals(params.get("simulation"));
        boolean returnFailureDetails = params != null && "true".equals(params.get("returnFailureDetails"));
        boolean completed = false;
        
        String[] tpins = new String[passwords.length];
        // The memento returned by init is passed to every transform call and then to shutdown.
        Object memento = h2.transformPasswordInit(targetUser, params);
        // With failure details, each password is transformed independently; a failure leaves "" in
        // its slot and records its code and fault string. For three passwords where the second
        // fails: fails = 1, the second slot is "", and nothing is stored.
        if (returnFailureDetails) {
        	String[] faultCodes = new String[tpins.length];
        	String[] faultStrings = new String[tpins.length];
        	int fails = 0;
        	for (int i = 0; i < passwords.length; i++) {
        		try {
	                tpins[i] = "";
	                faultStrings[i] = "";
	                faultCodes[i] = "";
	        		String tp = h2.transformPassword(memento, targetUser, passwords[i], params);
	                tpins[i] = tp;
        		} catch (AuthenticationException e) {
        			fails++;
        			faultCodes[i] = "" + e.getCode();
        			faultStrings[i] = MapSerializer.buildFaultString(e);
        		} 
        	}
	        h2.transformPasswordShutdown(memento);
	        rs.getResponses().put("transformedPasswords", new BasicType(tpins));
	        completed = fails == 0;
	        if (fails > 0) {
	        	rs.setChallenge(new ChallengeTO());
	        	rs.getChallenge().setAttribute("faultCodes", new BasicType(faultCodes));
	        	rs.getChallenge().setAttribute("faultStrings", new BasicType(faultStrings));
	        }
        } else {
	        // Without failure details, the first failure propagates to the caller, and the finally
	        // block still shuts the transform down.
	        try {
	            for (int i = 0; i < passwords.length; i++) {
	                tpins[i] = h2.transformPassword(memento, targetUser, passwords[i], params);
	            }
	        } finally {
	            h2.transformPasswordShutdown(memento);
	        }
	        rs.getResponses().put("transformedPasswords", new BasicType(tpins));
	        completed = true;
        }
        
        // History is written only for a real run, with a target user, when every password was
        // transformed. Each transformed password is set as current in array order, with numToStore
        // + 1 as the second argument; for example, a keep count of 3 passes 4.
        if (!simulation && lmph != null && completed) {
        	for (int i = 0; i < passwords.length; i++) {
                lmph.setCurrentPassword(new Password(tpins[i]), numToStore + 1);
            }
            
            // save history
            repo.savePasswordHistory(lmph);

	        Challenge res = new Challenge();
	        // The count after the update is returned as "currentCount".
	        rs.getResponses().put("currentCount", new BasicType(Integer.valueOf(lmph.getPreviousPasswords().length)));
	        
	        String message = "SetPasswordHistory module=" + loginModule.getId() + " pwds=" + passwords.length;
	        // A success event is reported only when the history was stored.
	        reportEvent(admSession, EnumConstant.EventType.Password.SetPasswordHistory, EventResult.SUCCESSFUL, externalUserId,
	            targetUser, admSession.getUser(), null, message, loginModule.getId(), params, res);
        }
        return rs;
    }

	public AuthResult changePasswordExWithoutSession(ISession agentSessionToken, String userStoreId, 
		String segmentId, String userId, String loginModule, String oldPassword, String newPassword, 
		ChallengeTO challenge, Map<String, String> params) 
	{
        IServerContext cx = J2seServerContext.getInstance();
	    try {
    		// The user is found with the agent session's token; an empty segment id is treated as
    		// null and a missing user raises QueryException.
    		IUser user = ensureUser(agentSessionToken, userStoreId, segmentId, userId);
    		ILoginModule lm = ensureLoginModule(cx, agentSessionToken, loginModule);
    		
            Password pw1 = new Password(oldPassword);
            // With a challenge, the new password is wrapped as the response to it.
            Password pw2 = (challenge != null) 
                ? Password.newResponseForChallenge(newPassword, challenge)
                : new Password(newPassword);
    	    // The change goes through the context's PasswordService and a proxy session, so the
    	    // user need not be logged in.
    	    AuthResult rs1 = cx.getPasswordService().changePasswordWithoutSession(user, lm, pw1, pw2, params);
    	    
    	    if (rs1 != null) {
    	    	return rs1;
    	    }
    	    else {
    	    	return null;
    	    }
	    } catch(BaseRuntimeException e) {
	    	logger.error(e);
	    	throw e;
	    } catch(Throwable e) {
	    	logger.error(e);
	    	throw new SystemException("Unknown error", e);
	    }
	}
	
    private IUser ensureUser(ISession agentSessionToken, String userStoreId, String segmentId, String userId) {
        // An empty segment id means no segment.
        if (segmentId != null && segmentId.length() == 0) segmentId = null;
        IUser u = qs.find_UserById(agentSessionToken.toSessionTO().getSessionToken(), userStoreId, segmentId, userId);
        if (u == null)
            throw new QueryException("User not found for storeId="+userStoreId+" segmentId="+segmentId+" userId="+userId);
        return u;
    }
    
    private ILoginModule ensureLoginModule(IServerContext cx, ISession agentSession, String loginModule) {
        // The login module is looked up by id in the cached object repository; a missing id raises
        // QueryException.
        ILoginModule lm = (ILoginModule) cx.getCachedObjectRepository()
              .getObjectById(EnumConstant.ObjectClass.LoginModule, loginModule, null);
        if (lm == null)
            throw new QueryException("Login module not found");
        return lm;
     }
    
    /**
     * Generate a random password following the given mask, using random bytes from the crypto service.
     */
    public String generateRandomPassword(ISession session, String passwordMask, String exclusion, 
        String keyProviderId, Map<String, String> params) 
    {
        try {
            // The mask length is the password length; one random byte is fetched per position.
            int length = passwordMask.length();
            
            char[] ca = new char[length];

            byte[] secureRandom = serverContext.getCryptoService().getSecureRandom(keyProviderId, length, params);
            for (int i = 0; i < length; i++) {
                char maskType = passwordMask.charAt(i);
                // Each mask character selects a character list with the excluded characters
                // removed; an empty list would make the modulo below divide by zero, which is
                // wrapped in a SystemException.
                String charlist = CryptoUtilEx.getCharListByMaskType(maskType, exclusion);
                
                // A list of one character makes that position fixed, so it is only warned about.
                if (charlist.length() == 1)
                    logger.warn("Password character at position '"+i+"' not random. Exclusion '"+exclusion+"' has excluded all characters in mask type '"+maskType+ "' except for '" + charlist + "'");
                
                // Masking with 0xFF turns the signed byte into 0 to 255 before the modulo; for
                // example, byte -3 becomes 253, and with a list of 10 characters picks index 3.
                ca[i] = charlist.charAt((secureRandom[i]&0xFF) % charlist.length()); 
            }
            return new String(ca);

        } catch(BaseRuntimeException e) {
            logger.error(e);
            throw e;
        } catch(Throwable e) {
            logger.error(e);
            throw new SystemException("Unknown error", e);
        }
    }
    
}
