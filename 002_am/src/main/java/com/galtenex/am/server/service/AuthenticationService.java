/*
 * Server-side authentication entry points: logging in and out, restoring, verifying, refreshing,
 * reauthenticating and invalidating sessions, and listing a user's persistent sessions. Several
 * calls first copy the client's remote address and user agent from the params map into
 * ThreadLocalClientInfo, whose client type later steps read to choose per-client behaviour. The
 * login path restores or creates a Session, attaches the user and credential, and passes it to
 * auth().login. It can cache the resulting session in the EhCache session repository, then
 * converts the result into a transfer object carrying login history and collected responses.
 * loginEx and loginEx2 wrap login, adding session refresh, admin rights, principal data and
 * response-time statistics.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.AuthResult;
import com.galtenex.am.core.auth.EhCacheSessionRepository;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.SessionPO;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.dataprotect.DataProtectInterceptor;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.privpwd.NestedGroupUcmAuthzProvider;
import com.galtenex.am.core.privpwd.UCMCredentialAuthzProvider;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.dto.bean.RightBean;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.ServerStatistics;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.QueryUtil;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AuthenticationService extends AbstractService {
    private static Logger logger = Logger.getLogger(AuthenticationService.class);

    public AuthenticationService() {
    }

    /**
     * Returns the login result as a transfer object; a realm that cannot be found raises
     * QueryException.ObjectNotFound before any session exists.
     */
    public AuthResultTO login(String sessionToken, String userId, ICredential credential, Map<String, String> params) throws AuthenticationException {
        setThreadLocalClientInfo(params);
        // Replacing a null map lets later steps read and write params without further null checks.
        if (params == null) {
            params = new HashMap<String, String>(0);
        }
        String realmId = params.get("realmId");
        Session ses = null;
        // A token of 12 characters or fewer, including an empty one, is treated as absent, so a
        // new session is created; a 13-character token is restored instead.
        if (sessionToken != null && sessionToken.length() > 12) {
            ses = Session.restore(sessionToken);
            StopWatch.getInstance().lapse("ses Restored");
            // A restored session changes realm only when a non-empty realmId is given and it
            // differs from the session's current realm.
            if (realmId != null && realmId.length() > 0 && !realmId.equals(ses.getRealmId())) {
                ses.switchRealm((IAuthnRealm) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.AuthnRealm, realmId));
            }
        } else {
            // With no realmId, new sessions fall back to the realm with id SystemRealm.
            if (realmId == null) {
                realmId = "SystemRealm";
            }
            IAuthnRealm authnRealm = (IAuthnRealm) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.AuthnRealm, realmId);
            if (authnRealm == null) {
                throw new QueryException.ObjectNotFound("realmId=" + realmId);
            }
            ses = new Session(authnRealm);
        }
        ses.forUser(userId).withCredential(credential);
        // Client types 8 and 2 mark the session flags as UCM_USER. A new provider is built and
        // initialized on each such call, but it is stored in the server authz context only while
        // that context holds none.
        if (ThreadLocalClientInfo.getInstance().getClientType() == 8 || ThreadLocalClientInfo.getInstance().getClientType() == 2) {
            params.put("sessionFlags.UCM_USER", "true");
            UCMCredentialAuthzProvider defaultProvider = new NestedGroupUcmAuthzProvider();
            defaultProvider.initialize(serverContext, null);
            if (J2seServerContext.getInstance().getServerAuthzContext().getUCMCredentialAuthzProvider() == null) {
                J2seServerContext.getInstance().getServerAuthzContext().setUCMCredentialAuthzProvider(defaultProvider);

            }
        }
        AuthResult rs = auth().login(ses, params);
        // With mapShortSessionId set to "true", the session is stored in EhCache so that
        // getEhCacheSession can return it; logout removes it under the same flag.
        if (params != null && "true".equals(params.get("mapShortSessionId"))) {
            EhCacheSessionRepository.getInstance().put(rs.getSession());
        }
        AuthResultTO to = rs.toAuthResultTO();
        setResponsesOnTO(ses, to);
        return to;
    }

    /**
     * The realm is looked up by the session's realm id and is used without a null check, so the
     * session must belong to a realm known to RealmRepository.
     */
    static void setResponsesOnTO(Session ses, AuthResultTO to) {
        BaseServerContext cx = J2seServerContext.getInstance();
        IAuthnRealm realm = (IAuthnRealm) RealmRepository.getInstance().getCachedAuthnObjectById
                (EnumConstant.ObjectClass.AuthnRealm, ses.getRealmId());
        // Only client type 1 receives login history and the login-history-saving flag; other
        // client types get just the collected responses below.
        if (ThreadLocalClientInfo.getInstance().getClientType() == 1) {
            // Asking for the last success before the current login time keeps this login from
            // being reported as the previous one.
            IUser.LoginEvent lastSuccessfulLoginEvent = ses.getUser().getLastSuccessfulLoginBefore(ses.getLoginTime());
            UserTO.LoginEventTO successEventTo = null;
            if (lastSuccessfulLoginEvent != null) {
                successEventTo = lastSuccessfulLoginEvent.toTO();
            }
            to.setLastSuccessfulLogin(successEventTo);
            IUser.LoginEvent lastFailedLoginEvent = ses.getUser().getLastFailedLogin();
            UserTO.LoginEventTO failedEventTo = null;
            if (lastFailedLoginEvent != null) {
                failedEventTo = lastFailedLoginEvent.toTO();
            }
            to.setLastFailedLogin(failedEventTo);
            // The enableLoginHistorySaving entry is added only when saving is disabled; its
            // absence means saving is enabled.
            if (!realm.isLoginHistorySavingEnabled()) {
                to.responses.put("enableLoginHistorySaving", new BasicType(Boolean.FALSE));
            }
        }
        // When the realm has a response config whose module handler collects user responses, each
        // collected key and value is copied into the responses map as a BasicType, replacing any
        // entry with the same key.
        ResponseConfig cfg = realm.getResponsConfig();
        if (cfg != null) {
            IModuleHandler h = cx.getModuleHandler(cfg.getObjectClass(), cfg.getId());
            if (h instanceof IModuleFeature.IUserResponseCollector) {
                IModuleFeature.IUserResponseCollector collector = (IModuleFeature.IUserResponseCollector) h;
                Map<String, String> collected = collector.collect(cx, (ResponseConfigTO) cfg.toTO(), ses.getUser());
                for (String key : collected.keySet()) {
                    to.responses.put(key, new BasicType(collected.get(key)));
                }
            }
        }
    }

    /**
     * Always returns the result under "authResult"; "adminRights" is added only when requested and
     * the resulting session is authenticated.
     */
    public Map<String, Serializable> loginEx(String sessionToken, String userId, ICredential credential, Map<String, String> params) throws AuthenticationException {
        java.util.Map<String, Serializable> map = new java.util.HashMap<String, Serializable>();
        setThreadLocalClientInfo(params);
        // Client type 8 gets the UCM_USER flag here, before either branch, creating params if
        // needed; login sets the same flag again for types 8 and 2.
        if (ThreadLocalClientInfo.getInstance().getClientType() == 8) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("sessionFlags.UCM_USER", "true");
        }
        AuthResultTO rs;
        // The refreshSession value is used as the session token to refresh, and only its length is
        // logged. This branch skips credential checks and returns a result holding just the
        // session, with the other four fields null.
        if (params != null && params.get("refreshSession") != null) {
            logger.info("loginEx refreshSession " + params.get("refreshSession").length());
            if (ThreadLocalClientInfo.getInstance().getClientType() == 8 || ThreadLocalClientInfo.getInstance().getClientType() == 2) {
                UCMCredentialAuthzProvider defaultProvider = new NestedGroupUcmAuthzProvider();
                defaultProvider.initialize(serverContext, null);
                if (J2seServerContext.getInstance().getServerAuthzContext().getUCMCredentialAuthzProvider() == null) {
                    J2seServerContext.getInstance().getServerAuthzContext().setUCMCredentialAuthzProvider(defaultProvider);
                }
            }
            Session s = refreshSession01(params.get("refreshSession"), params);
            rs = new AuthResultTO(s.toSessionTO(), null, null, null, null);
            setResponsesOnTO(s, rs);
        } else {
            rs = login(sessionToken, userId, credential, params);
        }
        map.put("authResult", rs);
        // Admin rights come from the complete principal loaded by the session's user UUID and are
        // copied into an ArrayList before being put in the map.
        if (params != null && "true".equals(params.get("adminRights")) && rs.getSession() != null && rs.getSession().isAuthenticated()) {
            Principal prn = (Principal) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
            ArrayList<RightBean> rightTOs = new ArrayList<RightBean>();
            rightTOs.addAll(prn.getAllRights());
            map.put("adminRights", rightTOs);
        }
        return map;
    }

    /**
     * Builds a password credential, as a response to the challenge when one is given. A client
     * certificate held in ThreadLocalClientInfo is attached to the same credential before login
     * runs.
     */
    public AuthResultTO loginEx2(String sessionToken, String userId, String password, ChallengeTO challenge, Map<String, String> params, UserInfoBean userTemplate) {
        com.galtenex.am.dto.Password p;
        if (challenge != null) {
            p = com.galtenex.am.dto.Password.newResponseForChallenge(password, challenge);
        } else {
            p = new com.galtenex.am.dto.Password(password);
        }
        UserCredential credential = new UserCredential(p);
        X509Certificate cert = ThreadLocalClientInfo.getInstance().getCertificate();
        if (cert != null) {
            credential.setX509CertificateCredential(cert);
        }
        StopWatch sw = StopWatch.getInstance();
        long t0 = System.currentTimeMillis();
        try {
            AuthResultTO rs = login(sessionToken, userId, credential, params);
            // The session in the login result is read without a null check; principal details are
            // filled only for an authenticated session and only when retrievePrincipal is "true".
            if (rs.getSession().isAuthenticated()) {
                if (params != null && "true".equals(params.get("retrievePrincipal"))) {
                    User prn = (User) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
                    UserInfoBean b = new UserInfoBean();
                    UserInfoBean tplt = null;
                    // The principal fills the new bean b, with userTemplate passed alongside it.
                    prn.setUserInfo(b, userTemplate);
                    rs.userInfo = b;
                }
            }
            return rs;
        } finally {
            // When the stopwatch is enabled, its log message is written at warn level if the total
            // exceeds the configured average-response warning threshold, or whenever trace logging
            // is on. The stopwatch is then reset.
            if (sw.isEnabled()) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration) J2seServerContext.getInstance().getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
                int threshold = config.getAverageAuthenticationResponseTimeWarn();
                int timeTaken = sw.total("exit");
                if (timeTaken > threshold || logger.isTraceEnabled()) {
                    logger.warn(sw.getLogMsg());
                }
                sw.reset();
            }
            // Runs whether login returned or threw, so failed attempts are timed as well.
            long resp = System.currentTimeMillis() - t0;
            Calendar c = Calendar.getInstance();
            // Setting the calendar to the elapsed milliseconds and reading MILLISECOND yields the
            // sub-second remainder: for resp = 1250 it gives 250. Both values are passed to
            // ServerStatistics.
            c.setTimeInMillis(resp);
            int millis = c.get(Calendar.MILLISECOND);
            ServerStatistics.setAuthnRespTime(millis, resp);
        }
    }

    /**
     * Restores the session, logs it out through the authentication layer, and only afterwards
     * removes it from EhCache when mapShortSessionId is "true".
     */
    public void logout(String sessionToken, Map<String, String> params) {
        ISession s = Session.restore(sessionToken);
        auth().logout(s, params);
        if (params != null && "true".equals(params.get("mapShortSessionId"))) {
            EhCacheSessionRepository.getInstance().remove(s);
        }
    }

    public SessionTO verifySession(String sessionToken, Map<String, String> params) {
        // A null or empty token is rejected with SessionInvalid before any restore is attempted.
        if (sessionToken == null || sessionToken.length() == 0) {
            throw new SystemException.SecurityException.SessionInvalid("Session token is empty");
        }
        Session s = Session.restore(sessionToken);
        // The session is checked for validity before conversion, so the returned transfer object
        // describes a session that has passed that check.
        s.ensureValidity();
        return s.toSessionTO();
    }

    /**
     * Applies the same empty-token check as verifySession, then delegates to refreshSession01.
     */
    public SessionTO refreshSession(String sessionToken, Map<String, String> params) {
        if (sessionToken == null || sessionToken.length() == 0) {
            throw new SystemException.SecurityException.SessionInvalid("Session token is empty");
        }
        Session s = refreshSession01(sessionToken, params);
        return s.toSessionTO();
    }

    private Session refreshSession01(String sessionToken, Map<String, String> params) {
        // Uses the two-argument restore with false, as invalidateSession does, and then lets the
        // authentication layer refresh the restored session in place.
        Session s = Session.restore(sessionToken, false);
        auth().refreshSession(s, params);
        return s;
    }

    /**
     * Restores the session, sets its credential, and reauthenticates it against the given login
     * module.
     */
    public AuthResultTO reauthenticate(String sessionToken, String loginModuleId, ICredential credential, Map<String, String> params) throws AuthenticationException {
        setThreadLocalClientInfo(params);
        Session s = Session.restore(sessionToken);
        ICredential credx = credential;
        // When data protection applies to these params, the credential is transformed against the
        // session first, and the transformed credential is the one attached.
        if (DataProtectInterceptor.isApplicable(params)) {
            credx = DataProtectInterceptor.transformR(s, params, 0, credential);
        }
        s.withCredential(credx);
        AuthResult rs = auth().reauthenticate(s, loginModuleId, params);
        return rs.toAuthResultTO();
    }

    public SessionTO getEhCacheSession(String internalSessionId) {
        Session session = EhCacheSessionRepository.getInstance().get(internalSessionId);
        // Returns null when no session is cached under the internal id.
        return session == null ? null : session.toSessionTO();
    }

    public void invalidateSession(String sessionToken, String adminSessionToken, EnumConstant.EventTypeTO eventType, Map<String, String> params) throws IllegalArgumentException {
        // With persistentSessionByUserUUID set to "true", case-insensitively, sessionToken holds a
        // user UUID. A user lookup by that UUID runs with the admin token before the user's
        // persistent sessions are invalidated, and the method returns without restoring any
        // session.
        if (params != null && "true".equalsIgnoreCase(params.get("persistentSessionByUserUUID"))) {
            String userUUID = sessionToken;
            new QueryService().find_UserByUUID(adminSessionToken, null, userUUID);
            SessionPO.invalidatePersistentSession(userUUID);
            return;
        }
        Session s = Session.restore(sessionToken, false);
        Session adminSession;
        // With no admin token, the session being invalidated also acts as the admin session.
        if (adminSessionToken == null || adminSessionToken.length() == 0) {
            adminSession = s;
        } else {
            adminSession = Session.restore(adminSessionToken, false);
        }
        auth().invalidateSession(s, adminSession, eventType, params);
    }

    public ChallengeTO preauthenticate(String loginModuleId, Map<String, String> params) throws AuthenticationException {
        return auth().preauthenticate(loginModuleId, params);
    }

    /**
     * Resolves the user by store, optional segmentId and user id, lists the persisted sessions
     * stored under that user's UUID, and converts each one in list order; no user raises
     * UserNotFound.
     */
    public SessionTO[] listPersistentSessions(String sessionToken, String userStoreId, String userId, Map params) {
        String segmentId = null;
        if (params != null) {
            segmentId = (String) params.get("segmentId");
        }
        QueryService queryService = new QueryService();
        IUser u = queryService.find_UserById(sessionToken, userStoreId, segmentId, userId);
        if (u == null) {
            throw new AuthenticationException.UserNotFound();
        }
        HashMap<String, String> sp = new HashMap<String, String>();
        sp.put("userUUID", u.getUUID());
        List<SessionPO> pos = SessionPO.list(sp);
        SessionTO[] ses = new SessionTO[pos.size()];
        for (int i = 0; i < ses.length; ++i) {
            ses[i] = pos.get(i).toSessionTO();
        }
        return ses;
    }

    public static void setThreadLocalClientInfo(String userIPAddr) {
        // A null address leaves any value already held by ThreadLocalClientInfo unchanged.
        if (userIPAddr != null) {
            ThreadLocalClientInfo.getInstance().setUserIPAddr(userIPAddr);
        }
    }

    /**
     * A null map or a missing key leaves the existing thread-local values as they are.
     */
    private static void setThreadLocalClientInfo(Map<String, String> params) {
        if (params == null) {
            return;
        }
        setThreadLocalClientInfo(params.get("remoteAddr"));
        if (params.get("userAgent") != null) {
            ThreadLocalClientInfo.getInstance().setUserUserAgent(params.get("userAgent"));
        }
    }

    /**
     * Returns null for a dn that TypeUtil.stringEmpty reports as empty, or when the cached
     * repository has no internal user with that DN; otherwise returns that user's id.
     */
    public static String getUserIdFromDN(String dn, String cacheNameUserIdCache) {
        if (TypeUtil.stringEmpty(dn, true)) {
            return null;
        }
        IUser user = J2seServerContext.getInstance().getCachedObjectRepository().getInternalUserByDN(dn);
        if (user != null) {
            return user.getId();
        }
        return null;
    }

    /**
     * Does the same DN lookup as getUserIdFromDN but returns the user itself, or null.
     */
    public static IUser getUserFromDN(String dn, String cacheNameUserIdCache) {
        if (TypeUtil.stringEmpty(dn, true)) {
            return null;
        }
        IUser user = J2seServerContext.getInstance().getCachedObjectRepository().getInternalUserByDN(dn);
        if( user != null ) {
            return user;
        }
        return null;
    }

}
