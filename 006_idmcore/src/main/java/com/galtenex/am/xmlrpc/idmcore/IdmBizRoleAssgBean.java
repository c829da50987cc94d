/*
 * Wraps a map of named values as a typed bean for a role assignment. The role UUID and a
 * one-character status can be set; fields under keys ending in _RO_ have getters only.
 * getBeanState returns a BeanState built over a 'beanState' sub-map.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IdmBizRoleAssgBean extends AbstractMapTO {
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

	public String getRoleUUID() {
		return $m.getString("roleUUID");
	}

	public void setRoleUUID(String value) {
		$m.set("roleUUID", value);
	}

	public char getStatus() {
		String s = $m.getString("status");
		// A missing or empty status reads as the NUL character 0, and a longer string yields its
		// first character.
		return (s == null || s.length() <= 0) ? 0 : s.charAt(0);
	}

	public void setStatus(char value) {
		$m.set("status", new String(new char[] { value }));
	}

	public String getCreatorUUID() {
		return $m.getString("creatorUUID_RO_");
	}

	public Date getCreationTime() {
		return $m.getDate("creationTime_RO_");
	}

	public long getVersion() {
		return $m.getlong("version_RO_");
	}
}
