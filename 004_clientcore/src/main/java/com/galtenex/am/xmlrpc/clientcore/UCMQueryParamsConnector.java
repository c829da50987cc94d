/*
 * Extends the base query filters with connector fields, hostOrServerName and jdbcUrl in the _eq,
 * _like and _in forms, plus store with _eq only, using the same key naming.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class UCMQueryParamsConnector extends UCMQueryParamsBaseObject{

	public UCMQueryParamsConnector() {
		super();
	}

	public void setHostOrServerName_eq(String val) {
		set("hostOrServerName_eq", val);
	}
	public void setHostOrServerName_like(String val) {
		set("hostOrServerName_like", val);
	}
	public void setHostOrServerName_in(String[] val) {
		set("hostOrServerName_in", val);
	}
	
	public void setJdbcUrl_eq(String val) {
		set("jdbcUrl_eq", val);
	}
	public void setJdbcUrl_like(String val) {
		set("jdbcUrl_like", val);
	}
	public void setJdbcUrl_in(String[] val) {
		set("jdbcUrl_in", val);
	}
	
	public void setStore_eq(String val) {
		set("store_eq", val);
	}
}
