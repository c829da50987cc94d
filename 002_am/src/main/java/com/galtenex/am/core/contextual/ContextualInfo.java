package com.galtenex.am.core.contextual;

/**
 * The context of a login that contextual authentication weighs: the client's IP address, its
 * geolocation (null when it cannot be found) and whether its device reports being rooted
 * ("true" or "false").
 */
public class ContextualInfo {

	private String ipAddress;

	/**
	 * Callers must check for null before reading location fields.
	 */
	private Geolocation geolocation;

	/**
	 * A string, so compare it with "true" rather than treat it as a boolean.
	 */
	private String isRooted;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Geolocation getGeolocation() {
		return geolocation;
	}

	public void setGeolocation(Geolocation geolocation) {
		this.geolocation = geolocation;
	}

	public String getIsRooted() {
		return isRooted;
	}

	public void setIsRooted(String isRooted) {
		this.isRooted = isRooted;
	}

	@Override
	public String toString() {
		return "ContextualInfo [ipAddress=" + ipAddress + ", geolocation=" + geolocation + ", isRooted=" + isRooted + "]";
	}
}
