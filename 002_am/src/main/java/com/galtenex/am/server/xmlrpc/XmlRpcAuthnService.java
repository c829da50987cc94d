/*
 * Exposes authentication operations over XML-RPC: login, re-authentication, logout, session
 * verification and refresh, pre-authentication challenges, user info, persistent sessions and
 * security info. Most methods wrap one call to the server-side AuthenticationService in
 * MethodLogger timing. They convert XML-RPC maps to beans and back with MapSerializer and send
 * failures to MapSerializer.handleException. loginEx2, verifySession and refreshSession also use
 * the StopWatch to log slow calls, and loginEx2 reports its response time to ServerStatistics.
 * Login-style calls add full user info when params has retrievePrincipal=true.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.crypto.CryptoService;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.ServerStatistics;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.QueryUtil;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * XML-RPC based authentication services.
 */
public class XmlRpcAuthnService {
    static Logger logger = Logger.getLogger(XmlRpcAuthnService.class);
    /**
     * enter records the start time and logs the call's parameters when debug is on. exit stores
     * the elapsed milliseconds, which getRespTimeMilis returns and which stay 0 until exit runs.
     */
    public static class MethodLogger {
        private String method; //for debugging
        private long start; // before method execution
        /**
         * Elapsed milliseconds between enter and exit.
         */
        private long end; // time elapsed
        private Logger m_logger;
        private MethodLogger() {}
        public static MethodLogger enter(Logger logger, String method, String... params) {
            MethodLogger ml = new MethodLogger();
            ml.method = method;
            ml.start = System.currentTimeMillis();
            ml.m_logger = logger;
            if (ml.m_logger.isDebugEnabled()) {
                ml.m_logger.debug(method+" - entry," +ml.toString(params));
            }
            return ml;
        }
        public void exit() {
            long t = System.currentTimeMillis();
            end = t - start;
            if (m_logger.isDebugEnabled()) {
                m_logger.debug(method + " - exit, lapse(ms)="+(t - start));
            }
        }
        public long getRespTimeMilis() {
            return end;
        }
        /**
         * Reused buffer; each enter creates a new MethodLogger, so no buffer is shared between
         * calls.
         */
        private StringBuffer mBuf = new StringBuffer();
        private String toString(String[] params) {
            // Parameters are joined by ',' with no spaces, and a null entry prints as "null"; for
            // example ("abc", null) gives "abc,null".
            mBuf.delete(0, mBuf.length());
            if (params!=null && params.length!=0) {
                for (int i=0; i<params.length; i++) {
                    if (i>0) {
                        mBuf.append(',');
                    }
                    mBuf.append(params[i]);
                }
            }
            return mBuf.toString();
        }
    }

    /**
     * Returns the leading 16 characters of the sessionToken followed by "***".
     * Shorter tokens are returned as is. If the sessionToken is null, then returns "null".
     */
    static final String getShorterSessionToken(String sessionToken) {
        if (sessionToken==null) return "null";
        // A token of exactly 16 characters is not shorter, so it comes back in full followed by
        // "***".
        if (sessionToken.length() < 16) return sessionToken;
        return sessionToken.substring(0,16) + "***";
    }

    /**
     * One AuthenticationService instance serves every method of this object.
     */
    private com.galtenex.am.server.service.AuthenticationService as =
        new com.galtenex.am.server.service.AuthenticationService();
    
    /**
     * @param sessionToken current session token.
     * @param userId user id.
     * @param password user's password.
     * @param params other parameters.
     * @throws XmlRpcException any internal error
     */
    @SuppressWarnings("unchecked")
    public Map login(String sessionToken, String userId, String password, Map<String,String> params) throws XmlRpcException {
        // login goes to loginEx with no challenge, which goes to loginEx2 with no user template.
        return loginEx(sessionToken, userId, password, null, params);
    }
    @SuppressWarnings("unchecked")
    public Map loginEx(String sessionToken, String userId, String password, Map challenge, Map<String,String> params) throws XmlRpcException {
        return loginEx2(sessionToken, userId, password, challenge, params, null);
    }
    /**
     * @param sessionToken current session token. An empty string is treated as null.
     * @param userId user id.
     * @param password user's password.
     * @param challenge if present, the challenge properties the password responds to.
     * @param params other parameters.
     * @param userTemplate XML-RPC Template structure for retrieving additional UserInfo fields.
     * @return the authentication result.
     */
    @SuppressWarnings("unchecked")
    public Map loginEx2(String sessionToken, String userId, String password, 
            Map challenge, Map<String,String> params, Map userTemplate) throws XmlRpcException {
        // The stopwatch is switched on and cleared only when debug logging is on; otherwise laps
        // are recorded only if it was already enabled elsewhere.
        StopWatch sw = StopWatch.getInstance();
        if (logger.isDebugEnabled()) {
            sw.setEnabled(true);
            sw.reset();
        }        
        MethodLogger ml = MethodLogger.enter(logger, "loginEx2", 
                getShorterSessionToken(sessionToken), 
                userId,
                params!=null?params.get("realmId"):"");
        try {
            if (params==null) {
                params = new HashMap<String,String>();
            }
            // A "sleepMillis" entry delays the login by that many milliseconds before any
            // credential work.
            if (params.get("sleepMillis")!=null) {
                Thread.sleep(TypeUtil.parseInt(params.get("sleepMillis"), 0));
            }
            // An empty token is turned into null so the service treats the call as having no
            // current session.
            if ("".equals(sessionToken)) sessionToken = null;
            Password p;
            // With a challenge, its map is converted to a ChallengeTO and the password is treated
            // as the response to that challenge.
            if (challenge!=null) {
                ChallengeTO c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
                p = Password.newResponseForChallenge(password, c);
            } else {
                p = new Password(password);
            }
            UserCredential credential = new UserCredential(p);
            // A client certificate found in the thread-local client info is added to the same
            // credential alongside the password.
            X509Certificate cert = ThreadLocalClientInfo.getInstance().getCertificate();
            if (cert!=null) {
                credential.setX509CertificateCredential(cert);
            }
            sw.lapse("credential done");
            AuthResultTO rs = as.login(sessionToken, userId, credential, params);
            // User info is loaded only for an authenticated session and only when
            // retrievePrincipal is exactly "true", which is case-sensitive.
            if (rs.getSession().isAuthenticated() && "true".equals(params.get("retrievePrincipal"))) {
                User user =  (User) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
                UserInfoBean b = new UserInfoBean();
                UserInfoBean tplt = null;
                // Without a template, setUserInfo receives null as its template argument.
                if (userTemplate!=null) {
                    tplt = (UserInfoBean) MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, userTemplate);
                }
                user.setUserInfo(b, tplt);
                rs.userInfo = b;
            }
            return (Map) MapSerializer.translateToXmlRpcType(rs);
        } catch(Throwable t) {
            MapSerializer.handleException(t);
            return null;
        } finally {
            ml.exit();
            // When the stopwatch is on, the total up to "exit" is compared with the configured
            // warning threshold; trace logging forces the warning regardless. The stopwatch is
            // then cleared.
            if (sw.isEnabled()) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration) J2seServerContext.getInstance()
                    .getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
                int threshold = config.getAverageAuthenticationResponseTimeWarn();
                int timeTaken = sw.total("exit");
                if (timeTaken > threshold || logger.isTraceEnabled()) {
                    logger.warn(sw.getLogMsg());
                }
                sw.reset();
            }
            // ml.exit() has already run above, so resp holds this call's elapsed time.
            long resp = ml.getRespTimeMilis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(resp);
            // The MILLISECOND field is the part below one second; for a response of 1234 ms,
            // millis is 234, and both 234 and 1234 are passed on.
            int millis = c.get(Calendar.MILLISECOND);
            ServerStatistics.setAuthnRespTime(millis, resp);
        }
    }
    @SuppressWarnings("unchecked")
    public Map reAuthenticate(String sessionToken, String loginModuleId, String password, 
            Map challenge, Map<String,String> params, Map userTemplate) throws XmlRpcException {
        // Follows the same credential and user-info steps as loginEx2, but goes through
        // reauthenticate with a login module id. It has no sleep, no client certificate and no
        // stopwatch.
        MethodLogger ml = MethodLogger.enter(logger, "reAuthenticate", 
                getShorterSessionToken(sessionToken), 
                loginModuleId);
        try {
            if (params==null) {
                params = new HashMap<String,String>();
            }
            if ("".equals(sessionToken)) sessionToken = null;
            Password p;
            if (challenge!=null) {
                ChallengeTO c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
                p = Password.newResponseForChallenge(password, c);
            } else {
                p = new Password(password);
            }
            UserCredential credential = new UserCredential(p);
            AuthResultTO rs = as.reauthenticate(sessionToken, loginModuleId, credential, params);
            if (rs.getSession().isAuthenticated() && "true".equals(params.get("retrievePrincipal"))) {
                User user =  (User) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
                UserInfoBean b = new UserInfoBean();
                UserInfoBean tplt = null;
                if (userTemplate!=null) {
                    tplt = (UserInfoBean) MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, userTemplate);
                }
                user.setUserInfo(b, tplt);
                rs.userInfo = b;
            }
            return (Map) MapSerializer.translateToXmlRpcType(rs);
        } catch(Throwable t) {
            MapSerializer.handleException(t);
            return null;
        } finally {
            ml.exit();
        }
    }    
    @SuppressWarnings("unchecked")
    public boolean logout(String sessionToken, Map<String,String> params) throws XmlRpcException {
        MethodLogger ml = MethodLogger.enter(logger, "logout", 
                getShorterSessionToken(sessionToken));
        try {
            as.logout(sessionToken, params);
            // true means logout returned without an exception; a failure returns false only if
            // handleException itself returns.
            return true;
        } catch (Exception e) {
            MapSerializer.handleException(e);
            return false;
        } finally {
            ml.exit();
        }
    }
    /** If session is authenticated and valid, return true. Otherwise false. */
    @SuppressWarnings("unchecked")
    public boolean verifySession(String sessionToken, Map<String,String> params) throws XmlRpcException {
        MethodLogger ml = MethodLogger.enter(logger, "verifySession", 
                getShorterSessionToken(sessionToken));
        StopWatch sw = StopWatch.getInstance();
        // Unlike loginEx2, this always enables and resets the stopwatch, whatever the log level.
        sw.setEnabled(true);
        sw.reset();

        try {
            as.verifySession(sessionToken, params);
            return true;
        } catch (SystemException.SecurityException e) {
            // A SecurityException is taken to mean the session is not valid, and it yields false
            // without going through handleException.
            return false;
        } catch (Exception e) {
            MapSerializer.handleException(e);
            return false;
        } finally {
            ml.exit();
            int respTime = sw.total("exit");
            // The stopwatch message is logged when the total passes 8 ms or trace logging is on.
            // Only then is it reset here, although the next call resets it at its start anyway.
            if (respTime > 8 || logger.isTraceEnabled()) {
                logger.info(sw.getLogMsg());
                sw.reset();
            }
        }
    }
    /** Verifies the session and returns it. */
    @SuppressWarnings("unchecked")
    public Map verifySessionEx(String sessionToken, Map<String,String> params) throws XmlRpcException {
        MethodLogger ml = MethodLogger.enter(logger, "verifySessionEx", 
                getShorterSessionToken(sessionToken));
        try {
            SessionTO s = as.verifySession(sessionToken, params);
            return (Map)MapSerializer.translateToXmlRpcType(s);
        } catch (SystemException.SecurityException e) {
            MapSerializer.handleException(e);
            return null;
        } catch (Exception e) {
            MapSerializer.handleException(e);
            return null;
        } finally {
            ml.exit();
        }
    }
    /**
     * Refreshes the session.
     * @param sessionToken a valid session-token retrieved upon successful authentication.
     * @return the refreshed session.
     */
    @SuppressWarnings("unchecked")
    public Map refreshSession(String sessionToken, Map<String,String> params)
        throws XmlRpcException 
    {
        MethodLogger ml = MethodLogger.enter(logger, "refreshSession", 
                getShorterSessionToken(sessionToken));
        StopWatch sw = StopWatch.getInstance();
        sw.setEnabled(true);
        sw.reset();

        try {
            SessionTO s = as.refreshSession(sessionToken, params);
            sw.lapse("refreshed");
            return (Map)MapSerializer.translateToXmlRpcType(s);
        } catch (Exception e) {
            MapSerializer.handleException(e);
            return null;
        } finally {
            ml.exit();
            // The total up to the "serialized" lap is compared against a 30 ms threshold.
            int respTime = sw.total("serialized");
            if (respTime > 30 || logger.isTraceEnabled()) {
                logger.info(sw.getLogMsg());
                sw.reset();
            }
        }
    }
    /**
     * Returns a pre-authentication challenge.
     * @param loginModuleId authentication module ID.
     * @return the challenge.
     */
    @SuppressWarnings("unchecked")
    public Map preauthenticate(String loginModuleId, Map<String,String>params)
        throws XmlRpcException 
    {
        MethodLogger ml = MethodLogger.enter(logger, "preauthenticate", loginModuleId);
        try {
            // The challenge comes from the login module named by loginModuleId and is returned as
            // an XML-RPC map.
            ChallengeTO c = as.preauthenticate(loginModuleId, params);
            return (Map)MapSerializer.translateToXmlRpcType(c);
        } catch (Exception e) {
            MapSerializer.handleException(e);
            return null;
        } finally {
            ml.exit();
        }
    }
    /**
     * Retrieves information about the authenticated user in the current session.
     * The short-lived user cache is used unless params has cache=false.
     * @param sessionToken current session token.
     * @param userTemplate An XML-RPC Template structure for retrieving additional UserInfo fields.
     * @return information about the user.
     */
    @SuppressWarnings("unchecked")
    public Map getAuthenticatedUserInfo(String sessionToken, Map userTemplate, Map<String,String> params)
        throws XmlRpcException
    {
        MethodLogger ml = MethodLogger.enter(logger, "getAuthenticatedUserInfo", 
                getShorterSessionToken(sessionToken));
        try {
            // Verifying first makes an invalid session fail before any user lookup.
            SessionTO s = as.verifySession(sessionToken, params);
            User user;
            // The short-lived cache is used unless cache is exactly "false", so a null params map
            // also reads from the cache.
            if (params==null || !"false".equals(params.get("cache"))) {
                user =  (User) UserRepository.getPrincipalByShortLiveCache(s.getUserUUID());
            } else {
                user =  (User) QueryUtil.getCompleteObject(s.getUserUUID());
            }            
            UserInfoBean b = new UserInfoBean();
            UserInfoBean tplt = null;
            if (userTemplate!=null) {
                tplt = (UserInfoBean) MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, userTemplate);
            }
            user.setUserInfo(b, tplt);
            // The session's IId is added as the "sessionIID" attribute, and the attribute map is
            // created if the bean has none.
            if (params!=null && "true".equals(params.get("retrieveSessionIIDAsAttribute"))) {
                if (b.attributes==null) b.attributes = new HashMap<>();
                b.attributes.put("sessionIID", s.getIId());
            }
            return  (Map) MapSerializer.translateToXmlRpcType(b);
        } catch (Exception e) {
            MapSerializer.handleException(e);
            return null;
        } finally {
            ml.exit();
        }
    }
    private com.galtenex.am.server.service.QueryService qs = 
        new com.galtenex.am.server.service.QueryService();

    /**
     * List user's persistent sessions.
     * 
     * @param params may contain the segmentId.
     */
    @SuppressWarnings("unchecked")
    public Object[] listPersistentSessions(String sessionToken, String userStoreId, String userId, Map params)
    throws XmlRpcException
    {
        String segmentId = null;
        if (params!=null) {
            // segmentId is read only for the entry log; the whole params map is passed on
            // unchanged.
            segmentId = (String) params.get("segmentId");
        }
        MethodLogger ml = MethodLogger.enter(logger, "listPersistentSessions", 
                getShorterSessionToken(sessionToken), userStoreId,  
                segmentId, userId);
        try {
            SessionTO[] pos = as.listPersistentSessions(sessionToken,
                    userStoreId, userId, params);
            // Each SessionTO is translated separately, keeping the service's order.
            Object[] ses = new Object[pos.length];
            for (int i=0; i<ses.length; i++) {
                ses[i] = MapSerializer.translateToXmlRpcType(pos[i]);
            }
            return ses;
        } catch(Exception e) {
            MapSerializer.handleException(e);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Invalidate all persistent sessions by the userUUID.
     * This method calls AuthenticationService.invalidateSession with the persistentSessionByUserUUID = true
     */
    @SuppressWarnings("unchecked")
    public boolean invalidateSessionByUserUUID(String adminSessionToken, String userUUID, Map<String,String>params)
        throws XmlRpcException
    {
        MethodLogger ml = MethodLogger.enter(logger, "invalidateSessionByUserUUID", 
                getShorterSessionToken(adminSessionToken), userUUID);
        try {
            // The flag is written into the caller's own map before that map is passed on.
            params.put("persistentSessionByUserUUID", "true");
            // The invalidation is recorded with the LogoutForced event type, and the admin token
            // identifies the caller.
            as.invalidateSession(userUUID, adminSessionToken, EnumConstant.EventTypeTO.LogoutForced, params);
            return true;
        } catch (Exception e) {
            MapSerializer.handleException(e);
            return false;
        } finally {
            ml.exit();
        }
    }
    /**
     * Returns true if the server is started.
     */
    @SuppressWarnings("unchecked")
    public boolean isServerStarted(Map params) throws XmlRpcException {
        // Unlike the other methods, this one has no timing or exception routing.
        return J2seServerContext.getInstance().isServerStarted();
    }
    @SuppressWarnings("unchecked")
    public Map getSecurityInfo(String sessionToken, Map params) {
        HashMap<String,Serializable> m =new HashMap<String,Serializable>();
        IServerContext cx = J2seServerContext.getInstance();
        // Only a "what" of "SessionKey" returns key material, and it needs a valid session; any
        // verification failure becomes a java.lang.SecurityException.
        if ("SessionKey".equals(params.get("what"))) {
            try {
                as.verifySession(sessionToken, params);
            } catch (Exception e) {
                throw new java.lang.SecurityException("Session is not valid");
            }
            // The active session key index is used unless params has "index", whose value must
            // already be an Integer because it is cast directly.
            int index = cx.getCryptoService().getActiveSessionKeyIndex();
            if (params.get("index")!=null) {
                index = (Integer)params.get("index");
            }
            KeyInfoTO.SymmetricKeyInfo info = ((CryptoService)cx.getCryptoService()).getSessionKey(index, null);
            m.put("algo", info.getAlgorithm());
            m.put("completeAlgo", info.getCompleteAlgorithm());
            // The stored encoded key is Base64-decoded, so "key" carries the raw key bytes.
            m.put("key", com.galtenex.am.util.Base64.decode(info.getEncodedKey().getBytes()));
            m.put("index", info.getKeyIndex());
            m.put("id", info.getKeyId());
        }
        // Any non-null "serverTimeMillis" entry adds the current server time as a decimal string.
        if (params.get("serverTimeMillis")!=null) {
            m.put("serverTimeMillis", Long.toString(System.currentTimeMillis()));
        }
        return m;
    }
}
