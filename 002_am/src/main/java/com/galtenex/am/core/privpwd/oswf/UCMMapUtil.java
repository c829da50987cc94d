/*
 * Reads workflow step arguments, which arrive as strings, as an int or a Boolean, and returns the
 * given default when the key is absent.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.util.TypeUtil;

import java.util.Map;

public class UCMMapUtil {

	public static int getInt(Map properties, String name, int defaultValue) {
		String s = (String) properties.get(name);
		if (s != null) {
			return TypeUtil.parseInt(s, defaultValue);
		} else {
			return defaultValue;
		}
	}
	
	public static Boolean getBoolean(Map properties, String name, Boolean defaultValue) {
		String s = (String) properties.get(name);
		if (s != null) {
			// Only "true" or "yes", in any letter case, give TRUE; other text such as "1" or "on"
			// gives FALSE.
			return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) ? Boolean.TRUE : Boolean.FALSE; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return defaultValue;
		}
	}
}
