/*
 * Converts a sub-instruction with a required realmId attribute into an unassignRealm
 * InstructionBean whose unassign flag is always true.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class UnassignRealmSubIns extends SubInstruction {

	@XmlAttribute(required=true)
	private String realmId;

	@Override
	public InstructionBean toBean() {
		InstructionBean b = new InstructionBean();
		b.setName("unassignRealm");
		b.setStringParam("realmId", realmId);
		b.setBooleanParam("unassign", true);
		return b;
	}
	
}
