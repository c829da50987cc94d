/*
 * Holds the group, segment and store ids of an unassign-group sub-instruction and converts them
 * into an unassignGroup InstructionBean with an unassign flag set to true.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class UnassignGroupSubIns extends SubInstruction {

	@XmlAttribute(required=true)
	private String groupId;
	
	/**
	 * Optional, unlike groupId; when the attribute is absent, toBean passes null under segmentId,
	 * and storeId behaves the same way.
	 */
	@XmlAttribute
	private String segmentId;
	
	@XmlAttribute
	private String storeId;

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStoreId() {
		return storeId;
	}

	@Override
	public InstructionBean toBean() {
		InstructionBean b = new InstructionBean();
		b.setName("unassignGroup");
		// Constant true for every bean built by this class.
		b.setBooleanParam("unassign", true);
		b.setStringParam("storeId", this.getStoreId());
		b.setStringParam("segmentId", this.getSegmentId());
		b.setStringParam("groupId", this.getGroupId());
		return b;
	}
	
	
}
