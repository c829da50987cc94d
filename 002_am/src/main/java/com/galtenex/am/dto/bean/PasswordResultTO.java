/*
 * Carries the outcome of a password operation: a return code, a user id, a PinMailerTO, an STPV
 * value, an event notification policy id and a newly generated Password. Callers fill and read
 * each value through plain getter and setter pairs, and the class keeps no rules between the
 * fields. Four of the fields carry @Property, and the last two do not.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;

public class PasswordResultTO implements ITransferObject{	
	
	private static final long serialVersionUID = 1L;	
	
	@Property
	private PinMailerTO pinMailerTO;
	
	@Property
	private String STPV;
	
	@Property	
	private String returnCode;
	
	@Property
	private String userId;
	
	private String eventNotificationPolicyId;
	
	private Password newGeneratedPassword;
	
	public void setPinMailerTO(PinMailerTO pinMailerTO) {
		this.pinMailerTO = pinMailerTO;
	}

	public PinMailerTO getPinMailerTO() {
		return pinMailerTO;
	}	
	
	public void setSTPV(String STPV) {
		this.STPV = STPV;
	}

	public String getSTPV() {
		return STPV;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public String getEventNotificationPolicyId() {
		return eventNotificationPolicyId;
	}

	public void setEventNotificationPolicyId(String eventNotificationPolicyId) {
		this.eventNotificationPolicyId = eventNotificationPolicyId;
	}	
	
	public Password getNewGeneratedPassword() {
		return newGeneratedPassword;
	}

	public void setNewGeneratedPassword(Password newGeneratedPassword) {
		this.newGeneratedPassword = newGeneratedPassword;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
	
}
