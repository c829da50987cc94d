/*
 * Converts a realm account change into a modifyRealmAccount instruction bean: a required realmId
 * plus optional status, startTime and endTime. Unlike the login account variant, toBean() sets all
 * three optional values even when they are null. Attribute-setting sub-instructions are appended
 * as child beans renamed setAttr, and any other sub-instruction type is ignored.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ModifyRealmAccountSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String realmId;

	@XmlElement
	private String status;

	@XmlElement
	private Date startTime;

	@XmlElement
	private Date endTime;

	@XmlElement
	private List<SubInstruction> subInstructions;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("modifyRealmAccount");
		b.setStringParam("realmId", realmId);
		b.setStringParam("status", status);
		b.setDateParam("startTime", startTime);
		b.setDateParam("endTime", endTime);
		getAttributes(b);
		return b;
	}

	private void getAttributes(InstructionBean b)
	{
		// A null or empty list adds no children.
		if (subInstructions != null && subInstructions.size() > 0)
		{
			for (SubInstruction attribute : subInstructions)
			{
				if (attribute instanceof SetIntAttributeSubIns
						|| attribute instanceof SetStringAttributeSubIns
						|| attribute instanceof SetStringArrayAttributeSubIns
						|| attribute instanceof SetBooleanAttributeSubIns
						|| attribute instanceof SetTimestampAttributeSubIns)
				{
					InstructionBean ib = attribute.toBean();
					// After renaming, every typed attribute child carries the same setAttr name.
					ib.setName("setAttr");
					b.addInstruction(ib);
				}
			}
		}
	}
}
