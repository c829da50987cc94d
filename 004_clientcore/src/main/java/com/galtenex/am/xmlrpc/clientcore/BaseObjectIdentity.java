/*
 * Map-backed identity whose setters return this, so calls can be chained, as in new
 * BaseObjectIdentity().setStoreId(s).setId(i), setting only the store, segment, id or uuid keys
 * needed.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class BaseObjectIdentity extends AbstractTransferObject {

	public String getStoreId(){
		return getString("storeId");
	}
	public BaseObjectIdentity setStoreId(String val){
		set("storeId", val);
		return this;
	}
	public String getSegmentId(){
		return getString("segmentId");
	}
	public BaseObjectIdentity setSegmentId(String val){
		set("segmentId", val);
		return this;
	}
	public String getId(){
		return getString("id");
	}
	public BaseObjectIdentity setId(String val){
		set("id", val);
		return this;
	}
	public String getUUID(){
		return getString("uuid");
	}
	public BaseObjectIdentity setUUID(String val){
		set("uuid", val);
		return this;
	}
}
