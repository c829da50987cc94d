/*
 * Holds a required spId attribute and turns it into an instruction bean. The bean name is
 * assignUserSamlApp rather than assignSamlApp, so code that matches on instruction names must use
 * that string.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Object for assign SamlApp instruction.
 */
public class AssignSamlAppSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String spId;

	public AssignSamlAppSubIns()
	{
	}

	public void setSpId(String spId)
	{
		this.spId = spId;
	}

	public String getSpId()
	{
		return spId;
	}

	/**
	 * Export to bean.
	 */
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("assignUserSamlApp");
		b.setStringParam("spId", this.getSpId());
		return b;
	}
}
