package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Object for setSegment instruction: moves the object into the segment with this id in the given
 * store.
 */
public class SetSegmentSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String storeId;

	/**
	 * Neither required attribute is enforced when unmarshalling, so either id can reach toBean as
	 * null.
	 */
	@XmlAttribute(required=true)
	private String segmentId;


	public String getStoreId()
	{
		return storeId;
	}


	public void setStoreId(String storeId)
	{
		this.storeId = storeId;
	}


	public String getSegmentId()
	{
		return segmentId;
	}


	public void setSegmentId(String segmentId)
	{
		this.segmentId = segmentId;
	}



	/**
	 * Export to bean.
	 */
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setSegment");
		// Both ids go under their own names, unlike setId and setDescription, which send theirs as
		// "value".
		b.setStringParam("storeId", this.getStoreId());
		b.setStringParam("segmentId", this.getSegmentId());
		return b;
	}
}
