/*
 * Read-only result of evaluating one policy rule: its index and id, plus the consequents it
 * produced, rebuilt as beans from the "consequents" entry or null when that entry is absent.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class EntitlementPolicyEvaluatedRuleBean extends AbstractMapTO {
	public int getRuleIndex() {
		return $m.getint("ruleIndex");
	}
	public String getRuleId() {
		return $m.getString("ruleId");
	}
	public EntitlementRuleConsequentBean[] getConsequents() {
		Object[] os = $m.getObjects("consequents");
		if (os == null) {
			return null;
		}
		EntitlementRuleConsequentBean[] rs = new EntitlementRuleConsequentBean[os.length];
		for (int i=0; i<rs.length; i++) {
			rs[i] = new EntitlementRuleConsequentBean();
			rs[i].setFrom((Map)os[i]);
		}
		return rs;
	}
}
