package com.galtenex.am.core.auth;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;

/**
 * This is a read-only view of an account's realm binding, validity window, status and login
 * history.
 */
public interface IAuthnAccount {
	
	/**
	 * An authentication account is bound to an authentication realm
	 */
	public String getRealmId();
	
	/**
	 * Returns whether the realm is assigned or not
	 */
	public boolean isRealmAssigned();
	
	/**
	 * Start time of the authentication account
	 */
	public Date getStartTime();
	
	/**
	 * End time of the authentication account
	 */
	public Date getEndTime();
	
	/**
	 * Authentication account status
	 */
	public EnumConstant.ObjectStatus getStatus();

	/**
	 * Success and failure are tracked separately, each with its own time and client address.
	 */
	public Date getLastLoginSuccessTime();
	public Date getLastLoginFailureTime();
	public String getLastLoginSuccessAddr();
	public String getLastLoginFailureAddr();
}
