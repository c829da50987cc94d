/*
 * Represents a privilege as a typed view over its backing map. Role type and status are each kept
 * as a one-character string, alongside role and request UUIDs, read-only fields under _RO_ keys
 * and a list of scopes. A BeanState is built over a 'beanState' sub-map. IdmEntitlementBean builds
 * these beans from its 'privileges' list and flags them through getBeanState.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IdmPrivilegeBean extends AbstractMapTO {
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

	public String getUUID() {
		return $m.getString("uuid_RO_");
	}

	/**
	 * The char is stored as a one-character string, so setRoleType('B') stores "B". A missing or
	 * empty value reads as 0.
	 */
	public char getRoleType() {
		String s = $m.getString("roleType");
		return (s == null || s.length() <= 0) ? 0 : s.charAt(0);
	}

	public void setRoleType(char value) {
		$m.set("roleType", new String(new char [] { value }));
	}

	public String getRoleUUID() {
		return $m.getString("roleUUID");
	}

	public void setRoleUUID(String value) {
		$m.set("roleUUID", value);
	}

	public String getCreatorUUID() {
		return $m.getString("creatorUUID_RO_");
	}

	public Date getCreationTime() {
		return $m.getDate("creationTime_RO_");
	}

	public String getLastModifierUUID() {
		return $m.getString("lastModifierUUID_RO_");
	}

	public Date getLastModifiedTime() {
		return $m.getDate("lastModifiedTime_RO_");
	}

	public long getVersion() {
		return $m.getlong("version_RO_");
	}

	public String getRequestUUID() {
		return $m.getString("requestUUID");
	}

	public void setRequestUUID(String _requestUUID) {
		$m.set("requestUUID", _requestUUID);
	}

	public char getStatus() {
		String s = $m.getString("status");
		return (s == null || s.length() <= 0) ? 0 : s.charAt(0);
	}

	public void setStatus(char value) {
		$m.set("status", new String(new char[] { value }));
	}

	/**
	 * Each call builds fresh IdmPrivScopeBean objects from the 'scopes' entries, each of which
	 * must be a Map. A missing list gives null.
	 */
	public IdmPrivScopeBean[] getScopes() {
		Object[] mm = $m.getObjects("scopes");
		if (mm == null)
			return null;
		IdmPrivScopeBean[] bb = new IdmPrivScopeBean[mm.length];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = new IdmPrivScopeBean();
			bb[i].setFrom((Map) mm[i]);
		}
		return bb;
	}
	public void setScopes(IdmPrivScopeBean [] scops)
	{
		$m.set("scopes", scops);
	}
}
