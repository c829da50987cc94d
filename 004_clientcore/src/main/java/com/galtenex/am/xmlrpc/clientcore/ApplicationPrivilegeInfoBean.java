package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

/**
 * Privilege record whose fields are kept in the underlying map under the keys used by each
 * accessor.
 */
public class ApplicationPrivilegeInfoBean extends DataTransferObject {
    /**
     * Return the value 
     * @return applicationUUID property value
     */
    public String getApplicationUUID() {
        // The string key must match the server field name exactly; the setter writes the same key.
        return getString("applicationUUID");
    }

    /**
     * Set the value
     * @param value to set
     */
    public void setApplicationUUID(String value) {
        set("applicationUUID", value);
    }
    
    /**
     * Return the value 
     * @return applicationId property value
     */
    public String getApplicationId() {
        return getString("applicationId");
    }

    /**
     * Set the value
     * @param value to set
     */
    public void setApplicationId(String value) {
        set("applicationId", value);
    }

    /**
     * Return the value 
     * @return roleUUID property value
     */
    public String getRoleUUID() {
        return getString("roleUUID");
    }

    /**
     * Set the value
     * @param value to set
     */
    public void setRoleUUID(String value) {
        set("roleUUID", value);
    }
    
    /**
     * Return the value 
     * @return roleId property value
     */
    public String getRoleId() {
        return getString("roleId");
    }

    /**
     * Set the value
     * @param value to set
     */
    public void setRoleId(String value) {
        set("roleId", value);
    }
    
    /**
     * Return the value 
     * @return ownerUUID property value
     */
    public String getOwnerUUID() {
        return getString("ownerUUID");
    }

    /**
     * Set the value
     * @param value to set
     */
    public void setOwnerUUID(String value) {
        set("ownerUUID", value);
    }

    /**
     * Return the value 
     * @return ownerId property value
     */
    public String getOwnerId() {
        return getString("ownerId");
    }

    /**
     * Set the value
     * @param value to set
     */
    public void setOwnerId(String value) {
        set("ownerId", value);
    }
    
    
    /**
     * Return the value 
     * @return startTime property value
     */
    public Date getStartTime() {
        // Start and end times are stored as Date values under "startTime" and "endTime".
        return getDate("startTime");
    }
    
    /**
     * Set the value
     * @param value to set
     */
    public void setStartTime(Date value) {
        set("startTime", value);
    }

    
    /**
     * Return the value 
     * @return endTime property value
     */
    public Date getEndTime() {
        return getDate("endTime");
    }
    
    /**
     * Set the value
     * @param value to set
     */
    public void setEndTime(Date value) {
        set("endTime", value);
    }
    
}
