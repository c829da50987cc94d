/*
 * Identifies a token by its required vendor and serialNumber attributes and converts the pair into
 * an unassignToken InstructionBean with both as string parameters.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class UnassignTokenSubIns extends SubInstruction {
	
	@XmlAttribute(required=true)
	private String vendor;
	
	@XmlAttribute(required=true)
	private String serialNumber;

	@Override
	public InstructionBean toBean() {
		InstructionBean b = new InstructionBean();
		b.setName("unassignToken");
		b.setStringParam("vendor", this.vendor);
		b.setStringParam("serialNumber", this.serialNumber);
		return b;
	}
	
}
