/*
 * Represents one scope of a privilege as a typed view over a map: a scope UUID, a string value and
 * a one-character status. It also exposes a BeanState built over a 'beanState' sub-map, which is
 * created empty when absent.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.HashMap;
import java.util.Map;

public class IdmPrivScopeBean extends AbstractMapTO {
	public BeanState getBeanState() {
		Map m = $m.getMap("beanState");
		if (m == null) {
			m = new HashMap();
			$m.set("beanState", m);
		}

		BeanState b = new BeanState();
		b.setFrom(m);
		return b;
	}

	public String getScopeUUID() {
		return $m.getString("scopeUUID");
	}

	public void setScopeUUID(String value) {
		$m.set("scopeUUID", value);
	}

	public String getValue() {
		return $m.getString("value");
	}

	public void setValue(String value) {
		$m.set("value", value);
	}

	public char getStatus() {
		String s = $m.getString("status");
		// A missing or empty status reads as the NUL character 0, while "X" reads as 'X'.
		return (s == null || s.length() <= 0) ? 0 : s.charAt(0);
	}

	public void setStatus(char value) {
		$m.set("status", new String(new char [] { value }));
	}

}
