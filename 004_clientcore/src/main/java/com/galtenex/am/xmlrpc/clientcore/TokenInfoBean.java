package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

/**
 * Representation of token info
 */
public class TokenInfoBean extends BaseObjectInfoBean {
    /**
     * Setter method
     * @param value The serial number of the token
     */
    public void setSerialNum(String value) {
        set("serialNum", value);
    }

    /**
     * Getter method
     * @return The serial number of the token
     */
    public String getSerialNum() {
        return getString("serialNum");
    }

    /**
     * Setter method
     * @param value The vendor category of token
     */
    public void setVendor(String value) {
        set("vendor", value);
    }

    /**
     * Getter method
     * @return The vendor category of token
     */
    public String getVendor() {
        return getString("vendor");
    }

    /**
     * Setter method
     * @param value The model category of token
     */
    public void setModel(String value) {
        set("model", value);
    }

    /**
     * Getter method
     * @return The model category of token
     */
    public String getModel() {
        return getString("model");
    }

    /**
     * Setter method
     * @param value The properties of the token
     */
    public void setProperties(Map[] value) {
        set("properties", value);
    }

    /**
     * Getter method
     * @return The properties of the token
     */
    public Map[] getProperties() {
        // Each property is one map, returned in stored order.
        return getMaps("properties");
    }

    /**
     * Setter method
     * @param value The token groups the token belongs to
     */
    public void setGroups(BaseObjectInfoBean[] value) {
        set("groups", value);
    }

    /**
     * Getter method
     * @return The token groups the token belongs to
     */
    public BaseObjectInfoBean[] getGroups() {
        // Converted to beans by the base class helper rather than returned as raw maps.
        return getBaseObjectInfoBeans("groups");
    }

    /**
     * Setter method
     * @param value The token batch that the token belongs to
     */
    public void setBatch(BaseObjectInfoBean value) {
        set("batch", value);
    }

    /**
     * Getter method
     * @return The token batch that the token belongs to
     */
    public BaseObjectInfoBean getBatch() {
        // A single batch, unlike groups which are an array.
        return getBaseObjectInfoBean("batch");
    }

    /**
     * Setter method
     * @param value The uuids of the users that the token is assigned to
     */
    public void setAssignedUserUUIDs(String[] value) {
        set("assignedUserUUIDs", value);
    }

    /**
     * Getter method
     * @return The uuids of the users that the token is assigned to
     */
    public String[] getAssignedUserUUIDs() {
        // Parallel to the user ids array; nothing here keeps the two the same length.
        return getStrings("assignedUserUUIDs");
    }

    /**
     * Setter method
     * @param value The usersIds of the users that the token is assigned to
     */
    public void setAssignedUserIds(String[] value) {
        set("assignedUserIds", value);
    }

    /**
     * Getter method
     * @return The usersIds of the users that the token is assigned to
     */
    public String[] getAssignedUserIds() {
        return getStrings("assignedUserIds");
    }

    /**
     * Setter method
     * @param value The time when the token was last assigned to a user
     */
    public void setLastAssignedTime(Date value) {
        set("lastAssignedTime", value);
    }

    /**
     * Getter method
     * @return The time when the token was last assigned to a user
     */
    public Date getLastAssignedTime() {
        // Only the last assignment time is kept.
        return getDate("lastAssignedTime");
    }

}
