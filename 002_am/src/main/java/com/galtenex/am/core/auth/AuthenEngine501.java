/*
 * Runs the login flow for one session in a realm. It resolves the realm, finds the user's UUID
 * through the realm's lookup handler, optionally applies risk evaluation and location and time
 * restrictions, then checks or assigns the user's account for this realm. It then walks the
 * realm's login modules in order. State between calls lives in the Session: modules already marked
 * authenticated are skipped, and session flag 2 records that restrictions were checked, so a
 * repeat call on the same session continues from the first module not yet passed. Outcomes other
 * than success, including challenges and requests for the next module, are thrown as
 * AuthenticationException subclasses. The results of each module are merged into one ResultEx,
 * returned once the last module passes or a contextual policy calls the login sufficient.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.accmgmt.IAccessRestriction;
import com.galtenex.am.core.accmgmt.IAccessRestrictionHandler;
import com.galtenex.am.core.accmgmt.LocationRestriction;
import com.galtenex.am.core.accmgmt.TimeRestriction;
import com.galtenex.am.core.auth.contextual.IContextualAuthnPolicy;
import com.galtenex.am.core.auth.contextual.IContextualAuthnPolicyHandler;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Authentication engine implementation.
 */
public class AuthenEngine501 {
    
    public static enum Requirement {
        REQUIRED, REQUISITE, OPTIONAL, SUFFICIENT
    }
    
    static Logger logger = Logger.getLogger(AuthenEngine501.class);
    
    /**
     * Used only to render the account start and end times inside AccountTimeInvalid messages.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Login using the specified parameters
     */
    public IModuleFeature.ResultEx login(Session session, Map<String, String> params) 
    throws AuthenticationException {
        
        // Each sw.lapse call below marks the end of a stage (realm found, lookup, restrictions,
        // each module login) for timing.
        StopWatch sw = StopWatch.getInstance();
        
        BaseServerContext cx = J2seServerContext.getInstance();
        
        // A null or empty realm id falls back to the system realm, so a session with realmId "" is
        // authenticated against "SystemRealm".
        String realmId = session.getRealmId();
        if (realmId == null || realmId.length() == 0) {
            realmId = "SystemRealm";
        }
        
        IAuthnRealm realm = (IAuthnRealm) RealmRepository.getInstance().getCachedAuthnObjectById(
                EnumConstant.ObjectClass.AuthnRealm, realmId);
        // An unknown realm fails before the session is touched, so no lookup or module state
        // changes for a bad realm id.
        if (realm == null) {
            throw new AuthenticationException.NotImplemented("Realm not found for realmId=" + realmId);
        }
        
        IModuleFeature.ResultEx result = new IModuleFeature.ResultEx();
        
        sw.lapse("Found realm");
        logger.trace("Realm " + realm.getId() + " found");
        
        // lookup userid
        LookupResult lto = null; // no userUUID 
        // Lookup runs only for a session not yet identified, and it stores the user's UUID on the
        // session. lto stays null when the user was identified on an earlier call, or when the
        // handler lacks the extended interface. Every doLogin call below receives that value.
        if (!session.isUserIdentified()) {
            String lookupModuleId = realm.getCachedLookupModule().getId();
            
            ILookupHandler h = cx.getLookupHandler(lookupModuleId);
            if (h == null) {
                throw new AuthenticationException.NotImplemented("No lookup handler found for id=" + lookupModuleId);
            }
            // run lookup
            long startTime = 0, endTime = 0;
            if (h instanceof ILookupHandler.ILookupHandlerEx) {
                lto = doLookupEx(
                        (ILookupHandler.ILookupHandlerEx)h, realm, session, params);
            }
            else if (h instanceof ILookupHandler) {
                doLookup(h, realm, session, params);
            }
            
            sw.lapse("lookup ok");
            logger.trace("lookup " + lookupModuleId + ", userUUID=" + session.getUserUUID());
        }

        // do advanced restrictions check
        if (realm.isAdvancedLoginRestrictionCheckEnabled()) {
            // When advanced checks are on, risk evaluation runs on every call, while the location
            // and time restrictions are guarded by flag 2 and run once per session.
            BasicLoginRiskPolicy.evaluateRisk(session); //perform risk evaluation
            // flag 2: login restrictions already checked
            if (!session.testFlag(2)) {
                checkLoginRestrictions(cx, session);
            }
            sw.lapse("advRestrictions checked");
        }

        // by this time, session.user is loaded; user is session.getUser()
        // check if the realm account is assigned to the user
        IAuthnAccount authnAccount = 
            session.getUser().getAuthnAccount(realm.getId());
        // An existing account must pass three checks in this order: realm assignment (waived for
        // public realms), Activated status, then the start and end time window.
        if (authnAccount != null) {
            // check realm assignment
            if (!realm.isPublic()
                    && !authnAccount.isRealmAssigned()) {
                throw new AuthenticationException.RealmNotAssigned("Realm has not been assigned for realmId=" + realmId);
            }
            
            // realm object must be activated to be able to join IDA session
            if (authnAccount.getStatus() != EnumConstant.ObjectStatus.Activated) {
                throw new AuthenticationException.AccountNotEnabled(
                        "Realm account is not active: status=" + authnAccount.getStatus().name());
            }
            
            // realm account must be started and not expired to be able to join IDA session
            Date now = new Date();
            // A null start or end time leaves that side of the window open. For example, a start
            // time of 10:00 checked at 09:59 throws AccountTimeInvalid with a "not ready" message.
            if (authnAccount.getStartTime() != null) {
                if (now.before(authnAccount.getStartTime())) {
                    throw new AuthenticationException.AccountTimeInvalid("Realm account is not ready: "
                            + " start time=" + calendarDateFormat.format(authnAccount.getStartTime()));
                }
            }
            if (authnAccount.getEndTime() != null) {
                if (now.after(authnAccount.getEndTime())) {
                    throw new AuthenticationException.AccountTimeInvalid("Realm account is expired: "
                            + "end time= " + calendarDateFormat.format(authnAccount.getEndTime()));
                }
            }
        }
        else {
            // if realm is public, assign
            if (realm.isPublic()) {
                // With no account for this realm, a public realm gets one on the fly. It is
                // fetched with the flag true, marked realm-assigned and stored back on the user,
                // so the next call takes the existing-account branch.
                authnAccount = ((User) session.getUser()).getAuthnAccount(realm.getId(), true);
                ((AuthnAccount) authnAccount).setRealmAssigned(Boolean.TRUE);
                ((User) session.getUser()).setAuthnAccount(realm.getId(), (AuthnAccount) authnAccount);
            }
            else {
                // A non-public realm with no account for the user is rejected outright.
                throw new AuthenticationException.RealmNotAssigned("Realm is not assigned for realmId=" + realmId);
            }
        }
        
        List<ILoginModule> modules = realm.getCachedLoginModules();
        // Modules run in the realm's configured order. Index i is also passed to the contextual
        // policy and used to build the 1-based position of the next module.
        for (int i = 0; i < modules.size(); i++) {
            ILoginModule login = modules.get(i);
            Session.LoginModuleState state = session.getLoginModuleState(login.getId());
            // if the module is passed, skip it
            if (state.isAuthenticated()) {
                continue;
            }
            
            IModuleHandler h = this.getModuleHandler(login.getId());
            logger.trace("module=" + login.getId() + " #" + i);
            
            // A handler that can prepare a login may return a challenge. Any non-null challenge
            // aborts this call with a ChallengeResponse, and the module is not attempted until the
            // client calls again.
            if (h instanceof IModuleFeature.IPrepareLogin) {
                Challenge challenge = mayGenerateChallenge(h, session, params);
                if (challenge != null) {
                    throw AuthenticationException.ChallengeResponse.newInstance(challenge.toChallengeTO());
                }
            }
            
            // do login
            result.putAll(
                doLogin(login, h, session, params, lto));
            
            sw.lapse("login ok");
            
            // contextual policy evaluation
            IContextualAuthnPolicy contextualAuthnPolicy = realm.getCachedContextualAuthnPolicy();
            // The policy is evaluated after every successful module. A denied result throws, and a
            // sufficient result marks the session authenticated and returns at once, skipping any
            // remaining modules. A null result, or one neither denied nor sufficient, continues
            // normally.
            if (contextualAuthnPolicy != null) {
                IContextualAuthnPolicyHandler policyHandler = 
                    (IContextualAuthnPolicyHandler)cx.getModuleHandler(
                            contextualAuthnPolicy.getObjectClass(), contextualAuthnPolicy.getId());
                
                IContextualAuthnPolicyHandler.EvalResult evalResult = 
                    policyHandler.evaluateAfterLogin(contextualAuthnPolicy, session, i, params);
                if (evalResult != null) {
                    if (evalResult.denied) {
                        throw new AuthenticationException.DeniedByPolicy(
                                "Denied by Contextual Authentication Policy, reason=" + evalResult.reason + ", remark=" + evalResult.remark);
                    } else if (evalResult.sufficient) {
                        session.setAuthenticated(true);
                        return result;
                    }
                }
            }
            
            // Check if all modules are passed
            if (i == modules.size() - 1) {
                // The session is marked authenticated only after the last module in the list has
                // passed in this or an earlier call.
                session.setAuthenticated(true);
            }
            else {
                // prepare next module
                // 1. obtain next login module's id
                login = modules.get(i + 1);
                
                // 2. get handler of this next login module
                ILoginModule module = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule,
                        login.getId());
                IModuleHandler nextHandler = this.getModuleHandler(login.getId());

                // The next module's cached definition decides what happens next. If it cannot
                // generate a challenge, this call stops with NextLoginModuleRequired, carrying any
                // challenge from its prepareLogin. Otherwise the challenge is generated here by
                // running its login.
                if (!module.canGenerateChallenge()) {
                    // this next module does not generate challenge
                    Challenge challenge = null;
                    if (nextHandler instanceof IModuleFeature.IPrepareLogin) {
                        logger.trace("Call " + module.getId() + " to prepare login");
                        challenge = mayGenerateChallenge(nextHandler, session, params);
                    }
                    
                    sw.lapse("prepareLogin ok");
                    // The position reported is 1-based. After the first module passes (i = 0), the
                    // client is told module 2, which is the one at index 1.
                    throw new AuthenticationException.NextLoginModuleRequired(
                            i + 2, login.toLoginModuleTO(), challenge != null ? challenge.toChallengeTO() : null);
                }
    
                 {
                    // immediately generate challenge
    
                    logger.trace("Call " + module.getId() + " to generate challenge");
                    // The next module is run with a placeholder credential so that it produces its
                    // challenge. Its return value is discarded, and if it returns normally the
                    // loop goes on to that module.
                    session.withCredential(new UserCredential((String) null)); // use dummy credential
                    doLogin(login, nextHandler, session, params, lto);
    
                    sw.lapse("genChal ok");
                }
            }
        }
        
        return result;
    }

    /**
     * Resolves the handler registered for a login module id. It throws NotImplemented instead of
     * returning null, so callers can use the result directly.
     */
    IModuleHandler getModuleHandler(String loginModuleId) throws AuthenticationException.NotImplemented {
        
        BaseServerContext cx = J2seServerContext.getInstance();
        IModuleHandler h = cx.getModuleHandler(EnumConstant.ObjectClass.LoginModule, loginModuleId);
        if (h == null) {
            throw new AuthenticationException.NotImplemented("No login handler found for id=" + loginModuleId);
        }
        
        return h;
    }

    /**
     * Asks a plain lookup handler for the user's UUID and stores it on the session. A null UUID
     * becomes UserNotFound with message args in the order user id, lookup module id, realm id.
     * Nothing is returned, so login keeps a null LookupResult on this path.
     */
    private void doLookup(ILookupHandler h, IAuthnRealm realm, Session session, Map<String, String> params)
            throws AuthenticationException {
        String uuid = h.lookup(session.getUserId(), session.getCredential(), params);
        if (uuid == null) {
            String lookupModuleId = realm.getCachedLookupModule().getId();
            String realmId = realm.getId();
            ArrayList<String> msgArgs = new ArrayList<String>(); 
            msgArgs.add(session.getUserId());
            msgArgs.add(lookupModuleId);
            msgArgs.add(realmId);
            AuthenticationException.UserNotFound authnExc = new AuthenticationException.UserNotFound(
                    "User id '" + session.getUserId() +  "' not found using '" +
                    lookupModuleId + "' module in '" + realmId + "'");
            authnExc.setMessageArgs(msgArgs);
            throw authnExc;
        }
        session.setUserUUID(uuid);
    }

    /**
     * Extended lookup: a null LookupResult and a result with a null UUID are both treated as user
     * not found, with the same message and args as doLookup. On success the UUID goes to the
     * session and the whole result is returned for later module logins.
     */
    private LookupResult doLookupEx(ILookupHandler.ILookupHandlerEx h, IAuthnRealm realm, Session session, Map<String, String> params)
    throws AuthenticationException {
        
        String uuid = null;
        LookupResult lto = h.lookupEx(session.getUserId(), session.getCredential(), params);
        uuid = lto != null ? lto.getUserUUID() : null;
        
        if (uuid == null) {
            String lookupModuleId = realm.getCachedLookupModule().getId();
            String realmId = realm.getId();
            ArrayList<String> msgArgs = new ArrayList<String>(); 
            msgArgs.add(session.getUserId());
            msgArgs.add(lookupModuleId);
            msgArgs.add(realmId);
            AuthenticationException.UserNotFound authnExc = new AuthenticationException.UserNotFound(
                    "User id '" + session.getUserId() +  "' not found using '" +
                    lookupModuleId + "' module in '" + realmId + "'");
            authnExc.setMessageArgs(msgArgs);
            throw authnExc;
        }
        session.setUserUUID(uuid);
        
        return lto;
    }
    
    /**
     * @return can be null, if login can be proceeded directly.
     */
    private Challenge mayGenerateChallenge(IModuleHandler h, Session session, Map<String, String> params)
    throws AuthenticationException {
        // Returns null when the handler does not support login preparation, as well as when
        // prepareLogin itself yields no challenge.
        Challenge challenge = null;
        
        if (h instanceof IModuleFeature.IPrepareLogin) {
            challenge = ((IModuleFeature.IPrepareLogin)h).prepareLogin(session, session.getCredential(), params);
        }
        
        return challenge;
    }
    
    /**
     * Do login on the specified <code>IModuleHandler</code>.
     * 
     * @param session
     * @param params
     * @param h
     * @param login
     * @return result of the login on this module.
     */
    private IModuleFeature.ResultEx doLogin(ILoginModule login, IModuleHandler h, Session session, Map<String, String> params, LookupResult lto)
    throws AuthenticationException {
        // The module is looked up again in the repository cache by id, so AuthenticationService
        // gets the cached definition rather than the passed instance.
        BaseServerContext cx = J2seServerContext.getInstance();
        ILoginModule module = (ILoginModule)
            RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, login.getId());

        return AuthenticationService.doLogin(cx, session, module, h, params, lto);
    }

    /////// advanced login restrictions
    
    /**
     * @param cx
     * @param session
     * @throws AuthenticationException
     */
    private void checkLoginRestrictions(IServerContext cx, Session session) throws AuthenticationException {
        // Restrictions run in this order: the user's location, then the user's time, then the same
        // two sets from the parent segment when the user has a non-empty parent UUID. The first
        // unfulfilled restriction throws DeniedByPolicy, and flag 2 is set only when all of them
        // pass.
        User user = (User)session.getUser();
        evalLoginRestrictions(null, cx, "UserLocationRestrictions", user.getLocationRestrictionUUIDs(), session);
        evalLoginRestrictions(null, cx, "UserTimeRestrictions", user.getTimeRestrictionUUIDs(), session);
        
        if (user.getParentUUID() != null && user.getParentUUID().length() > 0) {
            Segment seg = (Segment)QueryUtil.getCompleteObject(user.getParentUUID());
            evalLoginRestrictions(null, cx, "SegmentLocationRestrictions", seg.getLocationRestrictionUUIDs(), session);
            evalLoginRestrictions(null, cx, "SegmentTimeRestrictions", seg.getTimeRestrictionUUIDs(), session);
        }
        // mark login restrictions as checked
        session.setFlag(2);
    }
    
    /**
     * @param accumulateResult - if not null deny/allow check result is accumulated and no exception is thrown
     * @param cx
     * @param scope
     * @param uuids
     * @param session
     * @throws AuthenticationException
     */
    private void evalLoginRestrictions(IAccessRestrictionHandler.UsingDenyAllowRules.Result accumulateResult, IServerContext cx, String scope, String[] uuids, Session session) throws AuthenticationException {
        // A null UUID array means no restrictions for that scope. Every caller here passes a null
        // accumulator, so each unfulfilled restriction throws immediately, with the scope name in
        // the message.
        if (null == uuids) {
            return;
        }
        for (String uuid : uuids) {
            IServerContext serverContext = J2seServerContext.getInstance();
            IAccessRestriction restriction = (IAccessRestriction) 
                serverContext.getCachedObjectRepository().getObjectByUUID(uuid);
            // UUIDs that do not resolve in the cached repository are logged and skipped rather
            // than failing the login.
            if (restriction == null) {
               logger.warn("LoginRestriction module object is null for uuid=" + uuid);
               continue;
            }
            // Only location and time restrictions are evaluated; any other restriction type is
            // logged and ignored.
            if (!(restriction instanceof LocationRestriction) &&
                    !(restriction instanceof TimeRestriction)) {
                logger.warn("Don't know how to handle restriction " + restriction.getObjectClass() + ' ' + restriction.getId() + ' ' + restriction.getHandlerClass());
                continue;
            }
            IAccessRestrictionHandler h = 
                (IAccessRestrictionHandler)cx.getModuleHandler(restriction.getObjectClass(), restriction.getId());
            
            // The handler is initialized with the current restriction before each check, since one
            // handler may serve several restriction objects.
            h.initialize(cx, restriction);
            boolean fulfilled = false;

            IAccessRestrictionHandler.UsingDenyAllowRules.Result denyAllowResult = null; 
            logger.debug("Condition checking " + restriction.getObjectClass() + ' ' + restriction.getId() + ' ' + restriction.getHandlerClass() + " " + h);
            
            // Deny/allow handlers return a full result whose isAllowed decides fulfilment; other
            // handlers give a plain boolean.
            if (h instanceof IAccessRestrictionHandler.UsingDenyAllowRules) {
                IAccessRestrictionHandler.UsingDenyAllowRules denyAllowHandler = null;
                denyAllowHandler = (IAccessRestrictionHandler.UsingDenyAllowRules) h;
                denyAllowResult = denyAllowHandler.fulfill(cx, null, restriction, session, null);
                fulfilled = denyAllowResult.isAllowed();
            } else {
                fulfilled = h.isFulfilled(cx, null, restriction, session, null);
            }
            
            logger.debug("Condition fulfilled=" + fulfilled + " for " + restriction.getObjectClass() + ' ' + restriction.getId() + ' ' + restriction.getHandlerClass());

            // A result is accumulated instead of thrown only when both a deny/allow result and an
            // accumulator exist; every other case throws on failure.
            if (denyAllowResult != null && accumulateResult != null) {
                accumulateResult.addResult(denyAllowResult);
            } else  {
                if (!fulfilled) {
                    throw new AuthenticationException.DeniedByPolicy("Restriction src=" + scope + " id=" + restriction.getId() + ' ' + restriction.getHandlerClass());
                }
            }
        }
    }
    
    
    
}
