/*
 * Authorizes one request against one application for an XML-RPC caller that holds a dynamic
 * session cookie instead of the main session token. authorizeForApplication records the client
 * address from params and swaps the cookie for the main token through the dynamic-session service.
 * It then restores the session, looks the application up in the realm cache and asks the
 * authorization service for a decision. When that decision carries a refreshed token, the cookie
 * is renewed and put in the token's place, so the caller only ever receives cookies back. Failures
 * are passed to MapSerializer.handleException.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.DynamicSessionCookieService;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.AuthorizationResultTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Dynamic session XML-RPC based authorization service.
 * 
 * The caller passes a dynamic session cookie, which is mapped to the main
 * session token before the access decision is made.
 */
public class DynSesXmlRpcAuthzService {
    private static Logger logger = Logger.getLogger(DynSesXmlRpcAuthzService.class);
    
    /**
     * Both services are taken from the server context singleton when an instance is constructed,
     * so that context must already be set up by then.
     */
    private IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
    private DynamicSessionCookieService dynSesSvc = J2seServerContext.getInstance().getDynamicSessionCookieService();
    /**
     * @param sessionToken dynamic session cookie, it may be null or an empty string.
     * @return the authorization result.
     */
    @SuppressWarnings("unchecked")
    public Map authorizeForApplication(String sessionToken, String appId, String resource, String method, Map<String, String>params) throws XmlRpcException {
        // The matching exit call sits in the finally block of the try below, so it runs only once
        // that try has been entered.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "authorizeForApplication");
        if (params!=null) {
            // Only the "remoteAddr" entry is handed on as thread-local client info; a null params
            // map skips this step.
            com.galtenex.am.server.service.AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
        }

        String dyncookie = null;
        // A null or empty token skips the cookie mapping and goes to Session.restore unchanged, so
        // "" stays "".
        if (sessionToken != null && sessionToken.length() > 0) {
            dyncookie = sessionToken;
            // dyncookie keeps the caller's cookie, because the renewal step further down needs it
            // after sessionToken has been replaced by the main token.
            sessionToken = dynSesSvc.getSessionToken(dyncookie);
            // no main session token is mapped when the dynamic cookie is expired or invalid
            if (sessionToken == null) {
                throw new SystemException.SecurityException.SessionInvalid();
            }
        }
        Session session = Session.restore(sessionToken);
        IApplication app;
        try {
            app = (IApplication) RealmRepository.getInstance().getCachedAuthnObjectById(
                    EnumConstant.ObjectClass.UserApplication, appId);
            if (app==null) throw new QueryException.ObjectNotFound("application=" + appId);
            AuthorizationResult rs = ((AuthorizationResult) as.authorizeForApplication(session, app, resource, method, params));
            if (rs.getRefreshedSessionToken()!=null) {
                // The renewed cookie is tied to the session's IId and to the refreshed main token.
                // It then overwrites the refreshed token in the result, so the raw main token is
                // not returned.
                dyncookie = dynSesSvc.renewDynamicCookie(dyncookie, session.getIId(), rs.getRefreshedSessionToken());
                rs.setRefreshedSessionToken(dyncookie);
            }
            AuthorizationResultTO to = rs.toAuthorizationResultTO();
            return (Map) MapSerializer.translateToXmlRpcType(to);
        } catch(Throwable t) {
            // An AuthorizationException is passed on without a printed stack trace. Every other
            // throwable is printed first.
            if (!(t instanceof AuthorizationException)) {
                t.printStackTrace();
            }
            MapSerializer.handleException(t);
            // This null is returned only if handleException returns without throwing.
            return null;
        } finally {
            ml.exit();
        }
    }
}
