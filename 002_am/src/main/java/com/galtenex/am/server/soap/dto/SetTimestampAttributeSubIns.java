/*
 * Converts a required attribute name and Date value into a setTimestampAttribute instruction bean,
 * with the date carried as a date parameter. It is renamed setAttr when nested under a
 * modify-account instruction.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class SetTimestampAttributeSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String name;

	@XmlAttribute(required=true)
	private Date value;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setTimestampAttribute");
		b.setStringParam("name", name);
		b.setDateParam("value", value);
		return b;
	}
}
