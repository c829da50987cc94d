/*
 * Read-only view of a login account: its status and when and why the status last changed, its
 * validity window, two bad login counters, the forced change flag, when the password last changed,
 * and its module id, plus conversion to LoginAccountTO.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LoginAccountTO;

import java.util.Date;

public interface ILoginAccount {

	public EnumConstant.ObjectStatus getStatus();
	
	public Date getStartTime();
	
	public Date getEndTime();
	
	public int getBadLoginCount();
	
	public boolean isForceChangePwd();
	
	public String getLoginModuleId();
	
	public Date getLastPasswordChanged();
	
	public Date getLastStatusChanged();
	
	public LoginAccountTO toLoginAccountTO();
	
	public int getBadLoginCountForChangePwd();
	
	/**
	 * getter for status change reason
	 */
	public int getStatusChangeReason();
	
}
