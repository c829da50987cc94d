package com.galtenex.am.core;

import java.util.Map;

/**
 * A custom collector for one response value of a user. A response configuration names the
 * implementing class as "@&lt;class name&gt;"; the class needs a public no-argument constructor,
 * since a new instance is made for each call.
 */
public interface CustomResponseCollector {

	/**
	 * Returns the value to put under responseKey for the user.
	 */
	public String getResponseString(IUser user, String responseKey, Map<String, String> params);
}
