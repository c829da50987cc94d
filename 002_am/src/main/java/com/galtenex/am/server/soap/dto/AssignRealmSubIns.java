/*
 * Converts a realm assignment into an assignRealm instruction bean: a required realmId attribute
 * plus optional startTime and endTime elements. toBean() does not check the dates, so both are
 * passed on even when null.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class AssignRealmSubIns extends SubInstruction
{
	@XmlAttribute(name="realmId", required=true)
	private String realmId;

	@XmlElement
	private Date startTime;

	@XmlElement
	private Date endTime;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("assignRealm");
		b.setStringParam("realmId", realmId);
		b.setDateParam("startTime", startTime);
		b.setDateParam("endTime", endTime);
		return b;
	}
}
