/*
 * Represents a managed credential and its links to a target resource, request, password safe,
 * tags, checkout entries and related credentials. Accessors fall into two groups. Plain fields
 * such as uuid, id, the flags and last-activity times are kept by key through the inherited
 * getString, getDate, getStrings and set. userId, password, status, role and every nested object
 * are reached through convertUCMCredential, which builds and caches the clientcore object in $to
 * on first use. Nested values are wrapped in new beans on each read and unwrapped with their own
 * convert methods on write, with null passed through both ways.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class UCMCredential extends DataTransferObject {
	
	/**
	 * The value of each constant is its own name without the TYPE_ prefix.
	 */
	public static final String TYPE_UCMCredential = "UCMCredential";
	public static final String TYPE_UCMCredentialMultipart = "UCMCredentialMultipart";
	public static final String TYPE_UCMCredentialPart = "UCMCredentialPart";
	public static final String TYPE_UCMCredentialGatewayAcct = "UCMCredentialGatewayAcct";
	public static final String TYPE_UCMCredentialFunctionalAcct = "UCMCredentialFunctionalAcct";
	public static final String TYPE_UCMCredentialRoot = "UCMCredentialRoot";
	public static final String TYPE_UCMCredentialPrivileged = "UCMCredentialPrivileged";

	public UCMCredential() {}

	public UCMCredential(com.galtenex.am.xmlrpc.clientcore.UCMCredential to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.UCMCredential convertUCMCredential() {
		// Only the first call, or a call after $to holds some other type, copies toMap() into a
		// new clientcore credential. All delegating accessors below then share that cached
		// instance.
		if(!($to instanceof com.galtenex.am.xmlrpc.clientcore.UCMCredential)) {
			Map m = toMap();
			$to = new com.galtenex.am.xmlrpc.clientcore.UCMCredential();
			$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.UCMCredential)$to;
	}

	/**
	 * Null gives null and an empty array gives an empty one. Elements must be non-null. Each
	 * element returns its own cached clientcore object.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.UCMCredential[] convertUCMCredentials(UCMCredential[] values) {
		if(values == null) return null;
		com.galtenex.am.xmlrpc.clientcore.UCMCredential[] oo = new com.galtenex.am.xmlrpc.clientcore.UCMCredential[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = values[i].convertUCMCredential();
		return oo;
	}

	/**
	 * Also used by getGatewayCredentials; each element gets a new wrapper.
	 */
	public static UCMCredential[] readUCMCredentials(com.galtenex.am.xmlrpc.clientcore.UCMCredential[] values) {
		if(values == null) return null;
		UCMCredential[] oo = new UCMCredential[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = new UCMCredential(values[i]);
		return oo;
	}

	public String getUUID() {
		return getString("uuid");
	}
	
	public void setUUID(String uuid) {
		set("uuid", uuid);
	}

	public String getId() {
		return getString("id");
	}

	public void setId(String id) {
		set("id", id);
	}
	
	public String getDescription() {
		return getString("description");
	}
	
	public void setDescription(String desc) {
		set("description", desc);
	}

	/**
	 * These values live on the clientcore object, not under a key of this bean, so even a read
	 * forces conversion first.
	 */
	public String getUserId() {
		return convertUCMCredential().getUserId();
	}

	public void setUserId(String value) {
		convertUCMCredential().setUserId(value);
	}
	public String getPassword() {
		return convertUCMCredential().getPassword();
	}

	public void setPassword(String value) {
		convertUCMCredential().setPassword(value);
	}
	public String getStatus() {
		return convertUCMCredential().getStatus();
	}

	public void setStatus(String value) {
		convertUCMCredential().setStatus(value);
	}

	/**
	 * Role can only be read through this class; no setter is declared here.
	 */
	public String getRole() {
		return convertUCMCredential().getRole();
	}
	

	public String[] getCommandAccessControl() {
		return getStrings("commandAccessControl");
	}
	
	public void setCommandAccessControl(String[] commandAccessControl) {
		set("commandAccessControl", commandAccessControl);
	}
	
	/**
	 * The is-accessors return the flag as a String, not a boolean. The matching setters store the
	 * string unchanged under the same key.
	 */
	public String isAutoPasswordUpdate() {
		return getString("isAutoPasswordUpdate");
	}
	
	public void setAutoPasswordUpdate(String isAutoPasswordUpdate) {
		set("isAutoPasswordUpdate", isAutoPasswordUpdate);
	}

	public String isAllowConcurentCheckout() {
		return getString("isAllowConcurentCheckout");
	}
	
	public void setAllowConcurentCheckout(String isAllowConcurentCheckout) {
		set("isAllowConcurentCheckout", isAllowConcurentCheckout);
	}
	public String isForceCheckin() {
		return getString("isForceCheckin");
	}
	
	public void setForceCheckin(String isForceCheckin) {
		set("isForceCheckin", isForceCheckin);
	}
	public String getUsageMode() {
		return getString("usageMode");
	}
	
	public void setUsageMode(String usageMode) {
		set("usageMode", usageMode);
	}
	public String getLastCheckoutBy() {
		return getString("lastCheckoutBy");
	}
	public void setLastCheckoutBy(String lastCheckoutBy) {
		set("lastCheckoutBy", lastCheckoutBy);
	}
	public Date getLastCheckoutTime() {
		return getDate("lastCheckoutTime");
	}
	public void setLastCheckoutTime(Date lastCheckoutTime) {
		set("lastCheckoutTime", lastCheckoutTime);
	}
	public String getLastApprovedBy() {
		return getString("lastApprovedBy");
	}
	public void setLastApprovedBy(String lastApprovedBy) {
		set("lastApprovedBy", lastApprovedBy);
	}
	public Date getLastApprovedTime() {
		return getDate("lastApprovedTime");
	}
	public void setLastApprovedTime(Date lastApprovedTime) {
		set("lastApprovedTime", lastApprovedTime);
	}
	
	public String getLastCheckinBy() {
		return getString("lastCheckinBy");
	}
	
	/**
	 * The value goes under lastCheckinBy, the key getLastCheckinBy reads, whatever the parameter
	 * is called.
	 */
	public void setLastCheckinBy(String lastCheckoutBy) {
		set("lastCheckinBy", lastCheckoutBy);
	}
	public Date getLastCheckinTime() {
		return getDate("lastCheckinTime");
	}
	public void setLastCheckinTime(Date lastCheckinTime) {
		set("lastCheckinTime", lastCheckinTime);
	}
	public String getLastVerifyStatus() {
		return getString("lastVerifyStatus");
	}
	public void setLastVerifyStatus(String lastVerifyStatus) {
		set("lastVerifyStatus", lastVerifyStatus);
	}
	
	
	/**
	 * The stored key is credType, so any code that works on the map directly must use that name.
	 */
	public String getCredentialType() {
		return getString("credType");
	}

	public void setCredentialType(String type) {
		set("credType", type);
	}

	/**
	 * Each call wraps the clientcore resource in a new UCMTargetResource, so two reads give
	 * distinct objects; a null resource yields null.
	 */
	public UCMTargetResource getTargetResource() {
		com.galtenex.am.xmlrpc.clientcore.UCMTargetResource r = convertUCMCredential().getTargetResource();
		return r==null ? null : new UCMTargetResource(r);
	}

	public void setTargetResource(UCMTargetResource r) {
		// Null is passed on as null; otherwise the argument's own cached clientcore object is
		// handed to the credential.
		convertUCMCredential().setTargetResource(r==null ? null : r.convertUCMTargetResource());
	}

	public UCMRequest getRequest() {
		com.galtenex.am.xmlrpc.clientcore.UCMRequest r = convertUCMCredential().getRequest();
		return r==null ? null : new UCMRequest(r);
	}
	
	public void setRequest(UCMRequest r) {
		convertUCMCredential().setRequest(r==null ? null : r.convertUCMRequest());
	}
	
	public UCMPasswordSafe getPasswordSafe() {
		com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe r = convertUCMCredential().getPasswordSafe();
		return r==null ? null : new UCMPasswordSafe(r);
	}
	
	public void setPasswordSafe(UCMPasswordSafe r) {
		convertUCMCredential().setPasswordSafe(r==null ? null : r.convertUCMPasswordSafe());
	}

	public UCMTag[] getTaggedBy() {
		// Arrays go through the UCMTag helpers, so null stays null and every read builds new
		// UCMTag wrappers.
		return UCMTag.readUCMTags(convertUCMCredential().getTaggedBy());
	}

	public void setTaggedBy(UCMTag[] ents) {
		convertUCMCredential().setTaggedBy(UCMTag.convertUCMTags(ents));
	}

	public UCMCheckoutEntry[] getCheckoutEntries() {
		// Uses the UCMCheckoutEntry array helpers; a null list from the clientcore side comes back
		// as null.
		return UCMCheckoutEntry.readUCMCheckoutEntrys(convertUCMCredential().getCheckoutEntries());
	}
	
	public void setCheckoutEntries(UCMCheckoutEntry[] ents) {
		convertUCMCredential().setCheckoutEntries(UCMCheckoutEntry.convertUCMCheckoutEntrys(ents));
	}

	/**
	 * Read-only here: no setter for gateway credentials or the gateway target resource is declared
	 * on this class.
	 */
	public UCMCredential[] getGatewayCredentials() {
		return readUCMCredentials(convertUCMCredential().getGatewayCredentials());
	}
	
	public UCMTargetResource getGatewayTargetResource() {
		com.galtenex.am.xmlrpc.clientcore.UCMTargetResource r = convertUCMCredential().getGatewayTargetResource();
		return r==null ? null : new UCMTargetResource(r);
	}

	
	/**
	 * The no-argument setters delegate entirely to the clientcore credential, which decides what
	 * they change.
	 */
	public void setRootCredential() {
		convertUCMCredential().setRootCredential();		
	}
	
	public UCMCredential getRootCredential() {
		// A null clientcore result gives null; otherwise a new UCMCredential bean wraps it.
		com.galtenex.am.xmlrpc.clientcore.UCMCredential c = convertUCMCredential().getRootCredential();
		return c==null ? null : new UCMCredential(c);
	}
	
	public void setFunctionalCredential() {
		convertUCMCredential().setFunctionalCredential();		
	}
	
	public UCMCredential getFunctionalCredential() {
		com.galtenex.am.xmlrpc.clientcore.UCMCredential c = convertUCMCredential().getFunctionalCredential();
		return c==null ? null : new UCMCredential(c);
	}
	
	public UCMCredential getPriviligedCredential() {
		com.galtenex.am.xmlrpc.clientcore.UCMCredential c = convertUCMCredential().getPriviligedCredential();
		return c==null ? null : new UCMCredential(c);
	}
	public void setPrivilegedCredential() {
		convertUCMCredential().setPrivilegedCredential();		
	}
	
	public UCMCredential getEnableCredential() {
		com.galtenex.am.xmlrpc.clientcore.UCMCredential c = convertUCMCredential().getEnableCredential();
		return c==null ? null : new UCMCredential(c);
	}
	
	public void setEnableCredential() {
		convertUCMCredential().setEnableCredential();
	}
	
}
