/*
 * Converts a login account change into a modifyLoginAccount instruction bean with nested attribute
 * instructions. Only loginModuleId is required. toBean() adds a parameter for each optional
 * element only when it is not null, so absent values are left out of the bean rather than set to
 * null. getAttributes then appends one child bean for each attribute-setting sub-instruction.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ModifyLoginAccountSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String loginModuleId;

	@XmlElement
	private String status;

	@XmlElement
	private Date startTime;

	@XmlElement
	private Date endTime;

	@XmlElement
	private Date lastStatusChanged;

	@XmlElement
	private Boolean forceChangePwd;

	@XmlElement
	private Integer badLoginCount;

	@XmlElement
	private Date lastPasswordChanged;

	@XmlElement
	private List<SubInstruction> subInstructions;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("modifyLoginAccount");
		b.setStringParam("loginModuleId", loginModuleId);
		if(status != null)
			b.setStringParam("status", status);
		if(startTime != null)
			b.setDateParam("startTime", startTime);
		if(endTime != null)
			b.setDateParam("endTime", endTime);
		if(lastStatusChanged != null)
			b.setDateParam("lastStatusChanged", lastStatusChanged);
		if(forceChangePwd != null)
			b.setBooleanParam("forceChangePwd", forceChangePwd);
		if(badLoginCount != null)
			b.setIntParam("badLoginCount", badLoginCount);
		if(lastPasswordChanged != null)
			b.setDateParam("lastPasswordChanged", lastPasswordChanged);
		getAttributes(b);
		return b;
	}

	private void getAttributes(InstructionBean b)
	{
		if (subInstructions != null && subInstructions.size() > 0)
		{
			for (SubInstruction attribute : subInstructions)
			{
				// Only the five Set*Attribute types pass this check. Other sub-instructions, such
				// as RemoveAttributeSubIns, are skipped without any error.
				if (attribute instanceof SetIntAttributeSubIns
						|| attribute instanceof SetStringAttributeSubIns
						|| attribute instanceof SetStringArrayAttributeSubIns
						|| attribute instanceof SetBooleanAttributeSubIns
						|| attribute instanceof SetTimestampAttributeSubIns)
				{
					InstructionBean ib = attribute.toBean();
					// Each child is renamed setAttr, which replaces its type-specific name; the
					// parameters its own toBean() set stay on it.
					ib.setName("setAttr");
					b.addInstruction(ib);
				}
			}
		}
	}
}
