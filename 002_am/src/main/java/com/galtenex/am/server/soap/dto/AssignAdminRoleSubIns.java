/*
 * Maps a required roleId XML attribute to an instruction bean named assignAdminRole, with roleId
 * as its only string parameter.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;

public class AssignAdminRoleSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String roleId;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("assignAdminRole");
		b.setStringParam("roleId", roleId);
		return b;
	}
}
