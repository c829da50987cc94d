/*
 * Holds a required name attribute and exports it as a setName instruction bean. The name travels
 * under the parameter key value, not name, which differs from the attribute-setting instructions.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Object for setName instruction.
 */
public class SetNameSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String name;


	public String getName()
	{
		return name;
	}


	public void setName(String id)
	{
		this.name = id;
	}



	/**
	 * Export to bean.
	 */
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setName");
		b.setStringParam("value", this.getName());
		return b;
	}
}
