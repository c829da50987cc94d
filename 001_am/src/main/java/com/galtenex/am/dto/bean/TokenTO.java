/*
 * Wraps a clientcore TokenTO in the inherited $to field to expose a token's status, last assignee
 * and last assignment time, together with read-only model, vendor and serial number. Every
 * accessor goes through convertTokenTO, which makes $to the clientcore type on first use and
 * reuses it afterwards.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Bean class that represents TokenTO object
 */
public final class TokenTO extends BaseObjectTO {
    
    
    public TokenTO() {}

                
    public TokenTO(com.galtenex.am.xmlrpc.clientcore.TokenTO to) {        
        this.setFrom(to);
    }
    
    //deep conversion
    public com.galtenex.am.xmlrpc.clientcore.TokenTO convertTokenTO() {
        // If $to holds some other type, the state is read out with toMap, and a new clientcore
        // TokenTO is created and filled from that map before it replaces $to.
        if(!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.TokenTO)) {
            Map map = this.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.TokenTO();
            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.TokenTO)(this.$to);
    }
    
    //deep conversion
    public static com.galtenex.am.xmlrpc.clientcore.TokenTO[] convertTokenTOs(TokenTO[] beans) {
        // Null yields null; a null element throws NullPointerException.
        if( beans == null ) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.TokenTO[] tos = 
            new com.galtenex.am.xmlrpc.clientcore.TokenTO[beans.length];
        for (int i = 0; i < tos.length; i++) {
            tos[i] = beans[i].convertTokenTO();
        }
        return tos;
    }

    //deep conversion
    public static TokenTO[] readTokenTOs(com.galtenex.am.xmlrpc.clientcore.TokenTO[] tos) {
        if ( tos == null ) {
            return null;
        }
        TokenTO[] beans = new TokenTO[tos.length];
        for(int i=0; i< beans.length; i++) {
            beans[i] = new TokenTO(tos[i]);
        }
        return beans;
    }

    // ----------- Begins ----------------
    // aliases of TokenTO method    
    public java.lang.String getStatus(){
        return convertTokenTO().getStatus();
    }
    public void setStatus(java.lang.String status){  
        convertTokenTO().setStatus(status);
    }
    public java.lang.String getLastAssignee(){
        return convertTokenTO().getLastAssignee();
    }
    public void setLastAssignee(java.lang.String lastAssignee){  
        convertTokenTO().setLastAssignee(lastAssignee);
    }
    /**
     * The Date is returned as the clientcore object hands it over, and this class makes no copy of
     * it.
     */
    public java.util.Date getLastAssignedTime(){
        return convertTokenTO().getLastAssignedTime();
    }
    public void setLastAssignedTime(java.util.Date lastAssignedTime){  
        convertTokenTO().setLastAssignedTime(lastAssignedTime);
    }
    /**
     * Model, vendor and serial number have getters only, so this class offers no way to change
     * them.
     */
    public java.lang.String getModel(){
        return convertTokenTO().getModel();
    }
    public java.lang.String getVendor(){
        return convertTokenTO().getVendor();
    }
    public java.lang.String getSerialNum(){
        return convertTokenTO().getSerialNum();
    }
    // ----------- Ends ----------------
    
}
