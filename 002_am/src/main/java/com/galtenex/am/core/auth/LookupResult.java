package com.galtenex.am.core.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of an extended lookup (ILookupHandler.ILookupHandlerEx): the UUID of the user found,
 * null when none, and attributes the lookup gathered, which the login module may pass on as
 * responses.
 */
public class LookupResult {

	/**
	 * Null until the lookup sets it; a null UUID means no user was found.
	 */
	private String userUUID;

	/**
	 * Final and created once, so attributes are added through getAttributes rather than by
	 * replacing the map.
	 */
	private final Map<String, String> attributes = new HashMap<String, String>();

	public String getUserUUID() {
		return userUUID;
	}

	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}

	/**
	 * The attributes by name; the map itself is changed to add them.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}
}
