package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * Representation of OTP Token statistics for token group.
 */
public class TokenCountByStatusBean extends AbstractTransferObject {

    /**
     * Getter method
     * @return token group id
     */
    public String getTokenGroupId() {
        // A plain string key; null when never set.
        return getString("tokenGroupId");
    }

    /**
     * Setter method
     * @param id token group id
     */
    public void setTokenGroupId(String id) {
        set("tokenGroupId", id);
    }

    /**
     * Getter method
     * @return token group name
     */
    public String getTokenGroupName() {
        return getString("tokenGroupName");
    }

    /**
     * Setter method
     * @param name token group name
     */
    public void setTokenGroupName(String name) {
        set("tokenGroupName", name);
    }

    /**
     * Getter method
     * @return A map containing the mapping of possible assigned token status
     * to statuses' counts.
     */
    public Map getAssignedTokenStatusCount() {
        // The keys are status names and the values their counts, as sent by the server.
        return getMap("assignedTokenStatusCount");
    }

    /**
     * Setter method
     * @param counts a map containing the mapping of possible assigned token status
     * to statuses' counts.
     */
    public void setAssignedTokenStatusCount(Map counts) {
        set("assignedTokenStatusCount", counts);
    }

    /**
     * Getter method
     * @return A map containing the mapping of possible unassigned token status
     * to statuses' counts.
     */
    public Map getUnassignedTokenStatusCount() {
        // Kept in a separate key from the assigned counts, so a status can appear in both maps.
        return getMap("unassignedTokenStatusCount");
    }

    /**
     * Setter method
     * @param counts a map containing the mapping of possible unassigned token status
     * to statuses' counts.
     */
    public void setUnassignedTokenStatusCount(Map counts) {
        set("unassignedTokenStatusCount", counts);
    }

}
