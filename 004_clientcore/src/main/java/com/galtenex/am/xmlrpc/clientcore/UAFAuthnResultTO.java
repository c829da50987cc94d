package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * UAFAuthnResultTO
 */
public class UAFAuthnResultTO extends DataTransferObject {
    
    /**
     * Get UAF authentication request
     * 
     * @return UAF authentication request JSON string
     */
    public String getFidoAuthnRequest() { return getString("fidoAuthnRequest"); } 
    
    /**
     * Set UAF authentication request
     * 
     * @param fidoAuthnRequest
     */
    public void setFidoAuthnRequest(String fidoAuthnRequest) { set("fidoAuthnRequest", fidoAuthnRequest); }
    
    /**
     * Get UAF authentication response
     * 
     * @return UAF authentication response JSON string
     */
    public String getFidoAuthnResponse() { return getString("fidoAuthnResponse"); }
    
    /**
     * Set UAF authentication response
     * 
     * @param fidoAuthnResponse
     */
    public void setFidoAuthnResponse(String fidoAuthnResponse) { set("fidoAuthnResponse", fidoAuthnResponse); }
    
    /**
     * Set authenticator records array.
     * @param tokens
     */
    public void setAuthenticatorRecordTOs(UAFAuthenticatorRecordTO[] tokens) {
        // Records are stored as maps so the array can be sent as plain data; a null array stays
        // null rather than becoming empty.
        Object[] oo = tokens == null ? null : new Object[tokens.length];
        for (int i = 0; oo != null && i < oo.length; i++) {
            // A null element in the array throws NullPointerException here.
            oo[i] = tokens[i].toMap();
        }
        set("authenticatorRecordTOs", oo);
    }
    
    /**
     * Get authenticator records array.
     * 
     * @return authenticator record list
     */
    public UAFAuthenticatorRecordTO[] getAuthenticatorRecordTOs() {
        // A missing key returns null, which keeps it distinct from an empty array.
        Object[] oo = getObjects("authenticatorRecordTOs");
        if (oo == null) { return null; }
        
        UAFAuthenticatorRecordTO[] tt = new UAFAuthenticatorRecordTO[oo.length];
        for (int i = 0; i < tt.length; i++) {
            tt[i] = new UAFAuthenticatorRecordTO();
            // Each element is expected to be a Map as written by the setter; any other type throws
            // ClassCastException.
            tt[i].setFrom((Map)oo[i]);
        }
        
        return tt;
    }
}
