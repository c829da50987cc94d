package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Object for setDescription instruction.
 */
public class SetDescriptionSubIns extends SubInstruction
{
	/**
	 * required=true only shapes the generated schema; JAXB still unmarshals a missing attribute,
	 * leaving description null.
	 */
	@XmlAttribute(required=true)
	private String description;


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String description)
	{
		this.description = description;
	}



	/**
	 * Export to bean.
	 */
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setDescription");
		// The description is sent under the key "value", not "description".
		b.setStringParam("value", this.getDescription());
		return b;
	}
}
