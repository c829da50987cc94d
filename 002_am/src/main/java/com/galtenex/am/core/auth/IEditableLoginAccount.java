/*
 * Write side of ILoginAccount: setters for status, validity window, forced password change, owning
 * login module, status change time and both bad login counters.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;

public interface IEditableLoginAccount extends ILoginAccount {

	/**
	 * Sets status without a reason code; use the two-argument overload below to record the reason
	 * as well.
	 */
	public void setStatus(EnumConstant.ObjectStatus status);
	
	public void setStartTime(Date startTime);
	
	public void setEndTime(Date endTime);
	
	public void setForceChangePwd(boolean fcp);
	
	public void setLoginModuleId(String loginModuleId);
	
	public void setBadLoginCount(int badLoginCount);
	
	public void setLastStatusChanged(Date lastStatusChanged);
	
	public void setBadLoginCountForChangePwd(int badLoginCountForChangePwd);
	
	// sets the status together with the reason for the status change
	public void setStatus(EnumConstant.ObjectStatus status,int reason);
	
}
