/*
 * Read-only wrapper over a client-core SAML authentication response. It exposes the Base64-encoded
 * response, relay state, ACS URL, service provider id and name, and provider name. Each getter
 * goes through convertSAMLAuthnResponse, which builds the client-core object from toMap once and
 * caches it in $to.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class SAMLAuthnResponse extends DataTransferObject {
    
    public SAMLAuthnResponse() {
    }
    
    public SAMLAuthnResponse(com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse to) {
        setFrom(to);
    }
    
    /**
     * Builds the client-core response only when $to lacks that type; later getters reuse it.
     */
    public final com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse convertSAMLAuthnResponse() {
        if (! ($to instanceof com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse)) {
            Map map = this.toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse)$to;
    }
    
    /**
     * A null array gives null and a null element throws NullPointerException; otherwise each
     * element is converted in order.
     */
    public static com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse[] convertSAMLAuthnResponses(SAMLAuthnResponse[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse[] result = new com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertSAMLAuthnResponse();
        }
        return result;
    }
    
    /**
     * A null array gives null; otherwise each element gets its own new wrapper.
     */
    public static SAMLAuthnResponse[] readSAMLAuthnResponses(com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse[] values) {
        if (values == null) {
            return null;
        }
        SAMLAuthnResponse[] result = new SAMLAuthnResponse[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new SAMLAuthnResponse(values[i]);
        }
        return result;
    }
    
    /**
     * The response is returned still Base64-encoded; no decoding happens here.
     */
    public String getSamlResponseBase64Encoded() {
        return convertSAMLAuthnResponse().getSamlResponseBase64Encoded();
    }
    
    public String getRelayState() {
        return convertSAMLAuthnResponse().getRelayState();
    }
    
    public String getAcsUrl() {
        return convertSAMLAuthnResponse().getAcsUrl();
    }
    
    public String getSpId() {
        return convertSAMLAuthnResponse().getSpId();
    }
    
    public String getSpName() {
        return convertSAMLAuthnResponse().getSpName();
    }
    
    public String getProviderName() {
        return convertSAMLAuthnResponse().getProviderName();
    }
}
