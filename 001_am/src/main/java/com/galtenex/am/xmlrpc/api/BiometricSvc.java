/*
 * Forwards each biometric operation to the object returned by getBiometricSvc() on
 * proxyImpl.$proxy, converting BiometricTO and BiometricSpec arguments into service form first and
 * returning booleans as received.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Public class with a package-private constructor, so only this package can create instances.
 */
public class BiometricSvc implements IBiometricService {
    private ProxyImpl proxyImpl;

    BiometricSvc(ProxyImpl proxyImpl) {
        this.proxyImpl = proxyImpl;
    }

    public boolean enrollTemplate(String sessionToken, BiometricTO biometricData) throws XmlRpcException {
        return proxyImpl.$proxy.getBiometricSvc().enrollTemplate(sessionToken, biometricData.convertBiometricTO());
    }

    public boolean verifyForLogin(String sessionToken, BiometricTO biometricData) throws XmlRpcException {
        return proxyImpl.$proxy.getBiometricSvc().verifyForLogin(sessionToken, biometricData.convertBiometricTO());
    }

    /**
     * Matches are read back into BiometricTO beans; a null biometricSpec throws
     * NullPointerException before the call.
     */
    public BiometricTO[] findBiometricData(String sessionToken, String userStoreId, String userId, BiometricSpec biometricSpec) throws XmlRpcException {
        return BiometricTO.readBiometricTOs(proxyImpl.$proxy.getBiometricSvc().findBiometricData(sessionToken, userStoreId, userId, biometricSpec.convertBiometricSpec()));
    }

    public boolean renewTemplate(String sessionToken, BiometricTO biometricData) throws XmlRpcException {
        return proxyImpl.$proxy.getBiometricSvc().renewTemplate(sessionToken, biometricData.convertBiometricTO());
    }
}
