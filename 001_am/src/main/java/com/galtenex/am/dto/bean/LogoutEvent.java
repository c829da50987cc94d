/*
 * Bean for a logout event with a time, a reason and a realm id, stored in a client-core
 * LogoutEvent that convertLogoutEvent builds from toMap once and caches in $to for all later
 * accessors. It extends AbstractTransferObject, not DataTransferObject.
 */
package com.galtenex.am.dto.bean;

public final class LogoutEvent extends com.galtenex.am.dto.bean.AbstractTransferObject {
	public LogoutEvent() {
		super();
	}

	public LogoutEvent(com.galtenex.am.xmlrpc.clientcore.LogoutEvent target) {
		super();
		setFrom(target);
	}

	public com.galtenex.am.xmlrpc.clientcore.LogoutEvent convertLogoutEvent() {
		// A null or foreign $to is replaced by a new LogoutEvent filled from toMap. Later getters
		// and setters share that object.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.LogoutEvent)) {
			java.util.Map m = toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.LogoutEvent();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.LogoutEvent) super.$to;
	}

	/**
	 * Null in gives null out. A null element throws NullPointerException, and each slot holds the
	 * element's cached object.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.LogoutEvent[] convertLogoutEvents(LogoutEvent[] sources) {
		if (sources == null) {
			return null;
		} else {
			com.galtenex.am.xmlrpc.clientcore.LogoutEvent[] targets = new com.galtenex.am.xmlrpc.clientcore.LogoutEvent[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = sources[i].convertLogoutEvent();
			}
			return targets;
		}
	}

	/**
	 * Wraps each client-core event in a new bean at the same index.
	 */
	public static LogoutEvent[] readLogoutEvents(com.galtenex.am.xmlrpc.clientcore.LogoutEvent[] sources) {
		if (sources == null) {
			return null;
		} else {
			LogoutEvent[] targets = new LogoutEvent[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = new LogoutEvent(sources[i]);
			}
			return targets;
		}
	}

	public java.util.Date getTime() {
		return convertLogoutEvent().getTime();
	}

	public void setTime(java.util.Date time) {
		convertLogoutEvent().setTime(time);
	}

	/**
	 * The reason is a free string passed through unchecked.
	 */
	public java.lang.String getReason() {
		return convertLogoutEvent().getReason();
	}

	public void setReason(java.lang.String reason) {
		convertLogoutEvent().setReason(reason);
	}

	public java.lang.String getRealmId() {
		return convertLogoutEvent().getRealmId();
	}

	public void setRealmId(java.lang.String realmId) {
		convertLogoutEvent().setRealmId(realmId);
	}
}
