// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): the settings
// of the service API, loaded like java.util.Properties. Read here: AUTO_LOGIN (services start
// logged in), DIRECTORY (the name of the in-memory directory that stands for the old server) and
// DIRECTORY_FILE (a data file that fills that directory).
package com.galtenex.accessmatrix.serviceapi;

import java.util.Properties;

public class ServiceProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * "true" or "yes" (any case) is true, "false" or "no" false, anything else or nothing the
	 * default.
	 */
	public boolean getAsBooleanWithDef(String name, boolean def) {
		String v = getProperty(name);
		if (v == null) {
			return def;
		}
		v = v.trim();
		if ("true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v)) {
			return true;
		}
		if ("false".equalsIgnoreCase(v) || "no".equalsIgnoreCase(v)) {
			return false;
		}
		return def;
	}
}
