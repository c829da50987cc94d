/*
 * Bean for the state of one login module: authenticated and policy-checked flags, password change
 * permission and forcing, an expiry date and a numeric reason code. Values are held in a
 * client-core LoginModuleState that convertLoginModuleState builds once from toMap and caches in
 * $to, so every accessor shares that object. Each boolean property has a get form and an is form
 * that give the same value.
 */
package com.galtenex.am.dto.bean;

public final class LoginModuleState extends com.galtenex.am.dto.bean.DataTransferObject {
	/**
	 * Three distinct int codes, 1, 2 and 3. setForceChangePasswordReason takes any int and does
	 * not check it against them, so 0 matches none of them.
	 */
	public static final int ForceChangePassword_NotSpecified = 1;

	public static final int ForceChangePassword_Expired = 2;

	public static final int ForceChangePassword_Reset = 3;

	public LoginModuleState() {
		super();
	}

	public LoginModuleState(com.galtenex.am.xmlrpc.clientcore.LoginModuleState target) {
		super();
		setFrom(target);
	}

	public com.galtenex.am.xmlrpc.clientcore.LoginModuleState convertLoginModuleState() {
		// A null or foreign $to is replaced by a new LoginModuleState filled from toMap, and later
		// calls reuse it.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.LoginModuleState)) {
			java.util.Map m = toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.LoginModuleState();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.LoginModuleState) super.$to;
	}

	/**
	 * Null stays null. A null element throws NullPointerException, and each slot gets that
	 * element's cached object.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.LoginModuleState[] convertLoginModuleStates(LoginModuleState[] sources) {
		if (sources == null) {
			return null;
		} else {
			com.galtenex.am.xmlrpc.clientcore.LoginModuleState[] targets = new com.galtenex.am.xmlrpc.clientcore.LoginModuleState[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = sources[i].convertLoginModuleState();
			}
			return targets;
		}
	}

	/**
	 * Wraps each client-core state in a new bean at the same index.
	 */
	public static LoginModuleState[] readLoginModuleStates(com.galtenex.am.xmlrpc.clientcore.LoginModuleState[] sources) {
		if (sources == null) {
			return null;
		} else {
			LoginModuleState[] targets = new LoginModuleState[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = new LoginModuleState(sources[i]);
			}
			return targets;
		}
	}

	public java.lang.String getLoginModuleId() {
		return convertLoginModuleState().getLoginModuleId();
	}

	public void setLoginModuleId(java.lang.String loginModuleId) {
		convertLoginModuleState().setLoginModuleId(loginModuleId);
	}

	public boolean getAuthenticated() {
		return convertLoginModuleState().getAuthenticated();
	}

	public void setAuthenticated(boolean authenticated) {
		convertLoginModuleState().setAuthenticated(authenticated);
	}

	/**
	 * Alias of getAuthenticated. The other is methods below follow the same pattern.
	 */
	public boolean isAuthenticated() {
		return getAuthenticated();
	}

	public boolean getPolicyChecked() {
		return convertLoginModuleState().getPolicyChecked();
	}

	public void setPolicyChecked(boolean policyChecked) {
		convertLoginModuleState().setPolicyChecked(policyChecked);
	}

	public boolean isPolicyChecked() {
		return getPolicyChecked();
	}

	public boolean getCanChangePassword() {
		return convertLoginModuleState().getCanChangePassword();
	}

	public void setCanChangePassword(boolean canChangePassword) {
		convertLoginModuleState().setCanChangePassword(canChangePassword);
	}

	public boolean isCanChangePassword() {
		return getCanChangePassword();
	}

	public boolean getForceChangePassword() {
		return convertLoginModuleState().getForceChangePassword();
	}

	public void setForceChangePassword(boolean forceChangePassword) {
		convertLoginModuleState().setForceChangePassword(forceChangePassword);
	}

	public boolean isForceChangePassword() {
		return getForceChangePassword();
	}

	public java.util.Date getPasswordExpiryDate() {
		return convertLoginModuleState().getPasswordExpiryDate();
	}

	public void setPasswordExpiryDate(java.util.Date passwordExpiryDate) {
		convertLoginModuleState().setPasswordExpiryDate(passwordExpiryDate);
	}

	/**
	 * Plain int passed through from the cached object, with no mapping to the constants above.
	 */
	public int getForceChangePasswordReason() {
		return convertLoginModuleState().getForceChangePasswordReason();
	}

	public void setForceChangePasswordReason(int forceChangePasswordReason) {
		convertLoginModuleState().setForceChangePasswordReason(forceChangePasswordReason);
	}
}
