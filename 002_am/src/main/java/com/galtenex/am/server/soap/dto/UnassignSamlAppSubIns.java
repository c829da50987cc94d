/*
 * Carries the required spId attribute of a sub-instruction and turns it into an InstructionBean
 * named unassignUserSamlApp, with spId as its only parameter.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class UnassignSamlAppSubIns extends SubInstruction {

	@XmlAttribute(required=true)
	private String spId;

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getSpId() {
		return spId;
	}

	@Override
	public InstructionBean toBean() {
		InstructionBean b = new InstructionBean();
		b.setName("unassignUserSamlApp");
		b.setStringParam("spId", this.getSpId());
		return b;
	}
	
}
