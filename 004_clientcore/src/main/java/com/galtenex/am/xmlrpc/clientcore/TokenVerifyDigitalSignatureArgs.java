package com.galtenex.am.xmlrpc.clientcore;

/**
 * The request data wrapper of verifying 
 * digital signature from client to server.
 */
public class TokenVerifyDigitalSignatureArgs extends AbstractTransferObject
{
    /**
     * Create a <tt>TokenVerifyDigitalSignatureArgs</tt> with the basic requisites
     * needed 
     * 
     * @param storeId
     * @param vendor
     * @param serialNumber
     */
    public TokenVerifyDigitalSignatureArgs(String storeId, String vendor, String serialNumber)
    {
        set("storeId", storeId);
        set("vendor", vendor);
        set("serialNumber", serialNumber);
    }
    
    /**
     * Sets digital signature.
     * @param signature
     * @return
     */
    public TokenVerifyDigitalSignatureArgs setSignature(String signature)
    {
        set("signature", signature);
        
        // Returns this so the signature and data can be chained after the constructor.
        return this;
    }
    
    /**
     * Sets data to verify.
     * 
     * @param data      the data fields to verify
     * @return
     */
    public TokenVerifyDigitalSignatureArgs setData(String[] data)
    {
        set("data", data);
        
        // The data array is stored as given under "data", in the order supplied.
        return this;
    }
    
    /**
     * Assert that the provider must assert token be assigned to this user 
     * before making any signature verification.
     * 
     * @param userStoreId       data store id
     * @param segmentId         segment id
     * @param userId            user id
     * @return
     */
    public TokenVerifyDigitalSignatureArgs assertTokenIsAssignedToUser(String userStoreId, 
            String segmentId, String userId) 
    {
        // An anonymous subclass is used only to build a map with the same key handling, which is
        // then stored under "assertAssg".
        AbstractTransferObject a = new AbstractTransferObject() {};
        a.set("segmentId", segmentId);
        a.set("storeId", userStoreId);
        a.set("userId", userId);
        set("assertAssg", a.toMap());
        
        // Calling this again replaces any earlier assertion, since "assertAssg" holds a single
        // map.
        return this;
    }
}
