/*
 * What a rule grants for one resource: auto-provisioning and approval flags, role UUIDs, and scope
 * values held in two nested map entries. "roleScopes" maps a scope key to string values, and
 * "roleScopesByRole" adds an outer level keyed by role UUID. The setters create and store any
 * missing map level before handing the innermost map to a MultiStringMapBean and calling its
 * setValues.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.HashMap;
import java.util.Map;

public class EntitlementRuleConsequentBean extends AbstractMapTO {


	// resourceUUID
	public String getResourceUUID() {
		return $m.getString("resourceUUID");
	}
	public void setResourceUUID(String resourceUUID) {
	    $m.set("resourceUUID",resourceUUID);
	}
	
	// Auto Provisioning
	public boolean isAutoProv() {
		return $m.getboolean("autoProv");
	}
	public void setAutoProv(boolean autoProv) {
	    $m.set("autoProv",autoProv);
	}
	
	// Approval Needed
	public boolean isApprovalNeeded() {
		return $m.getboolean("approvalNeeded");
	}
	public void setApprovalNeeded(boolean approvalNeeded) {
	    $m.set("approvalNeeded",approvalNeeded);
	}
	
	// Role UUIDs
	public String[] getRoleUUIDs() {
		return $m.getStrings("roleUUIDs");
	}
	public void setRoleUUIDs(String[] roleUUIDs) {
	    $m.set("roleUUIDs",roleUUIDs);
	}
	
	// Role Scopes
	public MultiStringMapBean getRoleScopes() {
    	Map m = $m.getMap("roleScopes");
    	MultiStringMapBean bean = new MultiStringMapBean();
    	bean.setFrom(m);
    	return bean;
	}
    public void setRoleScopes(String key, String[] values) {
    	Map m = $m.getMap("roleScopes");
    	if (m == null) {
        	m = new HashMap();
        	$m.set("roleScopes", m);
    	}
    	MultiStringMapBean bean = new MultiStringMapBean();
    	bean.setFrom(m);
    	bean.setValues(key, values);
    }
    
    // Role Scopes By Role UUID
  	public MultiStringMapBean getRoleScopesByRole(String roleUUID) {
      	Map m = $m.getMap("roleScopesByRole");
      	// Returns null when there is no outer map or it has no entry for roleUUID; otherwise wraps
      	// that role's inner map.
      	if (m != null && m.containsKey(roleUUID)) {
      		m = (Map)m.get(roleUUID);
      		MultiStringMapBean bean = new MultiStringMapBean();
          	bean.setFrom(m);
          	return bean;
      	}
    	return null;
    }
    public void setRoleScopesByRole(String roleUUID, String scopeUUID, String[] values) {
    	Map m = $m.getMap("roleScopesByRole");
    	if (m == null) {
    		m = new HashMap();
    		$m.set("roleScopesByRole",m);
    	}
    	// Inner map for this role; it is created and put into the outer map on first use, so later
    	// calls for the same role reuse it.
    	Map mm = (Map)m.get(roleUUID);
    	if (mm == null) {
    		mm = new HashMap();
    		m.put(roleUUID,mm);
    	}
    	MultiStringMapBean bean = new MultiStringMapBean();
    	bean.setFrom(mm);
    	bean.setValues(scopeUUID, values);
    }
	
}
