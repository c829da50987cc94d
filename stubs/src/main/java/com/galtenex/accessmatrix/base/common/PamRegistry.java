// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a PAM registry (a store of
// credentials, e.g. "Standard LDAP"). Columns: reg_name, reg_type, sys_ip, sys_port, sys_params
// (for LDAP, the search context) and sys_params2 (name=value settings separated by ';' or line
// breaks, e.g. "chained.authe.pam=40152").
package com.galtenex.accessmatrix.base.common;

public class PamRegistry extends DataObject {

	public String getRegName() {
		return getString("reg_name");
	}

	public String getRegType() {
		return getString("reg_type");
	}

	public String getSysIP() {
		return getString("sys_ip");
	}

	public int getSysPort() {
		return getInt("sys_port");
	}

	public String getSysParams() {
		return getString("sys_params");
	}

	/**
	 * The value of one name=value setting of sys_params2, trimmed; null when it is not there.
	 */
	public String getParsedSysParams2(String name) {
		String params = getString("sys_params2");
		if (params == null) {
			return null;
		}
		for (String entry : params.split("[;\r\n]")) {
			int eq = entry.indexOf('=');
			if (eq > 0 && entry.substring(0, eq).trim().equals(name)) {
				return entry.substring(eq + 1).trim();
			}
		}
		return null;
	}
}
