/*
 * Wraps a credential record as keyed values held by DataTransferObject: each getter reads one key
 * through getString, getDate, getMap or getMaps, and each setter writes that key through set.
 * Nested records (tags, password safe, target resources, checkout entries, privileges, approvers,
 * request and linked credentials) go in as the result of their toMap and come out as a newly built
 * wrapper loaded with setFrom. So every call to such a getter builds new objects, and a changed
 * copy must be passed back through the matching setter to be stored.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

public class UCMCredential extends DataTransferObject{

	public UCMCredential() {
		super();
	}

	//constants for attribute "credType"
	public static final String TYPE_UCMCredential = "UCMCredential";
	public static final String TYPE_UCMCredentialMultipart = "UCMCredentialMultipart";
	public static final String TYPE_UCMCredentialPart = "UCMCredentialPart";
	public static final String TYPE_UCMCredentialGatewayAcct = "UCMCredentialGatewayAcct";
	public static final String TYPE_UCMCredentialFunctionalAcct = "UCMCredentialFunctionalAcct";
	public static final String TYPE_UCMCredentialRoot = "UCMCredentialRoot";
	public static final String TYPE_UCMCredentialPrivileged = "UCMCredentialPrivileged";

	public String getUUID() {
		return getString("uuid");
	}
	public void setUUID(String val) {
		set("uuid", val);
	}

	public String getId() {
		return getString("id");
	}
	public void setId(String val) {
		set("id", val);
	}

	public String getDescription() {
		return getString("description");
	}
	public void setDescription(String val) {
		set("description", val);
	}

	public String getUserId() {
		return getString("userId");
	}
	public void setUserId(String val) {
		set("userId", val);
	}

	public String getPassword() {
		return getString("password");
	}
	public void setPassword(String val) {
		set("password", val);
	}

	/**
	 * Returns the raw string under "credType"; compare it against the TYPE_ constants above, since
	 * no conversion or check is made here.
	 */
	public String getCredentialType() {
		return getString("credType");
	}
	public void setCredentialType(String val) {
		set("credType", val);
	}

	public String getStatus() {
		return getString("status");
	}
	public void setStatus(String val) {
		set("status", val);
	}

	/**
	 * This class offers no setter for "role", so its value can only come from data loaded into the
	 * object some other way.
	 */
	public String getRole() {
		return getString("role");
	}

	public String[] getCommandAccessControl() {
		return getStrings("commandAccessControl");
	}
	public void setCommandAccessControl(String[] val) {
		set("commandAccessControl", val);
	}
	
	/**
	 * Despite the is- prefix, this and the next two flags return the stored string, not a boolean,
	 * and their setters take strings too.
	 */
	public String isAutoPasswordUpdate() {
		return getString("isAutoPasswordUpdate");
	}
	public void setAutoPasswordUpdate(String val) {
		set("isAutoPasswordUpdate", val);
	}
	
	public String isAllowConcurentCheckout() {
		return getString("isAllowConcurentCheckout");
	}
	public void setAllowConcurentCheckout(String val) {
		set("isAllowConcurentCheckout", val);
	}
	
	public String isForceCheckin() {
		return getString("isForceCheckin");
	}
	public void setForceCheckin(String val) {
		set("isForceCheckin", val);
	}
	
	public String getUsageMode() {
		return getString("usageMode");
	}
	public void setUsageMode(String val) {
		set("usageMode", val);
	}
	
	/**
	 * The last checkout, approval and checkin are each kept as three keys: a UUID, an id and a
	 * Date; the UUID keys end in upper-case "UUID" while the method names use "Uuid".
	 */
	public String getLastCheckoutByUuid() {
		return getString("lastCheckoutByUUID");
	}
	public void setLastCheckoutByUuid(String val) {
		set("lastCheckoutByUUID", val);
	}
	
	public String getLastCheckoutById() {
		return getString("lastCheckoutById");
	}
	public void setLastCheckoutById(String val) {
		set("lastCheckoutById", val);
	}
	
	/**
	 * Times go through getDate and set as java.util.Date objects rather than strings.
	 */
	public Date getLastCheckoutTime() {
		return getDate("lastCheckoutTime");
	}
	public void setLastCheckoutTime(Date val) {
		set("lastCheckoutTime", val);
	}
	
	public String getLastApprovedByUuid() {
		return getString("lastApprovedByUUID");
	}
	public void setLastApprovedByUuid(String val) {
		set("lastApprovedByUUID", val);
	}
	
	public String getLastApprovedById() {
		return getString("lastApprovedById");
	}
	public void setLastApprovedById(String val) {
		set("lastApprovedById", val);
	}
	
	public Date getLastApprovedTime() {
		return getDate("lastApprovedTime");
	}
	public void setLastApprovedTime(Date val) {
		set("lastApprovedTime", val);
	}
	
	public String getLastCheckinByUuid() {
		return getString("lastCheckinByUUID");
	}
	public void setLastCheckinByUuid(String val) {
		set("lastCheckinByUUID", val);
	}
	
	public String getLastCheckinById() {
		return getString("lastCheckinById");
	}
	public void setLastCheckinById(String val) {
		set("lastCheckinById", val);
	}
	
	public Date getLastCheckinTime() {
		return getDate("lastCheckinTime");
	}
	public void setLastCheckinTime(Date val) {
		set("lastCheckinTime", val);
	}
	
	public String getLastVerifyStatus() {
		return getString("lastVerifyStatus");
	}
	public void setLastVerifyStatus(String val) {
		set("lastVerifyStatus", val);
	}

	/**
	 * Builds one new UCMTag per map under "taggedBy", in the same order, each loaded with setFrom;
	 * a null from getMaps gives null, and an empty array gives an empty UCMTag array.
	 */
	public UCMTag[] getTaggedBy() {
		Map[] maps = getMaps("taggedBy");
		if (maps == null)
			return null;
		UCMTag[] taggedBy = new UCMTag[maps.length];
		for (int i = 0; i < taggedBy.length; i++) {
			taggedBy[i] = new UCMTag();
			taggedBy[i].setFrom(maps[i]);
		}
		return taggedBy;
	}
	/**
	 * Converts each tag with toMap into a parallel array, so a null element in tab throws
	 * NullPointerException; passing null stores null under "taggedBy".
	 */
	public void setTaggedBy(UCMTag[] tab) { 
		Map[] maps = null;
		if (tab != null) {
			maps = new Map[tab.length];
			for (int i = 0; i < maps.length; i++)
				maps[i] = tab[i].toMap();
		}
		set("taggedBy", maps);
	}

	/**
	 * Returns a new UCMPasswordSafe built from the "safe" map on each call, or null when getMap
	 * yields null.
	 */
	public UCMPasswordSafe getPasswordSafe() {
		Map map = getMap("safe");
		if (map == null)
			return null;
		UCMPasswordSafe safe = new UCMPasswordSafe();
		safe.setFrom(map);
		return safe;
	}
	public void setPasswordSafe(UCMPasswordSafe val) {
		set("safe", (val != null)? val.toMap() : null);
	}

	public UCMTargetResource getTargetResource() {
		Map map = getMap("targetResource");
		if (map == null)
			return null;
		UCMTargetResource tr = new UCMTargetResource();
		tr.setFrom(map);
		return tr;
	}
	public void setTargetResource(UCMTargetResource val) {
		set("targetResource", (val != null)? val.toMap() : null);
	}

	/**
	 * Target resource the server sends under "gatewayTargetResource" for a credential reached
	 * through a gateway; null if none.
	 */
	public UCMTargetResource getGatewayTargetResource() {
		// Uses the same map-to-wrapper steps as getTargetResource, but under its own key, so the
		// two resources never overwrite each other.
		Map map = getMap("gatewayTargetResource");
		if (map == null)
			return null;
		UCMTargetResource tr = new UCMTargetResource();
		tr.setFrom(map);
		return tr;
	}

	/**
	 * Gateway credentials of the checkout entries, kept under the singular key
	 * "gatewayCredential"; null when absent.
	 */
	public UCMCredential[] getGatewayCredentials() {
		// Each map becomes its own UCMCredential, so a gateway credential exposes the same
		// accessors, nested ones included, as the outer credential.
		Map[] maps = getMaps("gatewayCredential");
		if (maps == null)
			return null;
		UCMCredential[] creds = new UCMCredential[maps.length];
		for (int i = 0; i < creds.length; i++) {
			creds[i] = new UCMCredential();
			creds[i].setFrom(maps[i]);
		}
		return creds;
	}

	/**
	 * Same conversion as getTaggedBy: one UCMCheckoutEntry per map, or null when getMaps yields
	 * null.
	 */
	public UCMCheckoutEntry[] getCheckoutEntries() {
		Map[] maps = getMaps("checkoutEntries");
		if (maps == null)
			return null;
		UCMCheckoutEntry[] ces = new UCMCheckoutEntry[maps.length];
		for (int i = 0; i < ces.length; i++) {
			ces[i] = new UCMCheckoutEntry();
			ces[i].setFrom(maps[i]);
		}
		return ces;
	}
	/**
	 * Mirrors setTaggedBy: a null array stores null, and a null element throws
	 * NullPointerException during toMap.
	 */
	public void setCheckoutEntries(UCMCheckoutEntry[] tab) {
		Map[] maps = null;
		if (tab != null) {
			maps = new Map[tab.length];
			for (int i = 0; i < maps.length; i++)
				maps[i] = tab[i].toMap();
		}
		set("checkoutEntries", maps);
	}

	/**
	 * Same conversion as getTaggedBy written with one return: privileges stays null unless getMaps
	 * yields an array.
	 */
	public UCMCredentialPrivilege[] getPrivileges() {
		Map[] maps = getMaps("privileges");
		UCMCredentialPrivilege[] privileges = null;
		if (maps != null) {
			privileges = new UCMCredentialPrivilege[maps.length];
			for (int i = 0; i < privileges.length; i++) {
				privileges[i] = new UCMCredentialPrivilege();
				privileges[i].setFrom(maps[i]);
			}
		}
		return privileges;
	}
	public void setPrivileges(UCMCredentialPrivilege[] prv) {
		Map[] tab = null;
		if (prv != null) {
			tab = new Map[prv.length];
			for (int i=0; i<prv.length; i++)
				tab[i] = prv[i].toMap();
		}
		set("privileges", tab);
	}

	/**
	 * Approvers use the same UCMCredentialPrivilege wrapper as getPrivileges but live under
	 * "currentApprovers", so setting one list does not touch the other.
	 */
	public UCMCredentialPrivilege[] getCurrentApprovers() {
		Map[] maps = getMaps("currentApprovers");
		UCMCredentialPrivilege[] approvers = null;
		if (maps != null) {
			approvers = new UCMCredentialPrivilege[maps.length];
			for (int i = 0; i < approvers.length; i++) {
				approvers[i] = new UCMCredentialPrivilege();
				approvers[i].setFrom(maps[i]);
			}
		}
		return approvers;
	}
	public void setCurrentApprovers(UCMCredentialPrivilege[] prv) {
		Map[] tab = null;
		if (prv != null) {
			tab = new Map[prv.length];
			for (int i=0; i<prv.length; i++)
				tab[i] = prv[i].toMap();
		}
		set("currentApprovers", tab);
	}
	
	/**
	 * Returns a new UCMRequest loaded from the "request" map, or null when getMap yields null.
	 */
	public UCMRequest getRequest() {
		Map map = getMap("request");
		if (map == null)
			return null;
		UCMRequest request = new UCMRequest();
		request.setFrom(map);
		return request;
	}
	public void setRequest(UCMRequest val) {
		set("request", (val != null)? val.toMap() : null);
	}

	// Root credential.
	public void setRootCredential() {
		set("rootCredential", (new UCMCredential()).toMap());
	}
	/**
	 * Pairs with setRootCredential, which takes no argument and stores the toMap of a newly
	 * constructed UCMCredential; after that call this returns a credential holding only what a new
	 * instance maps to, and null when no map is stored.
	 */
	public UCMCredential getRootCredential() {
		Map map = getMap("rootCredential");
		if (map == null)
			return null;
		UCMCredential cred = new UCMCredential();
		cred.setFrom(map);
		return cred;
	}

	// Functional credential.
	public void setFunctionalCredential() {
		set("functionalCredential", (new UCMCredential()).toMap());
	}
	/**
	 * Same pairing as the root credential, under "functionalCredential": the setter stores an
	 * empty new credential and this getter wraps whatever map is there.
	 */
	public UCMCredential getFunctionalCredential() {
		Map map = getMap("functionalCredential");
		if (map == null)
			return null;
		UCMCredential cred = new UCMCredential();
		cred.setFrom(map);
		return cred;
	}
	
	/**
	 * Getter and setter spell the word differently (Priviliged and Privileged) but both use the
	 * key "privilegedCredential".
	 */
	public UCMCredential getPriviligedCredential() {
		Map map = getMap("privilegedCredential");
		if (map == null)
			return null;
		UCMCredential cred = new UCMCredential();
		cred.setFrom(map);
		return cred;
	}
	public void setPrivilegedCredential() {
		set("privilegedCredential", (new UCMCredential()).toMap());
	}

	// Enable credential.
	public UCMCredential getEnableCredential() {
		// Returns a new UCMCredential loaded from the "enableCredential" map, or null when getMap
		// yields null.
		Map map = getMap("enableCredential");
		if (map == null)
			return null;
		UCMCredential cred = new UCMCredential();
		cred.setFrom(map);
		return cred;
	}
	public void setEnableCredential() {
		set("enableCredential", (new UCMCredential()).toMap());
	}
	
	/**
	 * The key is "superUserUuid" with lower-case "Uuid", unlike the lastXxxByUUID keys above.
	 */
	public void setSuperUserUuid(String val) {
		set("superUserUuid", val);
	}

	public String getSuperUserUuid() {
		return getString("superUserUuid");
	}
}
/*
 * Local Variables:
 * c-indentation-style: java
 * c-basic-offset: 4
 * End:
 */
