/*
 * Builds a ModifyGroup request for the group identified by store, segment and group id, as a chain
 * of named sub-instructions whose parameters sit in HashMaps handed to the inherited
 * setInstruction and removeInstruction. Every setter returns this, so calls can be chained before
 * the request is sent. Attribute setters and removeAttribute pass a MapCmp keyed on the attribute
 * name, while the assignment methods key on the ids that identify the target. Each assign/unassign
 * pair first tries to remove a pending instruction of the opposite kind, and records itself only
 * when that removal returns a negative value.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;

public class ModifyGroup extends AbstractInstruction {
	/**
	 * The top-level entries hold the instruction name and the three ids that locate the group; the
	 * setters below store their sub-instructions through setInstruction rather than as top-level
	 * entries.
	 */
	public ModifyGroup(String storeId, String segmentId, String groupId) {
		put("instructionName", "ModifyGroup");
		put("storeId", storeId);
		put("segmentId", segmentId);
		put("groupId", groupId);
	}

    /**
     * setName, setDescription and setDN pass no comparator, because their map holds only a value
     * and has no key field to tell one entry from another.
     */
    public ModifyGroup setName(String name) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", name);
    	setInstruction("setName", instruction);
    	return this;
    }

    public ModifyGroup setDescription(String desc) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", desc);
    	setInstruction("setDescription", instruction);
    	return this;
    }

    public ModifyGroup setDN(String dn) {
        HashMap instruction = new HashMap();
        put(instruction, "value", dn);
        setInstruction("setDN", instruction);
        return this;
    }

    /**
     * The MapCmp is built on the name field alone, so entries of one attribute kind are told apart
     * only by attribute name; for example setStringAttribute("mail", ...) and
     * setStringAttribute("phone", ...) carry different keys, while two calls for "mail" share one
     * key whatever their values or encrypted flags.
     */
    public ModifyGroup setStringAttribute(String name, String value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyGroup setStringArrayAttribute(String name, String[] value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringArrayAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyGroup setIntAttribute(String name, int value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setIntAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyGroup setTimestampAttribute(String name, Date value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setTimestampAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyGroup setBooleanAttribute(String name, boolean value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setBooleanAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * removeAttribute also matches on name, but it uses its own instruction name, so it is keyed
     * separately from the set...Attribute kinds even for the same attribute.
     */
    public ModifyGroup removeAttribute(String name) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	setInstruction("removeAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * A pending unassignESSOApplication with the same appId is looked up first; a non-negative
     * result from removeInstruction ends the call without recording anything, and only a negative
     * result stores the assignment.
     */
    public ModifyGroup assignESSOApplication(String appId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "appId", appId);
    	MapCmp c = new MapCmp(instruction, "appId");
    	if(removeInstruction("unassignESSOApplication", c) < 0) {
    		setInstruction("assignESSOApplication", instruction, c);
    	}
    	return this;
    }

    /**
     * Only appId goes into the comparator; the user group ids and the app group id are carried as
     * data and do not make the entry distinct. This also clears a pending unassignESSOApplication
     * for the same appId.
     */
    public ModifyGroup assignESSOApplicationWithPasswordSharing(String appId, String userGroupStoreId, String userGroupSegmentId, String userGroupId, String appGroupId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "appId", appId);
    	put(instruction, "userGroupStoreId", userGroupStoreId);
    	put(instruction, "userGroupSegmentId", userGroupSegmentId);
    	put(instruction, "userGroupId", userGroupId);
    	put(instruction, "appGroupId", appGroupId);
    	MapCmp c = new MapCmp(instruction, "appId");
    	if(removeInstruction("unassignESSOApplication", c) < 0) {
    		// Matched on appId as in assignESSOApplication, so a repeat call for the same appId
    		// replaces its pending entry.
    		setInstruction("assignESSOApplicationWithPasswordSharing", instruction, c);
    	}
    	return this;
    }

    /**
     * This mirrors assignESSOApplication: it first tries to remove a pending assignESSOApplication
     * with the same appId, and records the unassignment only when that removal returns a negative
     * value.
     */
    public ModifyGroup unassignESSOApplication(String appId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "appId", appId);
    	MapCmp c = new MapCmp(instruction, "appId");
    	if(removeInstruction("assignESSOApplication", c) < 0) {
    		setInstruction("unassignESSOApplication", instruction, c);
    	}
    	return this;
    }

    /**
     * The comparator covers both appId and role, so one application with two roles gives two
     * separate keys; for example a pending assign for role "user" is matched only by
     * unassignUserApplication with the same appId and role "user", not by one with role "admin".
     */
    public ModifyGroup assignUserApplication(String appId, String role) {
    	HashMap instruction = new HashMap();
    	put(instruction, "appId", appId);
    	put(instruction, "role", role);
    	MapCmp c = new MapCmp(instruction, "appId", "role");
    	if(removeInstruction("unassignUserApplication", c) < 0)
    		setInstruction("assignUserApplication", instruction, c);
    	return this;
    }

    public ModifyGroup unassignUserApplication(String appId, String role) {
    	HashMap instruction = new HashMap();
    	put(instruction, "appId", appId);
    	put(instruction, "role", role);
    	MapCmp c = new MapCmp(instruction, "appId", "role");
    	if(removeInstruction("assignUserApplication", c) < 0)
    		setInstruction("unassignUserApplication", instruction, c);
    	return this;
    }

    /**
     * Admin roles use the same pair rule, keyed on roleId alone.
     */
    public ModifyGroup assignAdminRole(String roleId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "roleId", roleId);
    	MapCmp c = new MapCmp(instruction, "roleId");
    	if(removeInstruction("unassignAdminRole", c) < 0)
    		setInstruction("assignAdminRole", instruction, c);
    	return this;
    }

    public ModifyGroup unassignAdminRole(String roleId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "roleId", roleId);
    	MapCmp c = new MapCmp(instruction, "roleId");
    	if(removeInstruction("assignAdminRole", c) < 0)
    		setInstruction("unassignAdminRole", instruction, c);
    	return this;
    }

    /**
     * The instruction names written into the request are assignUserSamlApp and
     * unassignUserSamlApp, shorter than the method names; each remove call must use the opposite
     * short name to find a pending entry.
     */
    public ModifyGroup assignUserSamlApplication(String spId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "spId", spId);
    	MapCmp c = new MapCmp(instruction, "spId");
    	if(removeInstruction("unassignUserSamlApp", c) < 0)
    		setInstruction("assignUserSamlApp", instruction, c);
    	return this;
    }

    public ModifyGroup unassignUserSamlApplication(String spId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "spId", spId);
    	MapCmp c = new MapCmp(instruction, "spId");
    	if(removeInstruction("assignUserSamlApp", c) < 0)
    		setInstruction("unassignUserSamlApp", instruction, c);
    	return this;
    }

    /**
     * OAuth client assignments follow the same pair rule, keyed on oauthClientId alone.
     */
    public ModifyGroup assignUserOAuthClient(String oauthClientId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "oauthClientId", oauthClientId);
    	MapCmp c = new MapCmp(instruction, "oauthClientId");
    	if(removeInstruction("unassignUserOAuthClient", c) < 0)
    		setInstruction("assignUserOAuthClient", instruction, c);
    	return this;
    }

    public ModifyGroup unassignUserOAuthClient(String oauthClientId) {
    	HashMap instruction = new HashMap();
    	put(instruction, "oauthClientId", oauthClientId);
    	MapCmp c = new MapCmp(instruction, "oauthClientId");
    	if(removeInstruction("assignUserOAuthClient", c) < 0)
    		setInstruction("unassignUserOAuthClient", instruction, c);
    	return this;
    }
}
