// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): an object (application)
// of the old server. Columns: obj_id, obj_name, obj_desc, obj_type ('S' for a single sign-on
// application), use_prn_app_attr_flag, mark_flag. Its server part, attributes and per-user
// attribute names are held beside the row.
package com.galtenex.accessmatrix.base.common;

public class Obj extends DataObject {

	private final Server server = new Server();
	private final AppAttrCollection appAttrs = new AppAttrCollection();
	private final PrnAppAttrNameCollection prnAppAttrNames = new PrnAppAttrNameCollection();

	public String getObjId() {
		return getString("obj_id");
	}

	public String getObjName() {
		return getString("obj_name");
	}

	public String getObjDesc() {
		return getString("obj_desc");
	}

	public Server getServer() {
		return server;
	}

	public AppAttrCollection getAppAttrs() {
		return appAttrs;
	}

	public PrnAppAttrNameCollection getPrnAppAttrNames() {
		return prnAppAttrNames;
	}
}
