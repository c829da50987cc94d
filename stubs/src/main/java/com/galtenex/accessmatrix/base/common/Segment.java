// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a segment (organisational
// unit) of the old server. Columns: seg_id, seg_uid, seg_name, seg_dn, seg_desc, parent_seg_id,
// reg_name (its PAM registry) and mark_flag. Attributes and PST mappings lie in the collections.
package com.galtenex.accessmatrix.base.common;

public class Segment extends DataObject {

	private final SegAttrCollection segAttrs = new SegAttrCollection();
	private final PSTMappingCollection pstMappings = new PSTMappingCollection();

	public String getSegId() {
		return getString("seg_id");
	}

	public String getSegUId() {
		return getString("seg_uid");
	}

	public String getSegName() {
		return getString("seg_name");
	}

	public String getSegDN() {
		return getString("seg_dn");
	}

	public String getSegDesc() {
		return getString("seg_desc");
	}

	public String getParentSegId() {
		return getString("parent_seg_id");
	}

	public String getRegName() {
		return getString("reg_name");
	}

	public SegAttrCollection getSegAttrs() {
		return segAttrs;
	}

	public PSTMappingCollection getPSTMappings() {
		return pstMappings;
	}
}
