/*
 * Holds an entitlement as a typed view over its backing map: resource, account and business-role
 * UUIDs, a one-character status, read-only audit fields, an optional nested account and a list of
 * privileges. Nested values are rebuilt as fresh beans from sub-maps on every getter call. The
 * privilege helpers work on the list through getPrivileges and setPrivileges. addPrivilege appends
 * a new entry flagged FLAG_CREATE or flags an existing one FLAG_MODIFY, and removePrivilege only
 * flags an entry FLAG_DELETE, leaving it in the list.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IdmEntitlementBean extends AbstractMapTO {
	/**
	 * If no 'beanState' map exists, an empty one is created and stored first, so the bean carries
	 * that key after any call; a new BeanState object is built on each call.
	 */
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

	public String getResourceUUID() {
		return $m.getString("resourceUUID");
	}

	public void setResourceUUID(String _resourceUUID) {
		$m.set("resourceUUID", _resourceUUID);

	}

	public String getAccountUUID() {
		return $m.getString("accountUUID");
	}
	
	public void 		setAccountUUID(String _accountID)
	{
		$m.set("accountUUID", _accountID);
		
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

	public String getBusinessRoleUUID() {
		return $m.getString("businessRoleUUID");
	}

	public void setBusinessRoleUUID(String _resourceUUID) {
		$m.set("businessRoleUUID", _resourceUUID);

	}	

	public char getStatus() {
		String s = $m.getString("status");
		// Unlike the other beans here, a missing or empty status reads as a space, not the NUL
		// character: stored "" gives ' ', and stored "AB" gives 'A'.
		return (s == null || s.length() <= 0) ? ' ' : s.charAt(0);
	}
	
	public void 		setStatus(char value) {
		$m.set("status", new String(new char []{value}));
	}

	public long getVersion() {
		return $m.getlong("version_RO_");
	}

	/**
	 * Returns null when there is no 'acctTO' sub-map; otherwise it returns a new IdmAccountBean
	 * filled from that sub-map.
	 */
	public IdmAccountBean getAccount() {
		Map m = $m.getMap("acctTO");
		if (m == null)
			return null;
		IdmAccountBean a = new IdmAccountBean();
		a.setFrom(m);
		return a;
	}
	
	/**
	 * Puts an empty map under 'acctTO', the same key getAccount reads.
	 */
	public void asTemplateRetrieveAccount() {
		$m.set("acctTO", new HashMap());
	}
	
	/**
	 * Each element of 'privileges' must be a Map. A missing list gives null, and an empty one
	 * gives a zero-length array.
	 */
	public IdmPrivilegeBean [] getPrivileges() {
		Object[] mm = $m.getObjects("privileges");
		if (mm == null)
			return null;
		IdmPrivilegeBean [] bb = new IdmPrivilegeBean[mm.length];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = new IdmPrivilegeBean();
			bb[i].setFrom((Map) mm[i]);
		}
		return bb;
	}
	private void 		setPrivileges(IdmPrivilegeBean [] privs)
	{
		$m.set("privileges", privs);
	}
	/**
	 * Stores a one-element list holding an empty map under 'privileges', the key getPrivileges
	 * reads.
	 */
	public void			asTemplateRetrievePrivileges()
	{
		$m.set("privileges", new Object[] {  new HashMap() });
	}
	/**
	 * A linear search by role UUID where the first match wins; every stored privilege needs a
	 * non-null role UUID, because equals is called on it.
	 */
	public IdmPrivilegeBean getPrivilege(String roleUUID)
	{
		final IdmPrivilegeBean [] privs = getPrivileges();
		for (int i = 0; privs != null && i < privs.length; ++i)
			if (privs[i].getRoleUUID().equals(roleUUID))
				return privs[i];
		return null;
	}
	public IdmPrivilegeBean removePrivilege(String roleUUID)
	{
		final IdmPrivilegeBean priv = getPrivilege(roleUUID);
		if (priv != null)
			priv.getBeanState().setFlag(BeanState.FLAG_DELETE); // marked as removed
		return priv;
	}
	/**
	 * Matches by role UUID the same way getPrivilege does. When an entry is found, only its flag
	 * changes, so the status and requestUUID arguments take effect only for a new entry.
	 */
	public IdmPrivilegeBean addPrivilege(String roleUUID, char status, String requestUUID)
	{
		IdmPrivilegeBean [] privs = getPrivileges();
		IdmPrivilegeBean priv = null;
		for (int i = 0; privs != null && i < privs.length; ++i)
			if (privs[i].getRoleUUID().equals(roleUUID))
			{
				priv = privs[i];
				break;
			}
		
		for (int i = 0; privs != null && i < privs.length; ++i) {
			System.err.println("  " + i + ". " + privs[i].getRoleUUID());
		}
		
		if (priv == null)
		{
			priv = new IdmPrivilegeBean();
			priv.setRoleUUID(roleUUID);
			priv.setRequestUUID(requestUUID);
			priv.setStatus(status);
			priv.getBeanState().setFlag(BeanState.FLAG_CREATE); // marked as added
			// Copies the old list into one that is one slot longer and appends the new bean last,
			// keeping the existing order; for example, 2 entries become 3, with the new one at
			// index 2.
			IdmPrivilegeBean [] privs2;
			if (privs == null) {
				privs2 = new IdmPrivilegeBean [] { priv };
			} else {
				privs2 = new IdmPrivilegeBean [ privs.length + 1 ];
				System.arraycopy(privs, 0, privs2, 0, privs.length);
				privs2[privs.length] = priv;
				privs = privs2;
			}
			
			setPrivileges(privs2);
		}
		else
		{
			priv.getBeanState().setFlag(BeanState.FLAG_MODIFY); // marked as updated
		}
		privs = getPrivileges();
		
		for (int i = 0; i < privs.length; ++i) {
			System.err.println("  " + i + ". " + privs[i].getRoleUUID());
		}
		
		return priv;
	}
}
