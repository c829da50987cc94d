/*
 * Bean for one login event, with a success flag, realm id, remote host and time. All of these are
 * stored in a client-core LoginEventTO that convertLoginEventTO creates from toMap on first need
 * and caches in $to. Every accessor delegates to that cached object. Static helpers map arrays
 * both ways and keep null as null.
 */
package com.galtenex.am.dto.bean;

public final class LoginEventTO extends com.galtenex.am.dto.bean.DataTransferObject {
	public LoginEventTO() {
		super();
	}

	public LoginEventTO(com.galtenex.am.xmlrpc.clientcore.LoginEventTO target) {
		super();
		setFrom(target);
	}

	public com.galtenex.am.xmlrpc.clientcore.LoginEventTO convertLoginEventTO() {
		// A null or foreign $to is replaced by a new LoginEventTO filled from toMap, and later
		// calls return that one.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.LoginEventTO)) {
			java.util.Map m = toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.LoginEventTO();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.LoginEventTO) super.$to;
	}

	/**
	 * A null element throws NullPointerException, and each slot gets the element's cached object.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.LoginEventTO[] convertLoginEventTOs(LoginEventTO[] sources) {
		if (sources == null) {
			return null;
		} else {
			com.galtenex.am.xmlrpc.clientcore.LoginEventTO[] targets = new com.galtenex.am.xmlrpc.clientcore.LoginEventTO[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = sources[i].convertLoginEventTO();
			}
			return targets;
		}
	}

	public static LoginEventTO[] readLoginEventTOs(com.galtenex.am.xmlrpc.clientcore.LoginEventTO[] sources) {
		if (sources == null) {
			return null;
		} else {
			LoginEventTO[] targets = new LoginEventTO[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = new LoginEventTO(sources[i]);
			}
			return targets;
		}
	}

	public boolean getSuccessful() {
		return convertLoginEventTO().getSuccessful();
	}

	public void setSuccessful(boolean successful) {
		convertLoginEventTO().setSuccessful(successful);
	}

	/**
	 * Alias of getSuccessful, giving the same value.
	 */
	public boolean isSuccessful() {
		return getSuccessful();
	}

	public java.lang.String getRealmId() {
		return convertLoginEventTO().getRealmId();
	}

	public void setRealmId(java.lang.String realmId) {
		convertLoginEventTO().setRealmId(realmId);
	}

	public java.lang.String getRemoteHost() {
		return convertLoginEventTO().getRemoteHost();
	}

	public void setRemoteHost(java.lang.String remoteHost) {
		convertLoginEventTO().setRemoteHost(remoteHost);
	}

	public java.util.Date getTime() {
		return convertLoginEventTO().getTime();
	}

	/**
	 * The Date reference is handed on unchanged, with no copy made here.
	 */
	public void setTime(java.util.Date time) {
		convertLoginEventTO().setTime(time);
	}
}
