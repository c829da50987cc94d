/*
 * Converts a token assignment into an assignToken instruction bean. The token is identified by the
 * required vendor and serialNumber attributes, and both are carried as string parameters.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class AssignTokenSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String vendor;

	@XmlAttribute(required=true)
	private String serialNumber;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("assignToken");
		b.setStringParam("vendor", vendor);
		b.setStringParam("serialNumber", serialNumber);
		return b;
	}
}
