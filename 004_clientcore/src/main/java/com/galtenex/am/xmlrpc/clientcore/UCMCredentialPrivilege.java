package com.galtenex.am.xmlrpc.clientcore;

/**
 * Role a principal holds on a credential (also used for the approvers of a request).
 */
public class UCMCredentialPrivilege extends DataTransferObject {

	public UCMCredentialPrivilege() {
	}

	/**
	 * "principalId" and "role" are the map keys sent on the wire; the round-trip test reads both
	 * back.
	 */
	public String getPrincipalId() {
		return getString("principalId");
	}
	public void setPrincipalId(String id) {
		set("principalId", id);
	}

	public String getRole() {
		return getString("role");
	}
	public void setRole(String role) {
		set("role", role);
	}
}
