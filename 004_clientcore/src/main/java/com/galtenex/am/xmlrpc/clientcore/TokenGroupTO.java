package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

/**
 * Represents token group materials
 */
public class TokenGroupTO extends AbstractTransferObject {
    /**
     * The getter method
     * @return The uuid of the token group
     */
    public String getUUID() {
        // The uuid is read under the lower case key "uuid".
        return getString("uuid");
    }

    /**
     * The getter method
     * @return The id of the token group
     */
    public String getId() {
        return getString("id");
    }

    /**
     * The getter method
     * @return The name of the token group
     */
    public String getName() {
        return getString("name");
    }

    /**
     * The getter method
     * @return The description of the token group
     */
    public String getDescription() {
        return getString("description");
    }

    /**
     * The getter method
     * @return The vendor category of the tokens in the token group
     */
    public String getVendor() {
        // Only the vendor is held at group level; there is no model here.
        return getString("vendor");
    }

    /**
     * The getter method
     * @return The uuid of the segment that this token group is in
     */
    public String getSegmentUUID() {
        return getString("segmentUUID");
    }

    /**
     * The getter method
     * @return The version of the internal data format
     */
    public long getVersion() {
        // Read as a primitive long, so a missing value cannot be told from the base getter's
        // default.
        return getlong("version");
    }

    /**
     * The getter method
     * @return The time when this entry was last modified
     */
    public Date getModifiedTime() {
        // Converted through the base class date getter.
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
