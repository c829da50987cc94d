package com.galtenex.am.xmlrpc.clientcore;

/**
 * Password safe a credential is kept in; each accessor reads or writes one key of the map.
 */
public class UCMPasswordSafe extends DataTransferObject {

	public UCMPasswordSafe() {
	}

	/**
	 * The key is the lower-case "uuid" while the method names use "UUID".
	 */
	public String getUUID() {
		return getString("uuid");
	}
	public void setUUID(String uuid) {
		set("uuid", uuid);
	}

	/**
	 * "id" is a separate key from "uuid", so setting one leaves the other unset.
	 */
	public String getId() {
		return getString("id");
	}
	public void setId(String id) {
		set("id", id);
	}

	/**
	 * The round-trip test reads this back from a safe nested inside a credential.
	 */
	public String getName() {
		return getString("name");
	}
	public void setName(String name) {
		set("name", name);
	}

	public String getDescription() {
		return getString("description");
	}
	public void setDescription(String desc) {
		set("description", desc);
	}
}
