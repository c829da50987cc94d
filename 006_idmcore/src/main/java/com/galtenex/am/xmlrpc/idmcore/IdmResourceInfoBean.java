/*
 * Presents resource information as a typed view over a backing map. Sub-maps are turned into
 * IdentityBean, IdmUserBean or ITRoleBean objects on request, and the getters return null where a
 * sub-map is missing. Each asTemplateRetrieve method puts an empty map, or for ITRoles a
 * one-element list holding one, under the key its matching getter reads.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.HashMap;
import java.util.Map;

public class IdmResourceInfoBean extends AbstractMapTO {
	public IdentityBean getResource() {
		return getIdentity("resource");
	}

	private IdentityBean getIdentity(String key) {
		return getIdentity($m, key);
	}

	/**
	 * Static so that the inner ITRoleBean can reuse it on its own map; each call builds a new
	 * IdentityBean.
	 */
	private static IdentityBean getIdentity(AbstractMapTO.Mapp mapp, String key) {
		Map map = mapp.getMap(key);
		if (map == null)
			return null;
		IdentityBean i = new IdentityBean();
		i.setFrom(map);
		return i;
	}

	/**
	 * Status has a getter only; this bean offers no setter for it.
	 */
	public String getStatus() {
		return $m.getString("status");
	}

	public void asTemplateRetrieveResourceGroup() {
		$m.set("resourceGroup", new HashMap());
	}

	public void asTemplateRetrieveAccountStore() {
		$m.set("accountStore", new HashMap());
	}

	public void asTemplateRetrieveAccountType() {
		$m.set("accountType", new HashMap());
	}

	public void asTemplateRetrievePrivilegeStore() {
		$m.set("privilegeStore", new HashMap());
	}

	public void asTemplateRetrieveITRoles() {
		$m.set("ITRoles", new Object[] { new HashMap() });
	}

	public void asTemplateRetrieveOwner() {
		$m.set("owner", new HashMap());
	}

	public void asTemplateRetrieveOU() {
		$m.set("ou", new HashMap());
	}

	public IdentityBean getResourceGroup() {
		return getIdentity("resourceGroup");
	}

	public IdentityBean getPrivilegeStore() {
		return getIdentity("privilegeStore");
	}

	public IdentityBean getAccountStore() {
		return getIdentity("accountStore");
	}

	public IdentityBean getAccountType() {
		return getIdentity("accountType");
	}

	/**
	 * An inner, non-static class, so each instance is tied to an enclosing IdmResourceInfoBean;
	 * getITRoles creates them on the current one.
	 */
	public class ITRoleBean extends AbstractMapTO {
		public IdentityBean getRole() {
			return IdmResourceInfoBean.getIdentity($m, "role");
		}

		public String[] getRoleScopeUUIDs() {
			return $m.getStrings("roleScopeUUIDs");
		}
	}

	/**
	 * Every 'ITRoles' entry must be a Map, and a missing list gives null.
	 */
	public ITRoleBean[] getITRoles() {
		Object[] oo = $m.getObjects("ITRoles");
		if (oo == null)
			return null;
		ITRoleBean[] ii = new ITRoleBean[oo.length];
		for (int i = 0; i < ii.length; ++i) {
			ii[i] = new ITRoleBean();
			ii[i].setFrom((Map) oo[i]);
		}
		return ii;
	}

	public IdmUserBean getOwner() {
		Map m = $m.getMap("owner");
		if (m == null)
			return null;
		IdmUserBean b = new IdmUserBean();
		b.setFrom(m);
		return b;
	}

	public IdentityBean getOU() {
		return getIdentity("ou");
	}
}
