/*
 * Identity record with editable id, UUID, name, description, segment UUID, store id, dn and object
 * class, and a status that can only be read.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdentityBean extends AbstractMapTO {

	public String getId() {
		return $m.getString("id");
	}
	public void setId(String id) {
	    $m.set("id",id);
	}

	public String getUUID() {
		return $m.getString("uuid");
	}
	public void setUUID(String uuid) {
	    $m.set("uuid",uuid);
	}

	public String getName() {
		return $m.getString("name");
	}
	public void setName(String name) {
	    $m.set("name",name);
	}

	public String getDesc() {
		return $m.getString("desc");
	}
	public void setDesc(String desc) {
	    $m.set("desc",desc);
	}

	/**
	 * The segment UUID lives under the key "parentUUID", not "segmentUUID", and both accessors use
	 * that key.
	 */
	public String getSegmentUUID() {
		return $m.getString("parentUUID");
	}
	public void setSegmentUUID(String uuid) {
	    $m.set("parentUUID",uuid);
	}

	public String getStoreId() {
		return $m.getString("storeId");
	}
	public void setStoreId(String id) {
	    $m.set("storeId",id);
	}

	public String getDn() {
		return $m.getString("dn");
	}
	public void setDn(String dn) {
	    $m.set("dn",dn);
	}

	public String getObjectClass() {
		return $m.getString("objectClass");
	}
	public void setObjectClass(String objectClass) {
	    $m.set("objectClass", objectClass);
	}
	
	/**
	 * Status has no setter in this class.
	 */
	public String getStatus() {
		return $m.getString("status");
	}

}
