/*
 * Converts a required attribute name and int value into a setIntAttribute instruction bean. It is
 * renamed setAttr when nested under a modify-account instruction.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class SetIntAttributeSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String name;

	@XmlAttribute(required=true)
	private int value;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setIntAttribute");
		b.setStringParam("name", name);
		b.setIntParam("value", value);
		return b;
	}
}
