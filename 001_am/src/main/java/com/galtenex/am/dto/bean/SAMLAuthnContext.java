/*
 * Read-only wrapper over a client-core SAML authentication request context. It exposes the request
 * id, relay state, service provider id and name, provider name, ACS URL, issuer and request issue
 * time. Every getter goes through convertSAMLAuthnContext, which builds the client-core object
 * from toMap once and caches it in $to. There are no setters, so values come only from the
 * constructor argument or the inherited map.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class SAMLAuthnContext extends DataTransferObject {
    
    public SAMLAuthnContext() {
    }
    
    public SAMLAuthnContext(com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext to) {
        setFrom(to);
    }
    
    /**
     * Builds the client-core context only when $to does not already hold one; later getters reuse
     * it.
     */
    public final com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext convertSAMLAuthnContext() {
        if (! ($to instanceof com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext)) {
            Map map = this.toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext)$to;
    }
    
    /**
     * A null array gives null and a null element throws NullPointerException; otherwise each
     * element is converted in order.
     */
    public static com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext[] convertSAMLAuthnContexts(SAMLAuthnContext[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext[] result = new com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertSAMLAuthnContext();
        }
        return result;
    }
    
    /**
     * A null array gives null; otherwise each element gets its own new wrapper.
     */
    public static SAMLAuthnContext[] readSAMLAuthnContexts(com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext[] values) {
        if (values == null) {
            return null;
        }
        SAMLAuthnContext[] result = new SAMLAuthnContext[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new SAMLAuthnContext(values[i]);
        }
        return result;
    }
    
    public String getReqId() {
        return convertSAMLAuthnContext().getReqId();
    }
    
    public String getRelayState() {
        return convertSAMLAuthnContext().getRelayState();
    }
    
    public String getSpId() {
        return convertSAMLAuthnContext().getSpId();
    }
    
    public String getSpName() {
        return convertSAMLAuthnContext().getSpName();
    }
    
    public String getProviderName() {
        return convertSAMLAuthnContext().getProviderName();
    }
    
    public String getAcsUrl() {
        return convertSAMLAuthnContext().getAcsUrl();
    }
    
    public String getIssuer() {
        return convertSAMLAuthnContext().getIssuer();
    }
    
    /**
     * Returns the Date the client-core object gives; no copy is made here.
     */
    public Date getReqIssuanceTime() {
        return convertSAMLAuthnContext().getReqIssuanceTime();
    }
}
