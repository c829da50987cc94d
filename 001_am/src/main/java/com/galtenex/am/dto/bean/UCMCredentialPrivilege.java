/*
 * Pairs a principal id with a role, both stored by key through the inherited getString and set.
 * convertUCMCredentialPrivilege creates the clientcore counterpart and caches it in $to. The
 * static helpers translate arrays of it in both directions. Unlike the other beans here, this
 * class is not final, so it can be subclassed.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public class UCMCredentialPrivilege extends DataTransferObject {

	public UCMCredentialPrivilege() {}

	public UCMCredentialPrivilege(com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege convertUCMCredentialPrivilege() {
		// The toMap() snapshot taken at the first call seeds the new object; later calls return
		// the cached one.
		if(!($to instanceof com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege)) {
			Map m = toMap();
			$to = new com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege();
			$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege)$to;
	}

	/**
	 * Null gives null and an empty array gives an empty one. Elements must be non-null, because
	 * each one is converted in place.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege[] convertUCMCredentialPrivileges(UCMCredentialPrivilege[] values) {
		if(values == null) return null;
		com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege[] oo = new com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = values[i].convertUCMCredentialPrivilege();
		return oo;
	}

	/**
	 * Each element is wrapped in a new bean, so repeated reads never share wrappers.
	 */
	public static UCMCredentialPrivilege[] readUCMCredentialPrivileges(com.galtenex.am.xmlrpc.clientcore.UCMCredentialPrivilege[] values) {
		if(values == null) return null;
		UCMCredentialPrivilege[] oo = new UCMCredentialPrivilege[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = new UCMCredentialPrivilege(values[i]);
		return oo;
	}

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
