/*
 * Builds query filters as keyed values: each setter stores its argument under the field name plus
 * an operator suffix, _eq and _like taking one string and _in taking a string array, for uuid, id,
 * name and handlerClass. Subclasses add fields that follow the same key naming.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class UCMQueryParamsBaseObject extends DataTransferObject{

	public UCMQueryParamsBaseObject() {
		super();
	}

	public void setUuid_eq(String val) {
		set("uuid_eq", val);
	}
	public void setUuid_like(String val) {
		set("uuid_like", val);
	}
	public void setUuid_in(String[] val) {
		set("uuid_in", val);
	}

	public void setId_eq(String val) {
		set("id_eq", val);
	}
	public void setId_like(String val) {
		set("id_like", val);
	}
	public void setId_in(String[] val) {
		set("id_in", val);
	}

	public void setName_eq(String val) {
		set("name_eq", val);
	}
	public void setName_like(String val) {
		set("name_like", val);
	}
	public void setName_in(String[] val) {
		set("name_in", val);
	}

	public void setHandlerClass_eq(String val) {
		set("handlerClass_eq", val);
	}
	public void setHandlerClass_like(String val) {
		set("handlerClass_like", val);
	}
	public void setHandlerClass_in(String[] val) {
		set("handlerClass_in", val);
	}
}
