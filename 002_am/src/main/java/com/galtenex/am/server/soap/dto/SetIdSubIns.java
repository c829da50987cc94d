package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Object for setId instruction.
 */
public class SetIdSubIns extends SubInstruction
{
	/**
	 * As with other required attributes, a missing id is not rejected at unmarshal time and stays
	 * null.
	 */
	@XmlAttribute(required=true)
	private String id;


	public String getId()
	{
		return id;
	}


	public void setId(String id)
	{
		this.id = id;
	}



	/**
	 * Export to bean.
	 */
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setId");
		// The id is sent under the key "value", not "id".
		b.setStringParam("value", this.getId());
		return b;
	}
}
