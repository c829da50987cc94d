/*
 * Carries the fields of a NAF token request as named entries held by the inherited
 * AbstractTransferObject store. Each setter writes a value under a fixed string key, and the
 * matching getter reads it back with getString. All nine properties are strings, including the
 * flag-like ones, so no typing or validation happens here.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * JavaBeans class for a NAF token request.
 */
public class NAFTokenRequestTO extends AbstractTransferObject
{
    // getters/setters
    public String getNAFUserName() {return getString("NAFUserName");}
    /**
     * The key is NAFUserName with capitals, unlike the lower-camel keys below, and the getter and
     * setter must keep the same spelling.
     */
    public void setNAFUserName(String NAFUserName) {set("NAFUserName", NAFUserName);}

    public String getDeviceType() {return getString("deviceType");}
    public void setDeviceType(String deviceType) {set("deviceType", deviceType);}

    public String getAOId() {return getString("AOId");}
    public void setAOId(String AOId) {set("AOId", AOId);}

    public String getSPId() {return getString("SPId");}
    public void setSPId(String SPId) {set("SPId", SPId);}
    
    public String getUserIdentifier() {return getString("userIdentifier");}
    public void setUserIdentifier(String userIdentifier) {set("userIdentifier", userIdentifier);}

    public void setUserIdentifierFlag(String userIdentifierFlag)  {set("userIdentifierFlag", userIdentifierFlag);}
    public String getUserIdentifierFlag() {return getString("userIdentifierFlag");}

    public void setE2EEFlag(String E2EEFlag)  {set("E2EEFlag", E2EEFlag);}
    public String getE2EEFlag() {return getString("E2EEFlag");}

    public void setRequestType(String requestType)  {set("requestType", requestType);}
    public String getRequestType() {return getString("requestType");}

    public String getTokenSharingGroupId() {return getString("tokenSharingGroupId");}
    public void setTokenSharingGroupId(String tokenSharingGroupId)  {set("tokenSharingGroupId", tokenSharingGroupId);}
    
}
