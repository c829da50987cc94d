/*
 * Read-only view of an OAuth service reply: it declares only getters, each reading one keyed
 * entry, so the values must be filled through inherited methods.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * JavaBeans class sent to and received from OAuth service
 */
public class OAuthResponse extends DataTransferObject
{
    // getters/setters
    public String getAccessToken(){return getString("accessToken");}
    public String getTokenType(){ return getString("tokenType");}
    /**
     * expiresIn is the only numeric field and is read with getint, while all the others are
     * strings.
     */
    public int getExpiresIn(){ return getint("expiresIn");}
    public String getRefreshToken(){ return getString("refreshToken");}
    public String getScope(){ return getString("scope");}
    public String getCode(){ return getString("code");}
    /**
     * The error fields sit beside the token fields in one object, and nothing here decides which
     * group is set, so callers inspect them themselves.
     */
    public String getError() {return getString("error");}
    public String getErrorDescription(){ return getString("errorDescription");}
    public String getErrorUri() {return getString("errorUri");}
    public String getAmErrorLoginModuleIds() {return getString("amErrorLoginModuleIds");}
    public String getAmErrorExceptionCode() {return getString("amErrorExceptionCode");}
    public String getIdToken() {return getString("idToken");}
}
