/*
 * Holds one credential checkout record: requestor, checkout, expiry and checkin times, remark and
 * locking request. Each value is read and written by string key through the inherited getString,
 * getDate and set. convertUCMCheckoutEntry turns the bean into its clientcore counterpart and
 * caches it in $to. The static array helpers are what UCMCredential uses for its checkout entries.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class UCMCheckoutEntry extends DataTransferObject {

	public UCMCheckoutEntry() {}

	public UCMCheckoutEntry(com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry convertUCMCheckoutEntry() {
		// Conversion happens once; the toMap() contents at that moment seed the new object, and
		// later calls reuse it.
		if(!($to instanceof com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry)) {
			Map m = toMap();
			$to = new com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry();
			$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry)$to;
	}

	/**
	 * Null gives null and an empty array gives an empty one. Elements must be non-null. Because
	 * each element caches its clientcore object, converting the same three-entry array twice
	 * yields the same three objects in two new arrays.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry[] convertUCMCheckoutEntrys(UCMCheckoutEntry[] values) {
		if(values == null) return null;
		com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry[] oo = new com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = values[i].convertUCMCheckoutEntry();
		return oo;
	}

	/**
	 * Creates a fresh bean per element, so two calls on the same input give distinct wrappers.
	 */
	public static UCMCheckoutEntry[] readUCMCheckoutEntrys(com.galtenex.am.xmlrpc.clientcore.UCMCheckoutEntry[] values) {
		if(values == null) return null;
		UCMCheckoutEntry[] oo = new UCMCheckoutEntry[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = new UCMCheckoutEntry(values[i]);
		return oo;
	}

	public String getRequestorUUID(){
		return getString("requestorUUID");
	}

	public void setRequestorUUID(String uuid) {
		set("requestorUUID", uuid);
	}
	
	public Date getCheckoutTime(){
		return getDate("checkoutTime");
	}

	public void setCheckoutTime(Date t) {
		set("checkoutTime", t);
	}
	
	public Date getExpiryTime(){
		return getDate("expiryTime");
	}

	public void setExpiryTime(Date t) {
		set("expiryTime", t);
	}	

	public Date getCheckinTime(){
		return getDate("checkinTime");
	}

	public void setCheckinTime(Date t) {
		set("checkinTime", t);
	}

	public String getRemark(){
		return getString("remark");
	}

	public void setRemark(String remark) {
		set("remark", remark);
	}
	public String getLockingRequest(){
		return getString("lockingRequest");
	}

	public void setLockingRequest(String request) {
		set("lockingRequest", request);
	}
}
