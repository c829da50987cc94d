/*
 * Wraps a clientcore TokenInfoBeanWithClearSeed in the inherited $to field and exposes its seed
 * values and the nested token record. Accessors go through convertTokenInfoBeanWithClearSeed,
 * which makes $to the clientcore type on first use and reuses it after that. The nested token is
 * translated to and from this package's TokenInfoBean on each call, and this class offers no
 * setters for the seeds.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Bean class that represents TokenInfoBeanWithClearSeed object
 */
public final class TokenInfoBeanWithClearSeed extends BaseObjectInfoBean {
    
    
    public TokenInfoBeanWithClearSeed() {}

                
    public TokenInfoBeanWithClearSeed(com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed to) {        
        this.setFrom(to);
    }
    
    //deep conversion
    public com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed convertTokenInfoBeanWithClearSeed() {
        // When $to is not yet the clientcore type, the bean's current state is captured with
        // toMap, and a new clientcore object replaces $to and is filled from that map.
        if(!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed)) {
            Map map = this.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed();
            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed)(this.$to);
    }
    
    //deep conversion
    public static com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed[] convertTokenInfoBeanWithClearSeeds(TokenInfoBeanWithClearSeed[] beans) {
        // Null in gives null out; a null element throws NullPointerException when converted.
        if( beans == null ) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed[] tos = 
            new com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed[beans.length];
        for (int i = 0; i < tos.length; i++) {
            tos[i] = beans[i].convertTokenInfoBeanWithClearSeed();
        }
        return tos;
    }

    //deep conversion
    public static TokenInfoBeanWithClearSeed[] readTokenInfoBeanWithClearSeeds(com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed[] tos) {
        if ( tos == null ) {
            return null;
        }
        TokenInfoBeanWithClearSeed[] beans = new TokenInfoBeanWithClearSeed[tos.length];
        for(int i=0; i< beans.length; i++) {
            beans[i] = new TokenInfoBeanWithClearSeed(tos[i]);
        }
        return beans;
    }

    // ----------- Begins ----------------
    // aliases of TokenInfoBeanWithClearSeed method    
    public java.lang.String getSeed(){
        return convertTokenInfoBeanWithClearSeed().getSeed();
    }
    public Map getSeeds(){
        return convertTokenInfoBeanWithClearSeed().getSeeds();
    }
    public TokenInfoBean getTokenInfoBean(){
        com.galtenex.am.xmlrpc.clientcore.TokenInfoBean to = convertTokenInfoBeanWithClearSeed().getTokenInfoBean();
        // Returns a new TokenInfoBean wrapper on every call, or null when the nested token is
        // absent.
        return to == null ? null : new TokenInfoBean(to);
    }
    public void setTokenInfoBeans(TokenInfoBean tokenInfoBeans){  
        // Null clears the nested token; otherwise the argument's own clientcore object, produced
        // by convertTokenInfoBean, is handed over.
        convertTokenInfoBeanWithClearSeed().setTokenInfoBeans(tokenInfoBeans == null ? null : tokenInfoBeans.convertTokenInfoBean());
    }
    // ----------- Ends ----------------
    
}
