/*
 * Adds credential filters to the base query keys: quickSearch and connectorUuid as _eq matches,
 * and static and dynamic tag lists as _in arrays.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class UCMQueryParamsCredential extends UCMQueryParamsBaseObject{

	public UCMQueryParamsCredential() {
		super();
	}

	public void setQuickSearch_eq(String val) {
		set("quickSearch_eq", val);
	}
	
	public void setConnectorUuid_eq(String val) {
		set("connectorUuid_eq", val);
	}
	
	public void setStaticTag_in(String[] val) {
		set("staticTag_in", val);
	}
	
	public void setDynamicTag_in(String[] val) {
		set("dynamicTag_in", val);
	}
}
