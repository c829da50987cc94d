/*
 * Carries one token group's id and name, counts of its assigned and unassigned tokens keyed by
 * status string, and a code and a message. It is a plain bean with no checks.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.HashMap;
import java.util.Map;

public class TokenGroupTokenStatusCountTO implements ITransferObject {
    
    private static final long serialVersionUID = 1L;

    @Property
    private String tokenGroupId;
    
    @Property
    private String tokenGroupName;
    
    /**
     * Both count maps stay null until their setters run. The setters store the caller's map
     * itself, so later changes to that map show through the getters.
     */
    @Property(type = HashMap.class)
    private Map<String, Integer> assignedTokenStatusCount;
    
    @Property(type = HashMap.class)
    private Map<String, Integer> unassignedTokenStatusCount;

    /**
     * code and message are independent strings; nothing here sets one from the other or validates
     * either.
     */
    @Property
    private String code;
    
    @Property
    private String message;
    
    public TokenGroupTokenStatusCountTO() {
        super();
    }
    
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTokenGroupId() {
        return tokenGroupId;
    }

    public void setTokenGroupId(String tokenGroupId) {
        this.tokenGroupId = tokenGroupId;
    }
    
    public String getTokenGroupName() {
        return tokenGroupName;
    }

    public void setTokenGroupName(String tokenGroupName) {
        this.tokenGroupName = tokenGroupName;
    }

    public Map<String, Integer> getAssignedTokenStatusCount() {
        return assignedTokenStatusCount;
    }
    
    public void setAssignedTokenStatusCount(Map<String, Integer> assignedTokenStatusCount) {
        this.assignedTokenStatusCount = assignedTokenStatusCount;
    }
    
    public Map<String, Integer> getUnassignedTokenStatusCount() {
        return unassignedTokenStatusCount;
    }
    
    public void setUnassignedTokenStatusCount(Map<String, Integer> unassignedTokenStatusCount) {
        this.unassignedTokenStatusCount = unassignedTokenStatusCount;
    }
    
}
