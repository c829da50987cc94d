/*
 * Maps an XML sub-instruction carrying a roleId attribute onto an InstructionBean named
 * unassignAdminRole.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class UnassignAdminRoleSubIns extends SubInstruction {
	
	/**
	 * Bound only through this annotation, because the package turns off default JAXB member
	 * binding.
	 */
	@XmlAttribute(required=true)
	private String roleId;

	@Override
	public InstructionBean toBean() {
		InstructionBean b = new InstructionBean();
		b.setName("unassignAdminRole");
		b.setStringParam("roleId", roleId);
		return b;
	}
	
}
