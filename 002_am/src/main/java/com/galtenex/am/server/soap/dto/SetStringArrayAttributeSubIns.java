/*
 * Converts an attribute name and a string array into a setStringArrayAttribute instruction bean.
 * The optional encrypted attribute is turned into a plain boolean, so both null and false send
 * false.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class SetStringArrayAttributeSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String name;

	@XmlAttribute(required=true)
	private String[] value;

	@XmlAttribute
	private Boolean encrypted;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setStringArrayAttribute");
		b.setStringParam("name", name);
		b.setStringArrayParam("value", value);
		b.setBooleanParam("encrypted", Boolean.TRUE.equals(encrypted));
		return b;
	}
}
