/*
 * Describes an OAuth client by storing its token expiry, redirect URIs and client id as keyed
 * entries in the inherited BaseObjectTO store.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * JavaBeans class describing an OAuth client.
 */
public class OAuthClientTO extends BaseObjectTO
{
    // getters/setters
    public int getExpiryInSecs(){return getint("expiryInSecs");}
    public void setExpiryInSecs(int expiryInSecs){set("expiryInSecs", expiryInSecs);}

    public String[] getRedirectUris(){return getStrings("redirectUris");}
    public void setRedirectUris(String[] redirectUris){set("redirectUris", redirectUris);}

    /**
     * The client id lives under the generic key discriminator1, not under clientId.
     */
    public String getClientId() {return getString("discriminator1");}
    public void setClientId(String clientId) {set("discriminator1", clientId);}
  
}
