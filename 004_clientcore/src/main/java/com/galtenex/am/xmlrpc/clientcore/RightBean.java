/*
 * Holds a right entry as plain map values: a source UUID string plus nested right and privilege
 * objects. The setters store these objects in map form, or null when given null, and the getters
 * rebuild a fresh object from that map on every call.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class RightBean extends DataTransferObject {
	public RightBean() {
	}
	
	public String getSourceUUID() {
		return getString("sourceUUID");
	}

	public void setSourceUUID(String value) {
		set("sourceUUID", value);
	}

	public RightTO getRight() {
		RightTO right = new RightTO();
		right.setFrom(getMap("right"));
		return right;
	}
	
	public void setRight(RightTO value) {
		set("right", value == null ? null : value.toMap());
	}

	public Privilege getPrivilege() {
		Privilege privilege = new Privilege();
		privilege.setFrom(getMap("privilege"));
		return privilege;
	}
	
	public void setPrivilege(Privilege value) {
		set("privilege", value == null ? null : value.toMap());
	}

}
