/*
 * Builds one user-modification request as a keyed instruction. The constructor writes the
 * instruction name and the target store, segment and user ids onto the object itself. Each fluent
 * setter then packs its arguments into a small param map and passes it to the base class's
 * setInstruction, addInstruction or removeInstruction. Paired assign and unassign calls first look
 * for the opposite pending instruction through a MapCmp over the identifying keys, and keep at
 * most one of the two. Login-account and realm-account changes share one nested map per account,
 * held in modifyAccts, so several setters aimed at the same account fill a single entry.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;

public class ModifyUser extends AbstractInstruction {
    /**
     * The two-argument put writes onto this instruction itself, while the setters below use the
     * three-argument put to fill a separate param map.
     */
    public ModifyUser(String storeId, String segmentId, String userId) {
        put("instructionName", "ModifyUser");
        put("storeId", storeId);
        put("segmentId", segmentId);
        put("userId", userId);
    }

    /**
     * The plain setters setId, setName, setDescription and setDN share one shape: a one-key map
     * under "value", passed with an instruction name and no comparator.
     */
    public ModifyUser setId(String value) {

        HashMap param = new HashMap();

        put(param, "value", value);

        setInstruction("setId", param);

        return this;
    }

    public ModifyUser setName(String value) {

        HashMap param = new HashMap();

        put(param, "value", value);

        setInstruction("setName", param);

        return this;
    }

    public ModifyUser setDescription(String value) {

        HashMap param = new HashMap();

        put(param, "value", value);

        setInstruction("setDescription", param);

        return this;
    }

    public ModifyUser setDN(String value) {

        HashMap param = new HashMap();

        put(param, "value", value);

        setInstruction("setDN", param);

        return this;
    }

    /**
     * The enable and disable calls remove each other's pending instruction before recording their
     * own. After setStatusDisabled().setStatusEnabled(), only setStatusEnabled is left pending, so
     * the later call decides the status sent.
     */
    public ModifyUser setStatusEnabled() {

        // The map stays empty because the instruction name alone carries the new status.
        HashMap param = new HashMap();

        removeInstruction("setStatusDisabled");
        setInstruction("setStatusEnabled", param);

        return this;
    }

    public ModifyUser setStatusDisabled() {

        HashMap param = new HashMap();

        removeInstruction("setStatusEnabled");
        setInstruction("setStatusDisabled", param);

        return this;
    }

    /**
     * Both ids travel together in a single setSegment param map rather than as two instructions.
     */
    public ModifyUser setSegment(String storeId, String segmentId) {

        HashMap param = new HashMap();

        put(param, "storeId", storeId);
        put(param, "segmentId", segmentId);

        setInstruction("setSegment", param);

        return this;
    }

    /**
     * The typed attribute setters store name, value and encrypted flag, and build the MapCmp over
     * "name" alone. Neither the value nor the encrypted flag is part of the comparator key.
     */
    public ModifyUser setStringAttribute(String name, String value, boolean encrypted) {

        HashMap param = new HashMap();

        put(param, "name", name);
        put(param, "value", value);
        // The flag is stored as a boolean, not as a string.
        put(param, "encrypted", encrypted);

        setInstruction("setStringAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    public ModifyUser setStringArrayAttribute(String name, String[] value,  boolean encrypted) {

        HashMap param = new HashMap();

        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted",  encrypted);

        setInstruction("setStringArrayAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    public ModifyUser setIntAttribute(String name, int value, boolean encrypted) {

        HashMap param = new HashMap();

        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted);

        setInstruction("setIntAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    public ModifyUser setTimestampAttribute(String name, Date value, boolean encrypted) {

        HashMap param = new HashMap();

        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted);

        setInstruction("setTimestampAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    public ModifyUser setBooleanAttribute(String name, boolean value, boolean encrypted) {

        HashMap param = new HashMap();

        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted);

        setInstruction("setBooleanAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    public ModifyUser setBinaryAttribute(String name, byte[] value, boolean encrypted) {

        HashMap param = new HashMap();

        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted);

        setInstruction("setBinaryAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    /**
     * Uses the same name-only comparator as the attribute setters, under its own instruction name.
     */
    public ModifyUser removeAttribute(String name) {

        HashMap param = new HashMap();

        put(param, "name", name);

        setInstruction("removeAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    /**
     * If a matching unassignGroup is already pending, that entry is removed and nothing new is
     * recorded, so the two calls cancel. Only when removeInstruction returns a negative value is
     * assignGroup recorded.
     */
    public ModifyUser assignGroup(String storeId, String segmentId, String groupId) {

        HashMap param = new HashMap();

        put(param, "storeId", storeId);
        put(param, "segmentId", segmentId);
        put(param, "groupId", groupId);

        // All three ids form the match key, so the same groupId under a different store or segment
        // counts as a separate group.
        MapCmp cmp = new MapCmp(param, new String[] { "storeId", "segmentId", "groupId" });
        int k = removeInstruction("unassignGroup", cmp);
        if (k < 0)
        setInstruction("assignGroup", param, cmp);

        return this;
    }

    /**
     * Mirror of assignGroup: a pending assignGroup for the same three ids is dropped instead of
     * recording an unassign.
     */
    public ModifyUser unassignGroup(String storeId, String segmentId, String groupId) {

        HashMap param = new HashMap();

        put(param, "storeId", storeId);
        put(param, "segmentId", segmentId);
        put(param, "groupId", groupId);

        MapCmp cmp = new MapCmp(param, new String[] { "storeId", "segmentId", "groupId" });
        int k = removeInstruction("assignGroup", cmp);
        if (k < 0)
	        setInstruction("unassignGroup", param, cmp);

        return this;
    }

    /**
     * The comparator uses realmId only, so the times play no part in matching. Example: after
     * unassignRealm("R1"), calling assignRealm("R1", t1, t2) removes the pending unassign and
     * records nothing, and t1 and t2 are never sent.
     */
    public ModifyUser assignRealm(String realmId, Date startTime, Date endTime) {

        HashMap param = new HashMap();

        put(param, "realmId", realmId);
        put(param, "startTime", startTime);
        put(param, "endTime", endTime);

        MapCmp cmp = new MapCmp(param, "realmId");
        int k = removeInstruction("unassignRealm", cmp);
        if (k < 0)
        setInstruction("assignRealm", param, cmp);

        return this;
    }

    public ModifyUser unassignRealm(String realmId) {

        HashMap param = new HashMap();

        put(param, "realmId", realmId);

        MapCmp cmp = new MapCmp(param, "realmId");
        int k = removeInstruction("assignRealm", cmp);
        if (k < 0)
        setInstruction("unassignRealm", param, cmp);

        return this;
    }

    /**
     * Cancels a pending unassignESSOApplication for the same appId; otherwise records the assign.
     */
    public ModifyUser assignESSOApplication(String appId) {

        HashMap param = new HashMap();

        put(param, "appId", appId);

        MapCmp cmp = new MapCmp(param, "appId");
	    int k = removeInstruction("unassignESSOApplication", cmp);
        if (k < 0)
        setInstruction("assignESSOApplication", param, cmp);

        return this;
    }
    /**
     * Matches on appId only, so the four group ids do not affect cancelling. Like the plain
     * variant, it removes a pending unassignESSOApplication for that appId. Otherwise it records
     * under its own instruction name with all five values.
     */
    public ModifyUser assignESSOApplicationWithPasswordSharing(String appId, String userGroupStoreId, String userGroupSegmentId, String userGroupId, String appGroupId) {

        HashMap param = new HashMap();

        put(param, "appId", appId);
        put(param, "userGroupStoreId", userGroupStoreId);
        put(param, "userGroupSegmentId", userGroupSegmentId);
        put(param, "userGroupId", userGroupId);
        put(param, "appGroupId", appGroupId);

        MapCmp cmp = new MapCmp(param, "appId");
	    int k = removeInstruction("unassignESSOApplication", cmp);
        if (k < 0)
        setInstruction("assignESSOApplicationWithPasswordSharing", param, cmp);

        return this;
    }
    /**
     * Searches only pending "assignESSOApplication" entries with the same appId before deciding to
     * record the unassign.
     */
    public ModifyUser unassignESSOApplication(String appId) {

        HashMap param = new HashMap();

        put(param, "appId", appId);

        MapCmp cmp = new MapCmp(param, "appId");
	    int k = removeInstruction("assignESSOApplication", cmp);
        if (k < 0)
        setInstruction("unassignESSOApplication", param, cmp);

        return this;
    }

    /**
     * The role id is stored under the key "role", and the comparator covers both appId and role.
     * So ("A", "r1") and ("A", "r2") are distinct, and only an exact pair cancels.
     */
    public ModifyUser assignUserApplication(String appId, String roleId) {

        HashMap param = new HashMap();

        put(param, "appId", appId);
        put(param, "role", roleId);

        MapCmp cmp = new MapCmp(param, "appId","role");
	    int k = removeInstruction("unassignUserApplication", cmp);
        if (k < 0)
        setInstruction("assignUserApplication", param, cmp);

        return this;
    }

    /**
     * Mirror of assignUserApplication, keyed on the same appId and role pair.
     */
    public ModifyUser unassignUserApplication(String appId, String roleId) {

        HashMap param = new HashMap();

        put(param, "appId", appId);
        put(param, "role", roleId);

        MapCmp cmp = new MapCmp(param, "appId","role");
	    int k = removeInstruction("assignUserApplication", cmp);
        if (k < 0)
        setInstruction("unassignUserApplication", param, cmp);

        return this;
    }

    // pending account modifications, one per account, keyed by prefix plus id
    private HashMap modifyAccts = new HashMap();

    /**
     * Returns the param map for one account, creating it on first use. On creation it stores the
     * id under keyField, caches the map in modifyAccts and registers it once through
     * addInstruction. Later calls for the same account return that same map object, so no second
     * instruction is added.
     */
    private HashMap getModifyAcct(String ins, String keyField, String prefix, String keyId) {
        // The prefix separates the two account kinds. Login module "x" maps to "l::x" and realm
        // "x" maps to "r::x", so equal ids never share an entry.
        HashMap param = (HashMap)modifyAccts.get(prefix + keyId);
        if (param == null) {
            param = new HashMap();
            modifyAccts.put(prefix + keyId, param);
            put(param, keyField, keyId);
            addInstruction(ins, param);
        }
        return param;
    }

    /**
     * Fixes the instruction name, key field and prefix for login-module accounts;
     * getModifyRealmAcct below does the same for realms.
     */
    private HashMap getModifyLoginAcct(String loginModuleId) {
        return getModifyAcct("modifyLoginAccount", "loginModuleId", "l::", loginModuleId);
    }

    private HashMap getModifyRealmAcct(String realmId) {
        return getModifyAcct("modifyRealmAccount", "realmId", "r::", realmId);
    }

    /**
     * The status, start, end and last-changed setters each write one field into the shared account
     * map. Repeating a call for the same module overwrites that key.
     */
    public ModifyUser setLoginAccountStatus(String loginModuleId, String status) {
        put(getModifyLoginAcct(loginModuleId), "status", status);
        return this;
    }

    public ModifyUser setLoginAccountStartTime(String loginModuleId, Date startTime) {
        put(getModifyLoginAcct(loginModuleId), "startTime", startTime);
        return this;
    }

    public ModifyUser setLoginAccountEndTime(String loginModuleId, Date endTime) {
        put(getModifyLoginAcct(loginModuleId), "endTime", endTime);
        return this;
    }

    public ModifyUser setLoginAccountLastStatusChanged(String loginModuleId, Date lastStatusChanged) {
        put(getModifyLoginAcct(loginModuleId), "lastStatusChanged", lastStatusChanged);
        return this;
    }

    /**
     * Package-private overloads that write any field name into the login-account map, for Date and
     * boolean values.
     */
    ModifyUser $setLoginAccountFld(String loginModuleId, String name, Date value) {
        put(getModifyLoginAcct(loginModuleId), name, value);
        return this;
    }

    ModifyUser $setLoginAccountFld(String loginModuleId, String name, boolean value) {
        put(getModifyLoginAcct(loginModuleId), name, value);
        return this;
    }

    /**
     * Unlike the setters, this calls addInstruction with no comparator, and nothing here looks up
     * or removes an earlier event.
     */
    public ModifyUser addLoginEvent(String realmId, boolean successful, Date time, String remoteHost) {
        HashMap param = new HashMap();
        put(param, "realmId", realmId);
        put(param, "successful", successful);
        put(param, "time", time);
        put(param, "remoteHost", remoteHost);
        addInstruction("addLoginEvent", param);
        return this;
    }

    /**
     * Builds a fresh {"name": name} map and adds it as a "setAttr" sub-instruction under the login
     * account's map. It returns that map so the caller can put "value" afterwards. Nothing here
     * checks for an earlier setAttr with the same name.
     */
    private HashMap getLoginAccountSetAttrInstruction(String loginModuleId, String name) {
        HashMap param = new HashMap();
        param.put("name", name);
        // The wrapper is not kept; only the param map returned below is used afterwards.
        AbstractInstruction ins = new AbstractInstruction(getModifyLoginAcct(loginModuleId));
        ins.addInstruction("setAttr", param);
        return param;
    }

    /**
     * customAttr1 to customAttr3 take a long but store it as a decimal string, e.g. 42L is sent as
     * "42". customAttr4 to customAttr10 pass their string through unchanged.
     */
    public ModifyUser setLoginAccountCustomAttr1(String loginModuleId, long value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr1").put("value", Long.toString(value));
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr2(String loginModuleId, long value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr2").put("value", Long.toString(value));
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr3(String loginModuleId, long value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr3").put("value", Long.toString(value));
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr4(String loginModuleId, String value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr4").put("value", value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr5(String loginModuleId, String value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr5").put("value", value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr6(String loginModuleId, String value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr6").put("value", value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr7(String loginModuleId, String value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr7").put("value", value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr8(String loginModuleId, String value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr8").put("value", value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr9(String loginModuleId, String value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr9").put("value", value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr10(String loginModuleId, String value) {
        getLoginAccountSetAttrInstruction(loginModuleId, "customAttr10").put("value", value);
        return this;
    }

    /**
     * The check runs before the account map is looked up, so a negative value throws without
     * creating a modifyLoginAccount entry.
     */
    public ModifyUser setLoginAccountBadLoginCount(String loginModuleId, int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value should not be negative");
        }
        // Stored as an Integer, not as a string like the numeric custom attributes.
        getLoginAccountSetAttrInstruction(loginModuleId, "badLoginCount").put("value", new Integer(value));
        return this;
    }

    public ModifyUser setLoginAccountBadLoginCountForChangePwd(String loginModuleId, int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value should not be negative");
        }
        getLoginAccountSetAttrInstruction(loginModuleId, "badLoginCountForChangePwd").put("value", new Integer(value));
        return this;
    }

    /**
     * The realm-account setters follow the login-account ones but use the "r::" entry and
     * modifyRealmAccount.
     */
    public ModifyUser setRealmAccountStatus(String realmId, String status) {
        put(getModifyRealmAcct(realmId), "status", status);
        return this;
    }
    public ModifyUser setRealmAccountStartTime(String realmId, Date startTime) {
        put(getModifyRealmAcct(realmId), "startTime", startTime);
        return this;
    }
    public ModifyUser setRealmAccountEndTime(String realmId, Date endTime) {
        put(getModifyRealmAcct(realmId), "endTime", endTime);
        return this;
    }
    /**
     * Same construction as getLoginAccountSetAttrInstruction, built on the realm account's map.
     */
    private HashMap getRealmAccountSetAttrInstruction(String realmId, String name) {
        HashMap param = new HashMap();
        param.put("name", name);
        AbstractInstruction ins = new AbstractInstruction(getModifyRealmAcct(realmId));
        ins.addInstruction("setAttr", param);
        return param;
    }

    /**
     * Same long-to-string conversion as the login-account customAttr1 to customAttr3.
     */
    public ModifyUser setRealmAccountCustomAttr1(String realmId, long value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr1").put("value", Long.toString(value));
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr2(String realmId, long value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr2").put("value", Long.toString(value));
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr3(String realmId, long value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr3").put("value", Long.toString(value));
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr4(String realmId, String value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr4").put("value", value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr5(String realmId, String value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr5").put("value", value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr6(String realmId, String value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr6").put("value", value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr7(String realmId, String value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr7").put("value", value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr8(String realmId, String value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr8").put("value", value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr9(String realmId, String value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr9").put("value", value);
        return this;
    }
    public ModifyUser setRealmAccountCustomAttr10(String realmId, String value) {
        getRealmAccountSetAttrInstruction(realmId, "customAttr10").put("value", value);
        return this;
    }

	/**
	 * A one-value setter like setId, with no comparator.
	 */
	public ModifyUser setTokenSharingGroupId(String tokenSharingGroupId) {
		HashMap param = new HashMap();
		put(param, "value", tokenSharingGroupId);
		setInstruction("setTokenSharingGroupId", param);
		return this;
	}

	/**
	 * Cancels a pending unassignAdminRole for the same roleId; otherwise records the assign.
	 */
	public ModifyUser assignAdminRole(String roleId){
		HashMap param = new HashMap();
		put(param, "roleId", roleId);
		MapCmp cmp = new MapCmp(param, "roleId");
		int k = removeInstruction("unassignAdminRole", cmp);
		if (k < 0)
		setInstruction("assignAdminRole", param, cmp);
		return this;
	}
	public ModifyUser unassignAdminRole(String roleId){
		HashMap param = new HashMap();
		put(param, "roleId", roleId);
		MapCmp cmp = new MapCmp(param, "roleId");
		int k = removeInstruction("assignAdminRole", cmp);
		if (k < 0)
		setInstruction("unassignAdminRole", param, cmp);
		return this;
	}

	/**
	 * The instruction name "assignUserSamlApp" differs from the method name. The removeInstruction
	 * and setInstruction calls in this pair must use the same short names to find each other.
	 */
	public ModifyUser assignUserSamlApplication(String spId){
		HashMap param = new HashMap();
		put(param, "spId", spId);
		MapCmp cmp = new MapCmp(param, "spId");
		int k = removeInstruction("unassignUserSamlApp", cmp);
		if (k < 0)
		setInstruction("assignUserSamlApp", param, cmp);
		return this;
	}
	public ModifyUser unassignUserSamlApplication(String spId){
		HashMap param = new HashMap();
		put(param, "spId", spId);
		MapCmp cmp = new MapCmp(param, "spId");
		int k = removeInstruction("assignUserSamlApp", cmp);
		if (k < 0)
		setInstruction("unassignUserSamlApp", param, cmp);
		return this;
	}

	/**
	 * Same cancel-or-record pairing as the admin-role methods, keyed on oauthClientId.
	 */
	public ModifyUser assignUserOAuthClient(String oauthClientId){
		HashMap param = new HashMap();
		put(param, "oauthClientId", oauthClientId);
		MapCmp cmp = new MapCmp(param, "oauthClientId");
		int k = removeInstruction("unassignUserOAuthClient", cmp);
		if (k < 0)
		setInstruction("assignUserOAuthClient", param, cmp);
		return this;
	}
	public ModifyUser unassignUserOAuthClient(String oauthClientId){
		HashMap param = new HashMap();
		put(param, "oauthClientId", oauthClientId);
		MapCmp cmp = new MapCmp(param, "oauthClientId");
		int k = removeInstruction("assignUserOAuthClient", cmp);
		if (k < 0)
		setInstruction("unassignUserOAuthClient", param, cmp);
		return this;
	}
}
