/*
 * Search filters built as keyed entries in the inherited SearchParams store, with the key suffix
 * giving the kind of test: _eq, _in, _like or _exists. Most setters pass their argument straight
 * through. setTaggedBy is the exception: it converts each tag to a map first. Several keys differ
 * from their method names, so the key strings are what matter.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class UCMSearchParams extends SearchParams {
	
	public void setTaggedBy(UCMTag [] tags){
		// A null array and an empty array both store null, so an empty tag list sends no filter.
		// The cast chooses which set overload receives the null.
		if(tags == null || tags.length == 0) {
			set("taggedBy", (Object [])null);
			return;
		}
		Map [] mm = new Map[tags.length];
		// Each tag must be non-null, because toMap is called on every element.
		for(int i=0; i<mm.length; i++)
			mm[i] = tags[i].toMap();
		set("taggedBy", mm);
	}
	
	public void setStoreId_eq(String storeId){
		set("storeId_eq", storeId);
	}
	
	/**
	 * Writes the key safeId_in, not a passwordSafeId key.
	 */
	public void setPasswordSafeId_in(String[] safeIds){
		set("safeId_in", safeIds);
	}
	
	public void setTargetResourceId_in(String[] targetResourceIds){
		set("targetResourceId_in", targetResourceIds);
	}
	
	public void setAdfTemplate_exists(boolean exists){
		set("adfTemplate_exists", exists);
	}
	
	public void setTargetResourceStoreId_eq(String id){
		set("targetResourceStoreId_eq", id);
	}
	
	public void setCredentialId_like(String credId){
		set("credentialId_like", credId);
	}
	
	public void setCredentialType_eq(String credType){
		set("credentialType_eq", credType);
	}
	
	public void setUserId_eq(String userId){
		set("userId_eq", userId);
	}
	
	public void setRequester_exists(boolean exists){
		set("requester_exists", exists);
	}
	
	public void setApprover_exists(boolean exists){
		set("approver_exists", exists);
	}
	
	/**
	 * Writes the plain key status_eq, which has no credential prefix.
	 */
	public void setCredentialStatus_eq(String status){
		set("status_eq", status);
	}
	
	public void setCredentialId_eq(String credId){
		set("credentialId_eq", credId);
	}
	
	public void setPasswordConsumerId_eq(String passwordConsumerId){
		set("passwordConsumerId_eq", passwordConsumerId);
	}

	/**
	 * Stores an int under ssoProtocol_exists, whereas the other _exists setters here take a
	 * boolean.
	 */
	public void setHasSsoProtocol(int hasSsoProtocol){
		set("ssoProtocol_exists", hasSsoProtocol);
	}

	/**
	 * The int code is stored under senderCode_eq as an exact-match filter.
	 */
	public void setSenderCode(int senderCode){
		set("senderCode_eq", senderCode);
	}

	public void setHosts_in(String[] hosts) { set("hosts_in", hosts); }
}
