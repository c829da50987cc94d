// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a principal's stored value of an application attribute (ESSO storage),
// columns obj_id (the application object), attr_name and attr_value.
package com.galtenex.accessmatrix.base.common;

public class PrnAppAttr extends DataObject {

	public String getObjId() {
		return getString("obj_id");
	}

	public String getAttrName() {
		return getString("attr_name");
	}

	public String getAttrValue() {
		return getString("attr_value");
	}
}
