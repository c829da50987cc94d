/*
 * Converts a password reset for one login module into a resetPassword instruction bean. The check
 * and update flags are primitive booleans, so an absent element counts as false, and those three
 * parameters are always sent.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ResetPasswordSubIns extends SubInstruction
{
	@XmlAttribute(required=true)
	private String loginModuleId;

	@XmlAttribute(required=true)
	private String password;

	@XmlElement
	private boolean checkPasswordHistory;

	@XmlElement
	private boolean checkPasswordQuality;

	@XmlElement
	private boolean updateLastPasswordChangeTime;

	@XmlElement
	private boolean doNotForcePasswordChange;

	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("resetPassword");
		b.setStringParam("loginModuleId", loginModuleId);
		b.setStringParam("password", password);
		b.setBooleanParam("checkPasswordHistory", checkPasswordHistory);
		b.setBooleanParam("checkPasswordQuality", checkPasswordQuality);
		b.setBooleanParam("updateLastPasswordChangeTime", updateLastPasswordChangeTime);
		// forcePasswordChange is set to false only when doNotForcePasswordChange is true;
		// otherwise the parameter is left out of the bean entirely.
		if(doNotForcePasswordChange)
			b.setBooleanParam("forcePasswordChange", false);
		return b;
	}
}
