/*
 * Wraps a single integer "flag" whose constants mark a bean as none (0), create (1), modify (2) or
 * delete (3).
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class BeanState extends AbstractMapTO {
	public static final int FLAG_NONE   = 0;
	public static final int FLAG_CREATE = 1;
	public static final int FLAG_MODIFY = 2;
	public static final int FLAG_DELETE = 3;

	public int getFlag() {
		return $m.getint("flag");
	}
	public void setFlag(int flag) {
		$m.set("flag",flag);
	}
}
