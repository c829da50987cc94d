/*
 * Entitlement policy with editable id, name, description, segment UUID and rules; the UUID and
 * version are read from keys ending in "_RO_", which have no setters in this class.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class EntitlementPolicyBean extends AbstractMapTO {

	// id
	public String getId() {
		return $m.getString("id");
	}
	public void setId(String id) {
	    $m.set("id",id);
	}
	
	// uuid
	public String getUUID() {
		return $m.getString("uuid_RO_");
	}
	
	// name
	public String getName() {
		return $m.getString("name");
	}
	public void setName(String name) {
	    $m.set("name",name);
	}
	
	// desc
	public String getDesc() {
		return $m.getString("desc");
	}
	public void setDesc(String desc) {
	    $m.set("desc",desc);
	}
	
	// segment uuid
	public String getSegmentUUID() {
		return $m.getString("segmentUUID");
	}
	public void setSegmentUUID(String uuid) {
	    $m.set("segmentUUID", uuid);
	}
		
	// version
	public long getVersion() {
		return $m.getlong("version_RO_");
	}
	
	// rules
	public EntitlementRuleBean[] getRules() {
		// Returns null when no "rules" entry exists; otherwise each element, which must be a Map,
		// becomes a new EntitlementRuleBean in the same order.
		Object[] os = $m.getObjects("rules");
		if (os == null) {
			return null;
		}
		
		EntitlementRuleBean[] rules = new EntitlementRuleBean[os.length];
		for (int i=0; i<rules.length; i++) {
			rules[i] = new EntitlementRuleBean();
			rules[i].setFrom((Map)os[i]);
		}
		return rules;
	}
	public void setRules(EntitlementRuleBean[] rules) {
	    $m.set("rules",rules);
	}
	
}
