package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instruction that creates a new group.
 */
public class CreateGroup extends AbstractInstruction
{
    /** creates a new instance of CreateGroup
     */
    public CreateGroup()
    {
        put("instructionName", "CreateGroup");
    }

	 /**
     * Sets the owner segment of this group.
     */
    public CreateGroup setSegment(String storeId, String segmentId)
    {
        Map param = new HashMap();
        put(param, "storeId", storeId);
        put(param, "segmentId", segmentId);
        // Segment is sent as one sub-instruction holding both ids; no comparator is given, so
        // repeats follow setInstruction's default rule.
        setInstruction("setSegment", param);

        return this;
    }

    /**
     * Sets the id of this group.
     */
    public CreateGroup setId(String id)
    {
        Map param = new HashMap();
        put(param, "value", id); // value
        setInstruction("setId", param);

        return this;
    }        
    
    /**
     * Sets the name of this group.
     */
    public CreateGroup setName(String name)
    {
        Map param = new HashMap();
        put(param, "value", name); // value
        setInstruction("setName", param);

        return this;
    }

    /**
     * Sets the description of this group.
     */
    public CreateGroup setDescription(String desc)
    {
        Map param = new HashMap();
        put(param, "value", desc); // value
        setInstruction("setDescription", param);

        return this;
    }

    /**
     * Sets the DN of this group.
     */
    public CreateGroup setDN(String dn)
    {
        Map param = new HashMap();
        put(param, "value", dn); // dn
        setInstruction("setDN", param);

        return this;
    }
  
    /**
     * Sets a string attribute for this group.
     */
    public CreateGroup setStringAttribute(String name, String value,
        boolean encrypted)
    { 
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setStringAttribute", param, new MapCmp(param, "name")); 

        return this;
    }
    
    /**
     * Sets a string array attribute for this group.
     */
    public CreateGroup setStringArrayAttribute(String name, String[] value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setStringArrayAttribute", param, new MapCmp(param, "name")); 
	      
        return this;
    }

    /**
     * Sets a integer attribute for this group.
     */
    public CreateGroup setIntAttribute(String name, int value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setIntAttribute", param, new MapCmp(param, "name")); 

        return this;
    }

    /**
     * Sets a timestamp attribute for this group.
     */
    public CreateGroup setTimestampAttribute(String name, Date value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setTimestampAttribute", param, new MapCmp(param, "name")); 

        return this;
    }

    /**
     * Sets a boolean attribute for this group.
     */
    public CreateGroup setBooleanAttribute(String name, boolean value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setBooleanAttribute", param, new MapCmp(param, "name")); 

        return this;
    }

    /**
     * Assigns an ESSO application to this group.
     */
    public CreateGroup assignESSOApplication(String appId)
    {
        Map param = new HashMap();
        put(param, "appId", appId);
        // Assignments are keyed on "appId", so one group holds at most one matching entry per
        // application through this instruction name.
        setInstruction("assignESSOApplication", param, new MapCmp(param, "appId")); 

        return this;
    }

    /**
     * Assigns an ESSO application to this group with password sharing through the given user group.
     */
    public CreateGroup assignESSOApplicationWithPasswordSharing(String appId,
        String userGroupStoreId, String userGroupSegmentId, String userGroupId, String appGroupId)
    {
        Map param = new HashMap();
        put(param, "appId", appId);
        put(param, "userGroupStoreId", userGroupStoreId);
        put(param, "userGroupSegmentId", userGroupSegmentId);
        put(param, "userGroupId", userGroupId);
        put(param, "appGroupId", appGroupId);
        // Matched on "appId" only, so the user group and app group ids do not distinguish two
        // entries for the same application.
        setInstruction("assignESSOApplicationWithPasswordSharing",
            param, new MapCmp(param, "appId")); 

        return this;
    }
    
    /**
     * Assigns an application with the given role to this group.
     */
    public CreateGroup assignUserApplication(String appId, String role)
    {
        Map param = new HashMap();
        put(param, "appId", appId);
        put(param, "role", role);
        // Keyed on the application and role together, so one application can be assigned with
        // several roles.
        setInstruction("assignUserApplication", param, new MapCmp(param, 
                        "appId", "role")); 

        return this;
    }

    /**
     * Assigns an admin role to this group.
     */
    public CreateGroup assignAdminRole(String roleId)
    {
        //assign admin role
        Map param = new HashMap();
        put(param, "roleId", roleId);
        MapCmp cmp = new MapCmp(param, "roleId");;
        // A pending unassignment of the same role is cancelled, otherwise the assignment is added
        // (once per role).
        int k = removeInstruction("unassignAdminRole", cmp);
        if (k < 0)
            setInstruction("assignAdminRole", param, cmp); 
        return this;
    }

    /**
     * Unassigns an admin role that was previously set for this group
     */
    public CreateGroup unassignAdminRole(String roleId)
    {
        //un-assign admin role
        Map param = new HashMap();
        put(param, "roleId", roleId);
        MapCmp cmp = new MapCmp(param, "roleId");;
        // A pending assignment of the same role is cancelled, otherwise the unassignment is added
        // (once per role).
        int k = removeInstruction("assignAdminRole", cmp);
        if (k < 0)
            setInstruction("unassignAdminRole", param, cmp); 
        return this;
    }

    /**
     * Assigns a SAML application to this group.
     */
    public CreateGroup assignUserSamlApplication(String spId)
    {
        //a pending unassignment is cancelled, otherwise the assignment is added
        Map param = new HashMap();
        put(param, "spId", spId);
        MapCmp cmp = new MapCmp(param, "spId");
        // Looks for a matching "unassignUserSamlApp" entry; if one is found it is removed and no
        // assignment is recorded.
        int k = removeInstruction("unassignUserSamlApp", cmp);
        if (k < 0)
            setInstruction("assignUserSamlApp", param, cmp); 
        return this;
    }

    /**
     * Assigns an OAuth client to this group.
     */
    public CreateGroup assignUserOAuthClient(String oauthClientId)
    {
        //a pending unassignment is cancelled, otherwise the assignment is added
        Map param = new HashMap();
        put(param, "oauthClientId", oauthClientId);
        MapCmp cmp = new MapCmp(param, "oauthClientId");;
        // Same cancel-or-add rule as the SAML case, matched on "oauthClientId".
        int k = removeInstruction("unassignUserOAuthClient", cmp);
        if (k < 0)
            setInstruction("assignUserOAuthClient", param, cmp); 
        return this;
    }
}
