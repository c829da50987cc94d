/*
 * Maps the target resource handler of a request's first credential to a list holding one SSO login
 * protocol name taken from IUCMConstant.SsoProtocol. The handler checks run in a fixed order, and
 * the first match wins. For network devices and IBM systems, the resource's "protocol" attribute
 * decides the protocol. When nothing matches, the result is null rather than an empty list.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;

import java.util.ArrayList;
import java.util.List;

public class UCMProxy {

    /**
     * Derives the SSO login protocols from the target resource of the first
     * credential of the request.
     * 
     * @param request
     * @return the protocol names, or null if none applies
     */
    static public List<String> genLoginStrategy(final UCMRequestTO request) {

        List<String> res = null;

        if (request != null) {

            // Only the first credential is read, so the request must carry a non-empty credential
            // list; get(0) throws otherwise.
            final UCMCredentialTO credential = request.getCredentials().get(0);

            if (credential != null) {

                res = new ArrayList<String>();
                // This SSH default is overwritten in every branch and never added by itself, so an
                // unmatched handler adds nothing.
                String ssoProtocol = IUCMConstant.SsoProtocol.SSH.name();
                String trHandler = credential.getTrHandlerClass();

                if (IUCMConstant.TargetResource.isNetworkDevice(trHandler)) {
                    final PasswordTargetResourceTO tr  = credential.getTargetResource();
                    final String protocol = tr.getAttributeStringValueWithDefault("protocol");
                    // The comparison ignores case: a "telnet" or "TELNET" protocol value gives
                    // TELNET, and any other value gives SSH.
                    ssoProtocol = protocol.equalsIgnoreCase(IUCMConstant.TargetResourceProtocol.Telnet.name()) ? IUCMConstant.SsoProtocol.TELNET.name() : IUCMConstant.SsoProtocol.SSH.name();
                    res.add(ssoProtocol);
                } else if (IUCMConstant.TargetResource.isSSHTargetResource(trHandler)) {
                    ssoProtocol = IUCMConstant.SsoProtocol.SSH.name();
                    res.add(ssoProtocol);
                } else if (IUCMConstant.TargetResource.isTelnetTargetResource(trHandler)) {
                    ssoProtocol = IUCMConstant.SsoProtocol.TELNET.name();
                    res.add(ssoProtocol);
                } else if (IUCMConstant.TargetResource.isFtp(trHandler)) {
                    ssoProtocol = IUCMConstant.SsoProtocol.FTP.name();
                    res.add(ssoProtocol);
                } else if (IUCMConstant.TargetResource.isTN3270(trHandler)) {
                    ssoProtocol = IUCMConstant.SsoProtocol.TN3270.name();
                    res.add(ssoProtocol);
                } else if (IUCMConstant.TargetResource.isAS400(trHandler)) {
                    ssoProtocol = IUCMConstant.SsoProtocol.TN5250.name();
                    res.add(ssoProtocol);
                } else if (IUCMConstant.TargetResource.isIBMSystem(trHandler)){
                	 final PasswordTargetResourceTO trTO  = credential.getTargetResource();
                     final String protocol = trTO.getAttributeStringValueWithDefault("protocol");
                     // These comparisons are exact and case-sensitive; a protocol value matching
                     // neither name leaves the list empty, and the method returns null.
                     if ( protocol.equals(IConnectorIBMSystem.protocol.TN3270.name()) )
                     res.add(IUCMConstant.SsoProtocol.TN3270.name());
                     if ( protocol.equals(IConnectorIBMSystem.protocol.TN5250.name()) )	
                     res.add(IUCMConstant.SsoProtocol.TN5250.name());
                }

                // Turns an empty list into null so callers see a single "no protocol" value.
                if (res.size()<=0)
                    res = null;
            }
        }

        return res;
    }

}
