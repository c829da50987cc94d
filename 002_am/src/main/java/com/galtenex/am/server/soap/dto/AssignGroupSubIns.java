/*
 * Binds a group assignment request from XML attributes and converts it to an assignGroup
 * instruction bean. The unassign flag and groupId are required attributes. segmentId and storeId
 * are optional and stay null when absent. toBean() copies all four values through the getters, so
 * assigning and unassigning share one bean name and differ only in the flag.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Object for assign Group instruction.
 */
public class AssignGroupSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private boolean unassign;

	@XmlAttribute(required=true)
	private String groupId;

	@XmlAttribute
	private String segmentId;

	@XmlAttribute
	private String storeId;

	public AssignGroupSubIns()
	{
	}

	public void setUnassign(boolean unassign)
	{
		this.unassign = unassign;
	}

	public boolean getUnassign()
	{
		return unassign;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void setSegmentId(String segmentId)
	{
		this.segmentId = segmentId;
	}

	public String getSegmentId()
	{
		return segmentId;
	}

	public void setStoreId(String storeId)
	{
		this.storeId = storeId;
	}

	public String getStoreId()
	{
		return storeId;
	}

	/**
	 * Export to bean.
	 */
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("assignGroup");
		b.setBooleanParam("unassign", this.getUnassign());
		// The optional ids are set even when null, since no check guards them.
		b.setStringParam("storeId", this.getStoreId());
		b.setStringParam("segmentId", this.getSegmentId());
		b.setStringParam("groupId", this.getGroupId());
		return b;
	}
}
