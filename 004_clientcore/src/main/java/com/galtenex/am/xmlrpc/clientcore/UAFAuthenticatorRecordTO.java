package com.galtenex.am.xmlrpc.clientcore;

/**
 * UAFAuthenticatorRecordTO
 */
public class UAFAuthenticatorRecordTO extends DataTransferObject {
    
    /**
     * Get tokenUUID
     * @return tokenUUID
     */
    public String getTokenUUID() { return getString("tokenUUID"); }
    
    /**
     * Set tokenUUID
     * @param tokenUUID
     */
    public void setTokenUUID(String tokenUUID) { set("tokenUUID", tokenUUID); }
    
    /**
     * Get deviceId
     * @return deviceId
     */
    public String getDeviceId() { return getString("deviceId"); }
    
    /**
     * Set deviceId
     * @param deviceId
     */
    public void setDeviceId(String deviceId) { set("deviceId", deviceId); }
    
    /**
     * Set  userInfo
     * 
     * @param userInfo 
     */
    public void setUserInfo(UserInfoBean userInfo) { set("userInfo", userInfo); }
    
    /**
     * Get userInfo
     * 
     * @return userInfo  
     */
    public UserInfoBean getUserInfo()
    {
        // The user info is read back through getUserInfoBean rather than by a cast, so a map
        // received from the wire can also be turned into a bean.
        return getUserInfoBean("userInfo");
    }
    
    /**
     * Get status code 
     * @return status code
     */
    public int getStatusCode() { return getint("statusCode"); }
    
    /**
     * Set status code
     * @param statusCode
     */
    public void setStatusCode(int statusCode) { set("statusCode", statusCode); }
    
    /**
     * Get status message
     * @return status message
     */
    public String getStatusMessage() { return getString("statusMessage"); }

    /**
     * Set status message
     * @param statusMessage
     */
    public void setStatusMessage(String statusMessage) { set("statusMessage", statusMessage); }
}
