/*
 * Turns a required attribute name into a removeAttribute instruction bean, with that name as its
 * only parameter.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class RemoveAttributeSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String name;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("removeAttribute");
		b.setStringParam("name", name);
		return b;
	}
}
