/*
 * Bean for a login account's per-module data: module id, status, start and end times, bad-login
 * counters, a forced password change flag, password and status timestamps, password expiry and
 * custom attributes. All values live in a client-core LoginAccountTO that convertLoginAccountTO
 * builds once from toMap and caches in $to. Each getter and setter delegates to that object, so
 * they all work on one shared copy. Static helpers convert whole arrays in each direction and map
 * null to null.
 */
package com.galtenex.am.dto.bean;

public final class LoginAccountTO extends com.galtenex.am.dto.bean.DataTransferObject {
	public LoginAccountTO() {
		super();
	}

	public LoginAccountTO(com.galtenex.am.xmlrpc.clientcore.LoginAccountTO target) {
		super();
		setFrom(target);
	}

	public com.galtenex.am.xmlrpc.clientcore.LoginAccountTO convertLoginAccountTO() {
		// A null or foreign $to is replaced by a fresh LoginAccountTO filled from toMap, and later
		// calls reuse it.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.LoginAccountTO)) {
			java.util.Map m = toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.LoginAccountTO();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.LoginAccountTO) super.$to;
	}

	/**
	 * Each slot gets the element's cached object, and a null element throws NullPointerException.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.LoginAccountTO[] convertLoginAccountTOs(LoginAccountTO[] sources) {
		if (sources == null) {
			return null;
		} else {
			com.galtenex.am.xmlrpc.clientcore.LoginAccountTO[] targets = new com.galtenex.am.xmlrpc.clientcore.LoginAccountTO[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = sources[i].convertLoginAccountTO();
			}
			return targets;
		}
	}

	/**
	 * Wraps each client-core account in a new bean at the same index.
	 */
	public static LoginAccountTO[] readLoginAccountTOs(com.galtenex.am.xmlrpc.clientcore.LoginAccountTO[] sources) {
		if (sources == null) {
			return null;
		} else {
			LoginAccountTO[] targets = new LoginAccountTO[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = new LoginAccountTO(sources[i]);
			}
			return targets;
		}
	}

	public java.lang.String getLoginModuleId() {
		return convertLoginAccountTO().getLoginModuleId();
	}

	public void setLoginModuleId(java.lang.String loginModuleId) {
		convertLoginAccountTO().setLoginModuleId(loginModuleId);
	}

	public java.lang.String getStatus() {
		return convertLoginAccountTO().getStatus();
	}

	public void setStatus(java.lang.String status) {
		convertLoginAccountTO().setStatus(status);
	}

	public java.util.Date getStartTime() {
		return convertLoginAccountTO().getStartTime();
	}

	public void setStartTime(java.util.Date startTime) {
		convertLoginAccountTO().setStartTime(startTime);
	}

	public java.util.Date getEndTime() {
		return convertLoginAccountTO().getEndTime();
	}

	public void setEndTime(java.util.Date endTime) {
		convertLoginAccountTO().setEndTime(endTime);
	}

	/**
	 * Counts pass through unchecked, so negative values are not rejected here.
	 */
	public int getBadLoginCount() {
		return convertLoginAccountTO().getBadLoginCount();
	}

	public void setBadLoginCount(int badLoginCount) {
		convertLoginAccountTO().setBadLoginCount(badLoginCount);
	}

	public boolean getForceChangePwd() {
		return convertLoginAccountTO().getForceChangePwd();
	}

	public void setForceChangePwd(boolean forceChangePwd) {
		convertLoginAccountTO().setForceChangePwd(forceChangePwd);
	}

	/**
	 * Boolean-style alias for getForceChangePwd, so both names give the same value.
	 */
	public boolean isForceChangePwd() {
		return getForceChangePwd();
	}

	public java.util.Date getLastPasswordChanged() {
		return convertLoginAccountTO().getLastPasswordChanged();
	}

	public void setLastPasswordChanged(java.util.Date lastPasswordChanged) {
		convertLoginAccountTO().setLastPasswordChanged(lastPasswordChanged);
	}

	public java.util.Date getLastStatusChanged() {
		return convertLoginAccountTO().getLastStatusChanged();
	}

	public void setLastStatusChanged(java.util.Date lastStatusChanged) {
		convertLoginAccountTO().setLastStatusChanged(lastStatusChanged);
	}

	/**
	 * The raw Map type leaves keys and values unchecked, and whatever the cached object holds is
	 * returned as it is.
	 */
	public java.util.Map getCustomAttrs() {
		return convertLoginAccountTO().getCustomAttrs();
	}

	public void setCustomAttrs(java.util.Map customAttrs) {
		convertLoginAccountTO().setCustomAttrs(customAttrs);
	}

	/**
	 * Read from the cached object like the other getters.
	 */
	public int getBadLoginCountForChangePwd() {
		return convertLoginAccountTO().getBadLoginCountForChangePwd();
	}

	public java.util.Date getPwdExpiryTime() {
		return convertLoginAccountTO().getPwdExpiryTime();
	}

	/**
	 * The Date reference is handed on unchanged.
	 */
	public void setPwdExpiryTime(java.util.Date pwdExpiryTime) {
		convertLoginAccountTO().setPwdExpiryTime(pwdExpiryTime);
	}
}
