/*
 * Forwards data protection requests to the object from getDataProtectionService() on
 * proxyImpl.$proxy. Config and parameter lookups are wrapped in DPClientConfig and DPParams.
 * decrypt returns the service's byte array, and executePluginService returns its Object result,
 * both as received. No argument is converted, and no state is kept apart from the ProxyImpl
 * reference.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.DPClientConfig;
import com.galtenex.am.dto.bean.DPParams;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class DataProtectionSvc implements IDataProtectionService {
    private ProxyImpl proxyImpl;
    /**
     * The constructor is public but the class is package-private, so it can still only be called
     * from this package.
     */
    public DataProtectionSvc(ProxyImpl proxyImpl) {
       this.proxyImpl=proxyImpl;
    }
    /**
     * moduleId and the long moduleVersion are forwarded unchanged, and the reply is wrapped in
     * DPClientConfig.
     */
    public DPClientConfig getDPClientConfig(String sessionToken,
                                            String moduleId, long moduleVersion, Map params)
            throws XmlRpcException {
        return new DPClientConfig(proxyImpl.$proxy.getDataProtectionService().getDPClientConfig(sessionToken,
                                                                                                    moduleId,
                                                                                                    moduleVersion,
                                                                                                    params));
    }
    public DPParams getDPParams(String sessionToken, String moduleId,
                                Map params) throws XmlRpcException {
        return new DPParams(proxyImpl.$proxy.getDataProtectionService().getDPParams(sessionToken,
                                                                                                     moduleId,
                                                                                                     params));
    }

    /**
     * Returns raw bytes with no decoding; ciphertext, pki and randomNumber are forwarded exactly
     * as given.
     */
    public byte[] decrypt(String sessionToken, String moduleId,
                          String ciphertext, int pki, String randomNumber, Map params)
            throws XmlRpcException {
        return proxyImpl.$proxy.getDataProtectionService().decrypt(sessionToken,
                                                                          moduleId,
                                                                          ciphertext,
                                                                          pki,
                                                                          randomNumber,
                                                                          params);
    }

    /**
     * args is an untyped Object array handed straight through, and the result comes back as a
     * plain Object that the caller must cast.
     */
    public Object executePluginService(String sessionToken, String pluginId,
                                       Object[] args, Map params) throws XmlRpcException {
        return proxyImpl.$proxy.getDataProtectionService().executePluginService(sessionToken,
                                                                                       pluginId,
                                                                                       args,
                                                                                       params);
    }

}
