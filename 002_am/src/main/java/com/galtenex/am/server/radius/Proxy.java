/*
 * Decides for each proxied request whether it goes to a realm-specific proxy server recorded on
 * the sending NAS client or is forwarded transparently to the host realm. changeRequest tries
 * redirctToProxyRealm first and falls back to the host realm whenever that returns false.
 * changeResponse passes the returned packet back unchanged. Both branches of changeRequest write
 * to svr, so logs must have been called first.
 */
package com.galtenex.am.server.radius;

import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.core.util.TypeUtil;
import com.theorem.radserver3.AccessDropException;
import com.theorem.radserver3.AccessRejectException;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.ProxyImpl;
import com.theorem.radserver3.ProxyInfo;
import com.theorem.radserver3.ProxyTarget;

import java.net.InetAddress;

public class Proxy extends ProxyImpl {
    LogImpl dbg;
    LogImpl svr;
    AMRadiusConfigurator conf;

    /*
     * Constructor Proxy
     */
    public Proxy(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * Method logs
     * 
     * @param svrLog
     * @param dbgLog
     * @see com.theorem.radserver3.ProxyImpl#logs(com.theorem.radserver3.LogImpl,
     *      com.theorem.radserver3.LogImpl)
     */
    public void logs(LogImpl svrLog, LogImpl dbgLog) {
        this.dbg = dbgLog;
        this.svr = svrLog;
    }

    /**
     * Method changeRequest
     * 
     * @param prx
     * @throws AccessDropException
     * @throws AccessRejectException
     * @see com.theorem.radserver3.ProxyImpl#changeRequest(com.theorem.radserver3.ProxyInfo)
     */
    public void changeRequest(ProxyInfo prx) throws AccessDropException, AccessRejectException {
        // A true result means the proxy target and rewritten attributes are already set, and the
        // host-realm fallback must be skipped.
        if (redirctToProxyRealm(prx))
            return;

        prx.setTransparentProxy(prx.getHostRealm());
        svr.write("changeRequest: Request is forwarded to: " + prx.getHostRealm());
    }

    private boolean redirctToProxyRealm(ProxyInfo prx) {
        // Takes the requested realm first, so it can later be compared with the NAS client's first
        // proxy realm.
        String realm = prx.getRealm();

        try {
            NASClient client = RealmRepository.getInstance()
                    .findNASClientByIpAddress(Session.SERVER_SESSION,
                            prx.getSourceAddress().getHostAddress());

            // Unknown NAS addresses have no proxy settings, so their requests take the host-realm
            // path.
            if (null == client)
                return false;

            String proxyRealm = client.getProxyRadiusReaml1();
            // Redirecting happens only when the request names a realm equal to the client's proxy
            // realm, for example realm "eastProxy" against a configured "eastProxy".
            if (TypeUtil.stringEmpty(realm, true) || !realm.equals(proxyRealm)) {
                return false;
            }

            // The authentication port comes from the client record, while the accounting port is
            // fixed at 1813.
            ProxyTarget pt = new ProxyTarget(proxyRealm, InetAddress.getByName(client
                    .getProxyServerIPForRadiusReaml1()), client.getProxyServerPortForRadiusReaml1(),
                    1813, client.getProxyServerSecretForRadiusReaml1());

            prx.addProxyTarget(pt);

            // Rewrite the user name (attribute 1) with the proxy realm
            AttributeList inList = prx.getRequestAttributeList();
            AttributeList outList = new AttributeList(inList);
            // The old user name is removed before the new one is added, so the request carries
            // only one user-name attribute.
            outList.delete(1);
            // Every "Proxy" substring is removed from the realm, so user "alice" with proxy realm
            // "eastProxy" becomes "alice@east".
            outList.addAttribute(1, prx.getName() + "@"
                    + proxyRealm.replace("Proxy", ""));
            prx.setResponseAttributes(outList);

            // Forward entire packet to another radius server
            prx.setTransparentProxy(proxyRealm);

            svr.write("changeRequest: Request is forwarded to proxy server: "
                            + client.getProxyServerIPForRadiusReaml1() + ":"
                            + client.getProxyServerPortForRadiusReaml1());

            return true;

        } catch (Exception e) {
            // Any failure, such as an unresolvable proxy host, makes the request fall back to
            // host-realm forwarding in changeRequest.
            return false;
        }
    }

    /**
     * Method changeResponse
     * 
     * @param prx
     * @throws AccessDropException
     * @throws AccessRejectException
     * @see com.theorem.radserver3.ProxyImpl#changeResponse(com.theorem.radserver3.ProxyInfo)
     */
    public void changeResponse(ProxyInfo prx) throws AccessDropException, AccessRejectException {
        // Copies the packet type and attributes into the response unchanged, so the proxied answer
        // passes through as received.
        prx.setResponseType(prx.getPacketType());
        prx.setResponseAttributes(prx.getRequestAttributes());
    }
}
