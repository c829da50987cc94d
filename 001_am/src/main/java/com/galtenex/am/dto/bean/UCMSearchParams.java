/*
 * Builds search criteria by storing each criterion under a key in the store inherited from
 * SearchParams. Each key is a field name followed by a suffix such as _eq, _in, _like or _exists.
 * Tag filters work differently: setTaggedBy puts converted UCMTag objects directly on the client
 * search object. The bean converts to and from the XML-RPC client type through the cached $to
 * object and setFrom, with array methods for both directions.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class UCMSearchParams extends SearchParams {   

    public UCMSearchParams() {
    }
    public UCMSearchParams(com.galtenex.am.xmlrpc.clientcore.UCMSearchParams to) {
        setFrom(to);
    }
    /**
     * Creates the client search object from the current entries only when $to does not yet hold
     * one. As a result, a tag filter set through setTaggedBy stays on the instance that later
     * calls return.
     */
    public com.galtenex.am.xmlrpc.clientcore.UCMSearchParams convertUCMSearchParams() {
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.UCMSearchParams)) {
            com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject o;
            Map map_instance = this.toMap();
            this.$to = (o = new com.galtenex.am.xmlrpc.clientcore.UCMSearchParams());
            ((com.galtenex.am.xmlrpc.clientcore.UCMSearchParams) o).setFrom(map_instance);
        }
        return (com.galtenex.am.xmlrpc.clientcore.UCMSearchParams) this.$to;
    }
    /**
     * A null array gives null, and a null element throws NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.UCMSearchParams[]
            convertUCMSearchParamss(UCMSearchParams[] object_instances) {
        if (object_instances == null) return null;
        com.galtenex.am.xmlrpc.clientcore.UCMSearchParams[] result =
                new com.galtenex.am.xmlrpc.clientcore.UCMSearchParams[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = object_instances[__pw_i].convertUCMSearchParams();
        }
        return result;
    }
    public static UCMSearchParams[]
            readUCMSearchParamss(com.galtenex.am.xmlrpc.clientcore.UCMSearchParams[] object_instances) {
        if (object_instances == null) return null;
        UCMSearchParams[] result = new UCMSearchParams[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = new UCMSearchParams(object_instances[__pw_i]);
        }
        return result;
    }

    /**
     * Converts the tags with UCMTag.convertUCMTags, so a null array gives a null filter. The tags
     * are then set on the client object instead of in the key store.
     */
    public void setTaggedBy(UCMTag[] tags) {
        convertUCMSearchParams().setTaggedBy(
                UCMTag.convertUCMTags(tags));
    }
    
    public void setStoreId_eq(String storeId) {
    	set("storeId_eq", storeId);
    }
    
    /**
     * The stored key is "safeId_in", which does not follow the method's name.
     */
    public void setPasswordSafeId_in(String[] safeIds) {
    	set("safeId_in", safeIds);
    }
    
    public void setTargetResourceId_in(String[] targetResourceIds) {
    	set("targetResourceId_in", targetResourceIds);
    }

	/**
	 * The boolean is stored under a key ending in _exists.
	 */
	public void setAdfTemplate_exists(boolean exists) {
    	set("adfTemplate_exists", exists);
	}
	
	public void setTargetResourceStoreId_eq(String id) {
		set("targetResourceStoreId_eq", id);
	}

	public void setCredentialId_like(String credId) {
		set("credentialId_like", credId);
	}

	public void setCredentialType_eq(String credType) {
		set("credentialType_eq", credType);
	}

	public void setUserId_eq(String userId) {
		set("userId_eq", userId);
	}
	
	public void setRequester_exists(boolean exists) {
		set("requester_exists", exists);
	}
	
	public void setApprover_exists(boolean exists) {
		set("approver_exists", exists);
	}
	
	/**
	 * The key is "status_eq", without the credential prefix that appears in the method name.
	 */
	public void setCredentialStatus_eq(String status) {
		set("status_eq", status);
	}
	
	public void setCredentialId_eq(String credId) {
		set("credentialId_eq", credId);
	}
	
	public void setPasswordConsumerId_eq(String passwordConsumerId){
		set("passwordConsumerId_eq", passwordConsumerId);
	}
	
	/**
	 * Although the key ends in _exists, the value is an int rather than the boolean used by the
	 * other _exists setters.
	 */
	public void setHasSsoProtocol(int hasSsoProtocol) {
		set("ssoProtocol_exists",hasSsoProtocol);
	}
	
	/**
	 * The sender code is stored as an int under an _eq key.
	 */
	public void setSenderCode(int senderCode){
		set("senderCode_eq",senderCode);
	}
	
	/**
	 * Stores the array under "hosts_in" exactly as given.
	 */
	public void setHosts_in(String[] hosts){
		set("hosts_in",hosts);
	}
}
