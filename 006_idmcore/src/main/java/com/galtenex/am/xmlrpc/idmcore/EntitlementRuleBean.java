/*
 * One entitlement rule: editable id, description, segment, business role and organizational unit
 * UUIDs, plus its consequents.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class EntitlementRuleBean extends AbstractMapTO {


	// id
	public String getId() {
		return $m.getString("id");
	}
	public void setId(String id) {
	    $m.set("id",id);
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
	public void setsegmentUUID(String uuid) {
	    $m.set("segmentUUID", uuid);
	}
	
	// business role uuid
	public String getBusinessRoleUUID() {
		return $m.getString("businessRoleUUID");
	}
	public void setBusinessRoleUUID(String uuid) {
	    $m.set("businessRoleUUID", uuid);
	}
	
	// organizational unit uuid
	public String getOuUUID() {
		return $m.getString("ouUUID");
	}
	public void setOuUUID(String uuid) {
	    $m.set("ouUUID", uuid);
	}
	
	// consequents
	public EntitlementRuleConsequentBean[] getConsequents() {
		// Returns null when no "consequents" entry exists; otherwise each element must be a Map
		// and becomes a new EntitlementRuleConsequentBean, in order, so an empty array yields an
		// empty result rather than null.
		Object[] os = $m.getObjects("consequents");
		if (os == null) {
			return null;
		}
		
		EntitlementRuleConsequentBean[] consequents = new EntitlementRuleConsequentBean[os.length];
		for (int i=0; i<os.length; i++) {
			consequents[i] = new EntitlementRuleConsequentBean();
			consequents[i].setFrom((Map)os[i]);
		}
		return consequents;
	}
	public void setConsequents(EntitlementRuleConsequentBean[] consequents) {
	    $m.set("consequents",consequents);
	}
	
}
