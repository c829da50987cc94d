package com.galtenex.am.xmlrpc.clientcore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for a single "CreateUser" request: each setter records a named sub-instruction, and
 * every method returns this so calls can be chained.
 */
public class CreateUser extends AbstractInstruction {

	public CreateUser(){
		put("instructionName", "CreateUser");
	}
	
	public CreateUser setSegment(String storeId, String segmentId){
		HashMap m = new HashMap();
		put(m, "storeId", storeId);
		put(m, "segmentId", segmentId);
		setInstruction("setSegment", m);
		return this;
	}
	
	public CreateUser setId(String id){
		HashMap m = new HashMap();
		put(m, "value", id);
		setInstruction("setId", m);
		return this;
	}
	
	public CreateUser setUUID(String uuid){
		put("uuid", uuid);
		return this;
	}
	
	public CreateUser setStoreId(String id){
		put("storeId", id);
		return this;
	}

	public CreateUser setAttrTemplateId(String attrTemplateId){
		put("attrTemplateId", attrTemplateId);
		return this;
	}
	
	public CreateUser setName(String name){
		HashMap m = new HashMap();
		put(m, "value", name);
		setInstruction("setName", m);
		return this;
	}
	
	public CreateUser setDescription(String desc){
		HashMap m = new HashMap();
		put(m, "value", desc);
		setInstruction("setDescription", m);
		return this;
	}
	
	public CreateUser setDN(String dn){
		HashMap m = new HashMap();
		put(m, "value", dn);
		setInstruction("setDN", m);
		return this;
	}
	
	public CreateUser setStatusDisabled(){
		HashMap m = new HashMap();
		setInstruction("setStatusDisabled", m);
		return this;
	}
	
	/**
	 * Matching on "name" lets a later call for the same attribute replace the earlier value, not
	 * add a second one.
	 */
	public CreateUser setStringAttribute(String attrName, String atrrValue, boolean encrypted){
		HashMap m = new HashMap();
		put(m,"name", attrName);
		put(m,"value", atrrValue);
		put(m,"encrypted", encrypted);
		setInstruction("setStringAttribute", m, new MapCmp(m, "name"));
		return this;
	}

	public CreateUser setStringArrayAttribute(String attrName, String[] atrrValue, boolean encrypted){
		HashMap m = new HashMap();
		put(m,"name", attrName);
		put(m,"value", atrrValue);
		put(m,"encrypted", encrypted);
		setInstruction("setStringArrayAttribute", m, new MapCmp(m, "name"));
		return this;
	}
	
	public CreateUser setIntAttribute(String attrName, int atrrValue, boolean encrypted){
		HashMap m = new HashMap();
		put(m,"name", attrName);
		put(m,"value", atrrValue);
		put(m,"encrypted", encrypted);
		setInstruction("setIntAttribute", m, new MapCmp(m, "name"));
		return this;
	}
	
	public CreateUser setTimestampAttribute(String attrName, Date atrrValue, boolean encrypted){
		HashMap m = new HashMap();
		put(m,"name", attrName);
		put(m,"value", atrrValue);
		put(m,"encrypted", encrypted);
		setInstruction("setTimestampAttribute", m, new MapCmp(m, "name"));
		return this;
	}
	
	/**
	 * Sets a boolean attribute.
	 * @param attrName
	 * @param attrValue
	 * @param encrypted
	 * @return this instruction
	 */
	public CreateUser setBooleanAttribute(String attrName, boolean attrValue, boolean encrypted){
		HashMap m = new HashMap();
		put(m,"name", attrName);
		put(m,"value", attrValue);
		put(m,"encrypted", encrypted);
		setInstruction("setBooleanAttribute", m, new MapCmp(m, "name"));
		return this;
	}
	
	public CreateUser setBinaryAttribute(String attrName, byte[] atrrValue, boolean encrypted){
		HashMap m = new HashMap();
		put(m,"name", attrName);
		put(m,"value", atrrValue);
		put(m,"encrypted", encrypted);
		setInstruction("setBinaryAttribute", m, new MapCmp(m, "name"));
		return this;
	}
	
	/**
	 * Duplicates are matched on all three ids together, so the same group id in another store or
	 * segment counts as a separate assignment.
	 */
	public CreateUser assignGroup(String storeId, String segmentId, String groupId){
		HashMap m = new HashMap();
		put(m,"storeId", storeId);
		put(m,"segmentId", segmentId);
		put(m,"groupId", groupId);
		MapCmp c = new MapCmp(m, "storeId", "segmentId", "groupId");
		int i = removeInstruction("unassignGroup", c);
		if(i < 0)
			setInstruction("assignGroup", m, c); //a pending unassignment is cancelled instead
		return this;
	}
	
	public CreateUser assignRealm(String realmId, Date startTime, Date endTime) {
		HashMap m = new HashMap();
		put(m, "realmId", realmId);
		put(m, "startTime", startTime);
		put(m, "endTime", endTime);
		// Matching on realmId means a repeat call for the same realm replaces the start and end
		// times.
		setInstruction("assignRealm", m, new MapCmp(m, "realmId"));
		return this;
	}
	
	/**
	 * Associate a user with an ESSO application.
	 * @param appId the app ID
	 * @return this instruction
	 */
	public CreateUser assignESSOApplication(String appId) {
		HashMap m = new HashMap();
		put(m, "appId", appId);
		setInstruction("assignESSOApplication", m, new MapCmp(m, "appId"));
		return this;
	}
	
	public CreateUser assignESSOApplicationWithPasswordSharing(String appId, String userGroupStoreId, String userGroupSegmentId,
			String userGroupId, String appGroupId) {
		HashMap m = new HashMap();
		put(m, "appId", appId);
		put(m, "userGroupStoreId", userGroupStoreId);
		put(m, "userGroupSegmentId", userGroupSegmentId);
		put(m, "userGroupId", userGroupId);
		put(m, "appGroupId", appGroupId);
		// Matching on appId alone means a repeat call for the same app replaces all the group ids.
		setInstruction("assignESSOApplicationWithPasswordSharing", m, 
				new MapCmp(m, "appId"));
		return this;
	}
	
	/**
	 * Assigns an auth application with the given role to the new user.
	 * @param appId the auth app ID
	 * @param role the role within the auth app
	 */
	public CreateUser assignUserApplication(String appId, String role){
		HashMap m = new HashMap();
		put(m, "appId", appId);
		put(m, "role", role);
		MapCmp comp = new MapCmp(m, "appId", "role");
		// The match is on appId and role together, so the same app with a different role is queued
		// separately.
		int idx = removeInstruction("unassignUserApplication", comp);
		if(idx<0) //a pending unassignment is cancelled instead
			setInstruction("assignUserApplication", m, comp);
		return this;
	}
	
	/**
	 * Removes an auth application with the given role from the new user.
	 * @param appId the auth app ID
	 * @param role the role within the auth app
	 */
	public CreateUser unassignUserApplication(String appId, String role){
		HashMap m = new HashMap();
		put(m, "appId", appId);
		put(m, "role", role);
		MapCmp comp = new MapCmp(m, "appId", "role");
		int idx = removeInstruction("assignUserApplication", comp);
		if(idx<0) //a pending assignment is cancelled instead
			setInstruction("unassignUserApplication", m, comp);
		return this;
	}
	
	/**
	 * Finds the one "assignToken" instruction or creates it, so the token methods all write into
	 * the same map and never queue a second assignment.
	 */
	protected Map getAssignTokenInstruction(){
		ArrayList ins = getInstructions();
		for(int i=0; i<ins.size(); i++){
			Map m = (Map)ins.get(i);
			
			if("assignToken".equals(m.get("instructionName")))
				return m;
		}

		Map m = new HashMap();
		addInstruction("assignToken", m);
		
		return m;
	}
	
	/**
	 * Writes into the shared token-assignment map, so a later call for the same keys overwrites
	 * these values and does not add a second token.
	 */
	public CreateUser assignToken(String tokenStoreId, String tokenVendor, String tokenSerialNumber){
		Map m = getAssignTokenInstruction();
		put(m, "storeId", tokenStoreId);
		put(m, "vendor", tokenVendor);
		put(m, "serialNum", tokenSerialNumber);
		return this;
	}
	
	/**
	 * Shares the map with assignToken; if both are called, the map holds serialNum and groupId
	 * together.
	 */
	public CreateUser assignTokenFromGroup(String tokenStoreId, String tokenVendor, String tokenGroupId){
		Map m = getAssignTokenInstruction();
		put(m, "storeId", tokenStoreId);
		put(m, "vendor", tokenVendor);
		put(m, "groupId", tokenGroupId);		
		return this;
	}
	
	public CreateUser assignTokenFromGroup(String tokenStoreId, String tokenVendor, String tokenGroupId, String model){
		Map m = getAssignTokenInstruction();
		put(m, "storeId", tokenStoreId);
		put(m, "vendor", tokenVendor);
		put(m, "groupId", tokenGroupId);
		put(m, "model", model);
		return this;
	}
	
	/**
	 * Only adds a key to the pending token assignment; when no token method was called, this still
	 * creates an "assignToken" instruction holding just this key.
	 */
	public CreateUser afterTokenAssignmentMoveTokenGroupFrom(String id){
		Map m = getAssignTokenInstruction();
		put(m, "moveGroupIdFromAfterAssignment", id);
		return this;
	}
	
	public CreateUser afterTokenAssignmentMoveTokenGroupTo(String id){
		Map m = getAssignTokenInstruction();
		put(m, "moveGroupIdToAfterAssignment", id);
		return this;
	}
	
	public CreateUser setTokenSharingGroupId(String tokenSharingGroupId){
		HashMap m = new HashMap();
		put(m, "value", tokenSharingGroupId);
		setInstruction("setTokenSharingGroupId", m);
		return this;
	}

	public CreateUser resetPassword(String loginModuleId, String newPassword, ResetPasswordParams resetParams) {
		HashMap m = new HashMap();
		put(m, "loginModuleId", loginModuleId);
		put(m, "password", newPassword);
		// With null params, only the login module and password are sent, and neither password flag
		// is set.
		if (resetParams != null) {
			put(m, "checkPasswordQuality",
					resetParams.isCheckPasswordQuality());
			System.out.println(resetParams.isForcePasswordChange());
			if (resetParams.isForcePasswordChange()) {
				put(m, "forcePasswordChange", true);
			} else {
				put(m, "forcePasswordChange", false);
			}
		}
		
		setInstruction("resetPassword", m);
		return this;
	}
	
	/**
	 * Tracks the modify map already queued per account key, so repeated setters merge into one
	 * instruction.
	 */
	private HashMap modifyAccts = new HashMap();
	// one modify instruction per account, keyed by prefix and id
	private HashMap getModifyAcct(String instruction, String idName, String prefix, String id) {
		HashMap m = (HashMap) modifyAccts.get(prefix + id);
		if (m == null) {
			m = new HashMap();
			modifyAccts.put(prefix + id, m);
			put(m, idName, id);
			addInstruction(instruction, m);
		}
		return m;
	}
	private HashMap getModifyLoginAcct(String loginModuleId) {
		return getModifyAcct("modifyLoginAccount", "loginModuleId", "l::", loginModuleId);
	}
	private HashMap getModifyRealmAcct(String realmId) {
		return getModifyAcct("modifyRealmAccount", "realmId", "r::", realmId);
	}
	
	/**
	 * Sets the status of the existing Realm Accounts for an indentity.
	 * @param realmId is the realm ID
	 * @param accountStatus is the new realm account status
	 * @return this instruction
	 */
	public CreateUser setRealmAccountStatus(String realmId, String accountStatus) {
		put(getModifyRealmAcct(realmId), "status", accountStatus);
		return this;
	}
	
	/**
	 * Sets the status of the existing Login Accounts for an identity.
	 * @param loginModuleId is the login module instance ID
	 * @param accountStatus is the new login account status
	 * @return this instruction
	 */
	public CreateUser setLoginAccountStatus(String loginModuleId, String accountStatus) {
		put(getModifyLoginAcct(loginModuleId), "status", accountStatus);
		return this;
	}
	
	/**
	 * Sets the number of Bad Logins for the existing Login Accounts for an identity.
	 * @param loginModuleId is the login module instance ID
	 * @param badLoginCount is the new Bad Login Count value
	 * @return this instruction
	 */
	public CreateUser setLoginAccountBadLoginCount(String loginModuleId, int badLoginCount) {
		put(getModifyLoginAcct(loginModuleId), "badLoginCount", badLoginCount);
		return this;
	}
	
	/**
	 * Sets the flag to indicate whether or not the user must change password on next login in for an identity.
	 * @param loginModuleId is the login module instance ID
	 * @param forceChangePwdOnNextLogin a flag to indicate whether or not the user must change password on next login
	 * @return this instruction
	 */
	public CreateUser setLoginAccountForceChangePwd(String loginModuleId, boolean forceChangePwdOnNextLogin) {
		put(getModifyLoginAcct(loginModuleId), "forceChangePwd", forceChangePwdOnNextLogin);
		return this;
	}
	
	/**
	 * Sets the new 'lastPasswordChanged' value for the existing Login Accounts for an identity.
	 * @param loginModuleId is the login module instance ID
	 * @param lastPasswordChanged is the new Last Password Changed value
	 * @return this instruction
	 */
	public CreateUser setLastPasswordChanged(String loginModuleId, Date lastPasswordChanged) {
		put(getModifyLoginAcct(loginModuleId), "lastPasswordChanged", lastPasswordChanged);
		return this;
	}
	
	/**
	 * Adds a new login event for an identity.
	 * @param realmId the Realm Id
	 * @param successful the 'Successful' flag
	 * @param time the 'Time' of the event
	 * @param host the remote host of the event
	 * @return this instruction
	 */
	public CreateUser addLoginEvent(String realmId, boolean successful, Date time, String host) {
		HashMap m = new HashMap();
		put(m, "realmId", realmId);
		put(m, "successful", successful);
		put(m, "time", time);
		put(m, "remoteHost", host);
		// Uses addInstruction rather than setInstruction, so each call adds its own event and
		// earlier events are kept.
		addInstruction("addLoginEvent", m);
		return this;
	}

	/**
	 * Static helper so callers can read the token-assignment part of a result without an instance.
	 */
	public static TokenAssignmentInstructionForUser.Result parseTokenAssignmentResult(ResultTO result){
		return TokenAssignmentInstructionForUser.parseResult(result);
	}

	/**
	 * Associate a user with an administrative role.
	 * @param roleId the role ID
	 * @return this instruction
	 */
	public CreateUser assignAdminRole(String roleId) {
		HashMap m = new HashMap();
		put(m, "roleId", roleId);

		MapCmp comp = new MapCmp(m, "roleId");
		int idx = removeInstruction("unassignAdminRole", comp);
		if(idx<0) //a pending unassignment is cancelled instead
			setInstruction("assignAdminRole", m, comp); 
		return this;
	}
	
	/**
	 * Disassociate a user from an administrative role.
	 * @param roleId the role ID
	 * @return this instruction
	 */
	public CreateUser unassignAdminRole(String roleId) {
		HashMap m = new HashMap();
		put(m, "roleId", roleId);

		MapCmp comp = new MapCmp(m, "roleId");
		int idx = removeInstruction("assignAdminRole", comp);
		if(idx<0) //a pending assignment is cancelled instead
			setInstruction("unassignAdminRole", m, comp); 
		return this;
	}
	
	public CreateUser assignUserSamlApplication(String samlAppId) {
		
		HashMap m = new HashMap();
		put(m, "spId", samlAppId);

		MapCmp comp = new MapCmp(m, "spId");
		int idx = removeInstruction("unassignUserSamlApp", comp);
		
		if(idx<0) //a pending unassignment is cancelled instead
			setInstruction("assignUserSamlApp", m, comp);
		
		return this;
	}
	
	public CreateUser assignUserOAuthClient(String oauthClientId) {
		
		HashMap m = new HashMap();
		put(m, "oauthClientId", oauthClientId);

		MapCmp comp = new MapCmp(m, "oauthClientId");
		int idx = removeInstruction("unassignUserOAuthClient", comp);
		
		if(idx<0) //a pending unassignment is cancelled instead
			setInstruction("assignUserOAuthClient", m, comp);
		
		return this;
	}
}
