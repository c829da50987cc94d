/*
 * Converts a required attribute name and boolean value into a setBooleanAttribute instruction
 * bean. The modify-account instructions rename it setAttr when it is nested under them.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class SetBooleanAttributeSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String name;

	@XmlAttribute(required=true)
	private boolean value;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setBooleanAttribute");
		b.setStringParam("name", name);
		b.setBooleanParam("value", value);
		return b;
	}
}
