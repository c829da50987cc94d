/*
 * Holds one right as a single admin operation id string, kept under "adminOperationId".
 */
package com.galtenex.am.xmlrpc.clientcore;

public class RightTO extends DataTransferObject {
	public RightTO() {
	}
	
	public String getAdminOperationId() {
		return getString("adminOperationId");
	}

	public void setAdminOperationId(String value) {
		set("adminOperationId", value);
	}

}
