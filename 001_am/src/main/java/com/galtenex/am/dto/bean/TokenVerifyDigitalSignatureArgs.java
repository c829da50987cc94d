/*
 * Builds the arguments for a digital signature check against a token, wrapping a clientcore
 * TokenVerifyDigitalSignatureArgs in the inherited $to field. A caller creates it from a store id,
 * vendor and serial number, then chains setSignature, setData and optionally
 * assertTokenIsAssignedToUser. Each of these forwards to the clientcore object through
 * convertTokenVerifyDigitalSignatureArgs and returns this bean.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Bean class that represents TokenVerifyDigitalSignatureArgs object
 */
public final class TokenVerifyDigitalSignatureArgs extends AbstractTransferObject {    
    
    
    public TokenVerifyDigitalSignatureArgs() {}

                
    public TokenVerifyDigitalSignatureArgs(com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs to) {        
        this.setFrom(to);
    }
    
    //deep conversion
    public com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs convertTokenVerifyDigitalSignatureArgs() {
        if(!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs)) {
            Map map = this.toMap();
            // When $to is not the clientcore type, a clientcore object is created with null store
            // id, vendor and serial number and is then filled from the map taken through toMap.
            this.$to = new com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs(null,null,null);
            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs)(this.$to);
    }
    
    //deep conversion
    public static com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs[] convertTokenVerifyDigitalSignatureArgss(TokenVerifyDigitalSignatureArgs[] beans) {
        // Null in gives null out; a null element throws NullPointerException.
        if( beans == null ) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs[] tos = 
            new com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs[beans.length];
        for (int i = 0; i < tos.length; i++) {
            tos[i] = beans[i].convertTokenVerifyDigitalSignatureArgs();
        }
        return tos;
    }

    //deep conversion
    public static TokenVerifyDigitalSignatureArgs[] readTokenVerifyDigitalSignatureArgss(com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs[] tos) {
        if ( tos == null ) {
            return null;
        }
        TokenVerifyDigitalSignatureArgs[] beans = new TokenVerifyDigitalSignatureArgs[tos.length];
        for(int i=0; i< beans.length; i++) {
            beans[i] = new TokenVerifyDigitalSignatureArgs(tos[i]);
        }
        return beans;
    }

    // ----------- Begins ----------------
    public TokenVerifyDigitalSignatureArgs(String storeId, String vendor, String serialNumber) {
        // The three values go straight into a new clientcore object, which is then wrapped through
        // the clientcore constructor above.
        this(new com.galtenex.am.xmlrpc.clientcore.TokenVerifyDigitalSignatureArgs(storeId, vendor, serialNumber));
    }
    
    public TokenVerifyDigitalSignatureArgs setSignature(String val) {
        convertTokenVerifyDigitalSignatureArgs().setSignature(val);
        return this;
    }
    
    public TokenVerifyDigitalSignatureArgs setData(String[] val) {
    	convertTokenVerifyDigitalSignatureArgs().setData(val);
        return this;
	}
    
    public TokenVerifyDigitalSignatureArgs assertTokenIsAssignedToUser(String storeId, String segId, String uid) {
        // Forwards the store id, segment id and user id unchanged to the clientcore method of the
        // same name.
        convertTokenVerifyDigitalSignatureArgs().assertTokenIsAssignedToUser(storeId, segId, uid);
        return this;
    }
    // ----------- Ends ----------------
    
}
