package com.galtenex.am.server.radius;

import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.server.service.AuthenticationService;
import com.theorem.radserver3.AccessDropException;
import com.theorem.radserver3.AccessImpl;
import com.theorem.radserver3.AccessInfo;
import com.theorem.radserver3.AccessRejectException;
import com.theorem.radserver3.LogImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Authenticates each Access-Request through the server's authentication service, in the
 * authentication realm the sending NAS client maps the request's RADIUS realm to, and accepts or
 * rejects it on the result.
 */
public class AMRadiusAccessImpl extends AccessImpl {
    private static Logger logger = Logger.getLogger(AMRadiusAccessImpl.class);
    /**
     * Both logs are null until logs() is called; authenticate writes to svr, so logs() has to come
     * first.
     */
    LogImpl dbg;
    LogImpl svr;
    AMRadiusConfigurator conf;

    /**
     * Constructor AMRadiusAccessImpl
     * 
     * @param conf
     */
    public AMRadiusAccessImpl(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * Method logs
     * 
     * @param svrLog
     * @param dbgLog
     * @see com.theorem.radserver3.AccessImpl#logs(com.theorem.radserver3.LogImpl,
     *      com.theorem.radserver3.LogImpl)
     */
    public void logs(LogImpl svrLog, LogImpl dbgLog) {
        this.dbg = dbgLog;
        this.svr = svrLog;
    }

    /**
     * Method authenticate
     * 
     * @param ai
     * @throws AccessDropException
     *             when no NAS client matches the sender
     * @throws AccessRejectException
     *             when the user is not authenticated, with the client's login failed message
     * @see com.theorem.radserver3.AccessImpl#authenticate(com.theorem.radserver3.AccessInfo)
     */
    public void authenticate(AccessInfo ai) throws AccessDropException, AccessRejectException {
        String ipAddress = ai.getSourceAddress().getHostAddress();
        // The NAS client is chosen by the packet's source address only, never by attributes in the
        // request.
        NASClient client = RealmRepository.getInstance().findNASClientByIpAddress(
                Session.SERVER_SESSION, ipAddress);
        if (client == null) {
            throw new AccessDropException("No NAS client for " + ipAddress);
        }

        // A RADIUS realm the client names (user@realm) selects its authentication realm and the
        // user id is the name without the realm; otherwise the whole User-Name is the user id,
        // authenticated in the realm for requests without a RADIUS realm.
        String userId = ai.getName();
        String radiusRealm = ai.getRealm();
        IAuthnRealm realm = null;
        if (radiusRealm != null) {
            // Realm names match ignoring case; a client realm that is null never matches, since
            // equalsIgnoreCase(null) is false.
            if (radiusRealm.equalsIgnoreCase(client.getRadiusRealm1())) {
                realm = client.getAuthnRealmForRadiusRealm1();
            } else if (radiusRealm.equalsIgnoreCase(client.getRadiusRealm2())) {
                realm = client.getAuthnRealmForRadiusRealm2();
            }
        }
        if (realm == null) {
            userId = ai.getUserName();
            realm = client.getAuthnRealmForNilRadiusRealm();
        }

        // Checked after the realm is chosen, because which name is tested depends on whether a
        // RADIUS realm matched.
        if (userId == null || ai.getPassword() == null) {
            svr.write("authenticate: request from " + ipAddress + " without User-Name or User-Password rejected");
            throw new AccessRejectException(client.getAccessRejectPrompt());
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("realmId", realm.getId());
        params.put("remoteAddr", ipAddress);
        // segmentId is left out of the map, not put as null, when the client has none.
        if (client.getSegmentId() != null) {
            params.put("segmentId", client.getSegmentId());
        }

        boolean authenticated = false;
        // Any exception from login ends in the same reject as a wrong password; only the warning
        // log tells them apart.
        try {
            AuthResultTO rs = new AuthenticationService().login(null, userId,
                    new UserCredential(ai.getPassword()), params);
            // A result without a session, or with one that is not authenticated, is a reject.
            authenticated = rs.getSession() != null && rs.getSession().isAuthenticated();
        } catch (Exception e) {
            logger.warn("RADIUS authentication of " + userId + " in realm " + realm.getId()
                    + " failed, msg=" + e.getMessage());
        }

        if (!authenticated) {
            svr.write("authenticate: " + userId + " from NAS client " + client.getId()
                    + " rejected in realm " + realm.getId());
            throw new AccessRejectException(client.getAccessRejectPrompt());
        }

        // Returning without an exception is what lets the request be accepted.
        svr.write("authenticate: " + userId + " from NAS client " + client.getId()
                + " accepted in realm " + realm.getId());
    }
}
