package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

/**
 * Represents token batch materials
 */
public class TokenBatchTO extends AbstractTransferObject {
    /**
     * The getter method
     * @return The uuid of the batch
     */
    public String getUUID() {
        // The uuid is read under the lower case key "uuid" though the getter name uses capitals.
        return getString("uuid");
    }

    /**
     * The getter method
     * @return The id
     */
    public String getId() {
        return getString("id");
    }

    /**
     * The getter method
     * @return The name
     */
    public String getName() {
        return getString("name");
    }

    /**
     * The getter method
     * @return The description
     */
    public String getDescription() {
        return getString("description");
    }

    /**
     * The getter method
     * @return The uuid of the token policy which this batch of tokens must
     * unlock
     */
    public String getPolicyUUID() {
        // The policy is named twice, by uuid and by id, and the two are not checked against each
        // other.
        return getString("policyUUID");
    }

    /**
     * The getter method
     * @return The id of the token policy that this batch of tokens must unlock
     */
    public String getPolicyId() {
        return getString("policyId");
    }

    /**
     * The getter method
     * @return The uuid of the segment that this batch is in
     */
    public String getSegmentUUID() {
        return getString("segmentUUID");
    }

    /**
     * The getter method
     * @return The version of the internal data format
     */
    public long getVersion() {
        // Read as a primitive long, so an unset value cannot be told apart from the base getter's
        // default.
        return getlong("version");
    }

    /**
     * The getter method
     * @return The time that this batch was created
     */
    public Date getManufactureTime() {
        // Converted through the base class date getter; null when not present.
        return getDate("manufactureTime");
    }

    /**
     * The getter method
     * @return The expiry time of the tokens in the batch
     */
    public Date getExpiryTime() {
        return getDate("expiryTime");
    }

    /**
     * The getter method
     * @return The static vector as HEX string
     */
    public String getStaticVector() {
        // Returned as the hex text from the server with no decoding.
        return getString("staticVector");
    }

    /**
     * The getter method
     * @return The ID of the token attribute template for this batch.
     */
    public String getTokenAttrTemplateId() {
        return getString("tokenAttrTemplateId");
    }

    /**
     * The getter method
     * @return The time when this entry was last modified
     */
    public Date getModifiedTime() {
        return getDate("modifiedTime");
    }

    /**
     * The getter method
     * @return The person who last modified this entry
     */
    public String getModifierUUID() {
        return getString("modifierUUID");
    }

    /**
     * The getter method
     * @return The time when this entry was created
     */
    public Date getCreatedTime() {
        return getDate("createdTime");
    }

    /**
     * The getter method
     * @return The person who created this entry
     */
    public String getCreatorUUID() {
        return getString("creatorUUID");
    }

    /**
     * The getter method
     * @return The time when the configuration of this entry was last modified
     */
    public Date getAdminModifiedTime() {
        return getDate("adminModifiedTime");
    }

    /**
     * The getter method
     * @return The person who last modified the configuration of this entry
     */
    public String getAdminModifierUUID() {
        return getString("adminModifierUUID");
    }

}
