/*
 * Describes a token specification by wrapping a clientcore TokenSpecTO in the inherited $to field.
 * Each getter and setter calls convertTokenSpecTO and forwards to the clientcore object. Values
 * such as application id, authentication mode, algorithm, suite, response length, time settings
 * and counter therefore live on that one instance. Three string constants give the PSKC URNs for
 * the HOTP, TOTP and OCRA algorithms, and static helpers translate arrays of specs in both
 * directions.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Bean class that represents TokenSpecTO object
 */
public final class TokenSpecTO extends DataTransferObject {
    
    
    public TokenSpecTO() {}

                
    public TokenSpecTO(com.galtenex.am.xmlrpc.clientcore.TokenSpecTO to) {        
        this.setFrom(to);
    }
    
    //deep conversion
    public com.galtenex.am.xmlrpc.clientcore.TokenSpecTO convertTokenSpecTO() {
        // When $to is not already the clientcore type, the bean's state is taken as a map through
        // toMap, and a new clientcore TokenSpecTO replaces $to and is filled from that map. Later
        // calls reuse it.
        if(!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.TokenSpecTO)) {
            Map map = this.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.TokenSpecTO();
            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.TokenSpecTO)(this.$to);
    }
    
    //deep conversion
    public static com.galtenex.am.xmlrpc.clientcore.TokenSpecTO[] convertTokenSpecTOs(TokenSpecTO[] beans) {
        // Null gives null and an empty array gives an empty one; a null element throws
        // NullPointerException.
        if( beans == null ) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.TokenSpecTO[] tos = 
            new com.galtenex.am.xmlrpc.clientcore.TokenSpecTO[beans.length];
        for (int i = 0; i < tos.length; i++) {
            tos[i] = beans[i].convertTokenSpecTO();
        }
        return tos;
    }

    //deep conversion
    public static TokenSpecTO[] readTokenSpecTOs(com.galtenex.am.xmlrpc.clientcore.TokenSpecTO[] tos) {
        if ( tos == null ) {
            return null;
        }
        TokenSpecTO[] beans = new TokenSpecTO[tos.length];
        for(int i=0; i< beans.length; i++) {
            beans[i] = new TokenSpecTO(tos[i]);
        }
        return beans;
    }

    // ----------- Begins ----------------
    // aliases of TokenSpecTO method
    public static final String OATH_ALGO_HOTP = "urn:ietf:params:xml:ns:keyprov:pskc:hotp";
    public static final String OATH_ALGO_TOTP = "urn:ietf:params:xml:ns:keyprov:pskc:totp";
    public static final String OATH_ALGO_OCRA = "urn:ietf:params:xml:ns:keyprov:pskc:ocra";
        
    public java.lang.String getAppId(){
        return convertTokenSpecTO().getAppId();
    }
    public void setAppId(java.lang.String appId){  
        convertTokenSpecTO().setAppId(appId);
    }
    public java.lang.String getAuthMode(){
        return convertTokenSpecTO().getAuthMode();
    }
    public void setAuthMode(java.lang.String authMode){  
        convertTokenSpecTO().setAuthMode(authMode);
    }
    public java.lang.String getAlgorithm(){
        return convertTokenSpecTO().getAlgorithm();
    }
    public void setAlgorithm(java.lang.String algorithm){  
        convertTokenSpecTO().setAlgorithm(algorithm);
    }
    public java.lang.String getSuite(){
        return convertTokenSpecTO().getSuite();
    }
    public void setSuite(java.lang.String suite){  
        convertTokenSpecTO().setSuite(suite);
    }
    /**
     * The numeric fields are plain ints forwarded as they are, with no range checks in this class,
     * so zero or negative values pass through.
     */
    public int getResponseFormatLength(){
        return convertTokenSpecTO().getResponseFormatLength();
    }
    public void setResponseFormatLength(int responseFormatLength){  
        convertTokenSpecTO().setResponseFormatLength(responseFormatLength);
    }
    public int getTime(){
        return convertTokenSpecTO().getTime();
    }
    public void setTime(int time){  
        convertTokenSpecTO().setTime(time);
    }
    public int getTimeInterval(){
        return convertTokenSpecTO().getTimeInterval();
    }
    public void setTimeInterval(int timeInterval){  
        convertTokenSpecTO().setTimeInterval(timeInterval);
    }
    public int getTimeDrift(){
        return convertTokenSpecTO().getTimeDrift();
    }
    public void setTimeDrift(int timeDrift){  
        convertTokenSpecTO().setTimeDrift(timeDrift);
    }
    public int getCounter(){
        return convertTokenSpecTO().getCounter();
    }
    public void setCounter(int counter){  
        convertTokenSpecTO().setCounter(counter);
    }
    // ----------- Ends ----------------
    
}
