// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a group of the old server.
// Columns: grp_id, grp_name, grp_dn and mark_flag (set when deleted). Its attributes, privileges
// and application attributes lie in the collections, which a caller fills.
package com.galtenex.accessmatrix.base.common;

public class Group extends DataObject {

	private final GroupAttrCollection groupAttrs = new GroupAttrCollection();
	private final PrivilegeCollection privileges = new PrivilegeCollection();
	private final GroupAppAttrCollection groupAppAttrs = new GroupAppAttrCollection();

	public String getGrpId() {
		return getString("grp_id");
	}

	public String getGrpName() {
		return getString("grp_name");
	}

	public String getGrpDN() {
		return getString("grp_dn");
	}

	public GroupAttrCollection getGroupAttrs() {
		return groupAttrs;
	}

	public PrivilegeCollection getPrivileges() {
		return privileges;
	}

	public GroupAppAttrCollection getGroupAppAttrs() {
		return groupAppAttrs;
	}
}
