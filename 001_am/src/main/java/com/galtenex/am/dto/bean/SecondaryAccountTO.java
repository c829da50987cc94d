/*
 * Adapts a clientcore secondary-account record to bean form. Field access goes through
 * convertSecondaryAccountTO, which on first use rebuilds $to as a clientcore instance from toMap()
 * and then keeps returning that cached instance, so all getters and setters share one backing
 * object. The array helpers convert in both directions and pass null through. The factory methods
 * let the clientcore class build a record for an application id and wrap the result.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class SecondaryAccountTO extends AbstractTransferObject {

    public SecondaryAccountTO() {
        super();
    }

    public SecondaryAccountTO(com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO clientSecondaryAccountTO) {
        this.setFrom(clientSecondaryAccountTO);
    }
    
    /**
     * Given an SecondaryAccountTO object converts it into a clientcore SecondaryAccountTO object.
     */
    public com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO convertSecondaryAccountTO() {
        // The instanceof test makes the map copy happen only once. If $to already holds the
        // clientcore type it is returned as is, so a caller that changes the returned object also
        // changes this bean.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO();
            $to.setFrom(map);
        }
        return ((com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO) $to);
    }

    /**
     * Given an array of SecondaryAccountTOs converts them into a clientcore SecondaryAccountTO
     * object array.
     */
    public static com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO[] convertSecondaryAccountTOs(SecondaryAccountTO[] softSecondaryAccountTOs)  {
        if (softSecondaryAccountTOs == null) {
            return(null);
        }
        com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO[] secondaryAccountTOs = new com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO[softSecondaryAccountTOs.length];
        for (int i = 0; i < secondaryAccountTOs.length; i++)  {
            // Each element is converted through its own cached instance. A null element raises
            // NullPointerException, and a zero-length input gives a zero-length output.
            secondaryAccountTOs[i] = softSecondaryAccountTOs[i].convertSecondaryAccountTO();
        }
        return (secondaryAccountTOs);
    }

    /**
     * Given an array of clientcore SecondaryAccountTO objects converts it into a SecondaryAccountTO [].
     */
    public static SecondaryAccountTO[] readSecondaryAccountTOs(com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO[] clientSecondaryAccountTOs) {
        if (clientSecondaryAccountTOs == null) {
            return null;
        }

        SecondaryAccountTO[] returnSecondaryAccountTOs = new SecondaryAccountTO[clientSecondaryAccountTOs.length];
        for (int i = 0; i < returnSecondaryAccountTOs.length; i++) {
            returnSecondaryAccountTOs[i] = new SecondaryAccountTO(clientSecondaryAccountTOs[i]);
        }
        return returnSecondaryAccountTOs;
    }

    public String getLoginId() {
        return this.convertSecondaryAccountTO().getLoginId();
    }
     public void setLoginId(String value) {
        this.convertSecondaryAccountTO().setLoginId(value);
    }
    /**
     * The app id and object class have no setter in this class. Here they can be set only through
     * the wrapped clientcore object, such as the one built by the factory methods below.
     */
    public String getAppId() {
        return this.convertSecondaryAccountTO().getAppId();
    }

    public String getAppObjectClass() {
        return this.convertSecondaryAccountTO().getAppObjectClass();
    }

    public static SecondaryAccountTO newInstanceForApp(String appId) {
    	return ( new SecondaryAccountTO(com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO.newInstanceForApp(appId)));
    }

    public static SecondaryAccountTO newInstanceForApp(String appObjectClass, String appId) {
    	return ( new SecondaryAccountTO(com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO.newInstanceForApp(appObjectClass, appId)));
    }

}
