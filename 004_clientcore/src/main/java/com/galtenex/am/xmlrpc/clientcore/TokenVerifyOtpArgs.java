package com.galtenex.am.xmlrpc.clientcore;

/**
 * The request data wrapper of verifying 
 * OTP from client to server.
 */
public class TokenVerifyOtpArgs extends AbstractTransferObject
{
    /**
     * Create a <tt>TokenVerifyOtpArgs</tt> with the basic requisites
     * needed 
     * 
     * @param storeId
     * @param vendor
     * @param serialNumber
     */
    public TokenVerifyOtpArgs(String storeId, String vendor, String serialNumber)
    {
        set("storeId", storeId);
        set("vendor", vendor);
        set("serialNumber", serialNumber);
    }
    
    /**
     * Sets an OTP to verify.
     * @param otp
     * @return
     */
    public TokenVerifyOtpArgs setOtp(String otp)
    {
        set("otp", otp);
        
        // Returns this for chaining with assertTokenIsAssignedToUser.
        return this;
    }
    
    /**
     * Assert that OTP provider must assert token be assigned to this user 
     * before making any OTP verification.
     * 
     * @param userStoreId       data store id
     * @param segmentId         segment id
     * @param userId            user id
     * @return
     */
    public TokenVerifyOtpArgs assertTokenIsAssignedToUser(String userStoreId, 
            String segmentId, String userId) 
    {
        // The assertion is nested as a plain map under "assertAssg"; a second call overwrites the
        // first.
        AbstractTransferObject a = new AbstractTransferObject() {};
        a.set("segmentId", segmentId);
        a.set("storeId", userStoreId);
        a.set("userId", userId);
        set("assertAssg", a.toMap());
        
        return this;
    }
}
