/*
 * Exposes a session's token, authentication state and identifiers as a bean over a clientcore
 * session object. Each accessor calls convertSessionTO, which converts this bean to the clientcore
 * type through toMap() once and caches the result in $to. All reads and writes then go to that
 * single cached object. Static helpers convert arrays in both directions and return null for null
 * input.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class SessionTO extends DataTransferObject {

    public SessionTO() {
        super();
    }

    public SessionTO(com.galtenex.am.xmlrpc.clientcore.SessionTO clientSessionTO) {
        this.setFrom(clientSessionTO);
    }
    
    /**
     * Given an SessionTO object converts it into a clientcore SessionTO object.
     */
    public com.galtenex.am.xmlrpc.clientcore.SessionTO convertSessionTO() {
        // Conversion happens only when $to is not yet the clientcore type. So if the token is set
        // and then read, the read returns the set value rather than a freshly rebuilt copy.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.SessionTO)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.SessionTO();
            $to.setFrom(map);
        }
        return ((com.galtenex.am.xmlrpc.clientcore.SessionTO) $to);
    }

    /**
     * Given an array of SessionTOs converts them into a clientcore SessionTO
     * object array.
     */
    public static com.galtenex.am.xmlrpc.clientcore.SessionTO[] convertSessionTOs(SessionTO[] softSessionTOs)  {
        if (softSessionTOs == null) {
            return(null);
        }
        com.galtenex.am.xmlrpc.clientcore.SessionTO[] sessionTOs = new com.galtenex.am.xmlrpc.clientcore.SessionTO[softSessionTOs.length];
        for (int i = 0; i < sessionTOs.length; i++)  {
            // A null element throws NullPointerException, and an empty input yields an empty
            // array.
            sessionTOs[i] = softSessionTOs[i].convertSessionTO();
        }
        return (sessionTOs);
    }

    /**
     * Given an array of clientcore SessionTO objects converts it into a SessionTO [].
     */
    public static SessionTO[] readSessionTOs(com.galtenex.am.xmlrpc.clientcore.SessionTO[] clientSessionTOs) {
        if (clientSessionTOs == null) {
            return null;
        }

        SessionTO[] returnSessionTOs = new SessionTO[clientSessionTOs.length];
        for (int i = 0; i < returnSessionTOs.length; i++) {
            returnSessionTOs[i] = new SessionTO(clientSessionTOs[i]);
        }
        return returnSessionTOs;
    }

    public String getSessionToken() {
        return this.convertSessionTO().getSessionToken();
    }
     public void setSessionToken(String value) {
        this.convertSessionTO().setSessionToken(value);
    }
    public boolean getAuthenticated() {
        return this.convertSessionTO().getAuthenticated();
    }
     public void setAuthenticated(boolean value) {
        this.convertSessionTO().setAuthenticated(value);
    }
    /**
     * Boolean-style alias for getAuthenticated, so it also triggers the lazy conversion on first
     * use.
     */
    public  boolean isAuthenticated() {
        return this.getAuthenticated();
    }

    public String getServerId() {
        return this.convertSessionTO().getServerId();
    }
     public void setServerId(String value) {
        this.convertSessionTO().setServerId(value);
    }
    public String getUserUUID() {
        return this.convertSessionTO().getUserUUID();
    }
     public void setUserUUID(String value) {
        this.convertSessionTO().setUserUUID(value);
    }
    public String getIid() {
        return this.convertSessionTO().getIid();
    }
     public void setIid(String value) {
        this.convertSessionTO().setIid(value);
    }
    /**
     * This class offers no setter for the impersonator UUID; it is only read from the wrapped
     * object.
     */
    public String getImpersonatorUUID() {
        return this.convertSessionTO().getImpersonatorUUID();
    }

}
