// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.pam): a
// pre-authentication session, opened before an end-to-end encrypted login; it has an id and ends at
// a fixed time.
package com.galtenex.accessmatrix.base.pam;

import java.util.UUID;

public class PreAutheSession {

	/** How long a session lasts, in milliseconds. */
	public static final long LIFETIME_MILLIS = 5L * 60 * 1000;

	private final String sid;
	private final long expiryTime;

	public PreAutheSession() {
		this.sid = UUID.randomUUID().toString();
		this.expiryTime = System.currentTimeMillis() + LIFETIME_MILLIS;
	}

	public String getSid() {
		return sid;
	}

	/**
	 * The end of the session in milliseconds since the epoch.
	 */
	public long getExpiryTime() {
		return expiryTime;
	}
}
