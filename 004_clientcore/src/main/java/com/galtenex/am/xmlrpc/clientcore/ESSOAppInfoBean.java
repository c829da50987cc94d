/*
 * Application info bean whose password-sharing group UUID and id and principal-application
 * attribute map are stored as entries. Each is read through inherited getString or getMap and
 * written through set.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * Application Data Object
 */
public class ESSOAppInfoBean extends BaseObjectInfoBean {

	public String getPasswordSharingGroupUUID() {
		return getString("passwordSharingGroupUUID");

	}
	
	public void setPasswordSharingGroupUUID(String uuid) {
		set("passwordSharingGroupUUID", uuid);
	}
	
	public String getPasswordSharingGroupId() {
		return getString("passwordSharingGroupId");

	}
	
	public void setPasswordSharingGroupId(String id) {
		set("passwordSharingGroupId", id);
	}
	
	/**
	 * get Principal and Application attributes
	 */
	public Map getPrincipalApplicationAttributes() {
		// Returns whatever Map was stored under "principalApplicationAttributes", as read by
		// getMap.
		return getMap("principalApplicationAttributes");
	}
	
	/**
	 * set Principal and Application attributes
	 */
	public void setPrincipalApplicationAttributes(Map attributes) {
		set("principalApplicationAttributes", attributes);
	}
}
