/*
 * Read-only view of one rule's evaluation result: its index, its id and its consequents, with each
 * consequent map wrapped in a new EntitlementRuleConsequentBean.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class EntitlementPolicyEvaluatedRuleBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public int getRuleIndex() { return $m.getint("ruleIndex"); }
    public String getRuleId() { return $m.getString("ruleId"); }
    /**
     * Returns null when consequents is absent; otherwise it returns one new bean per element, in
     * the same order, each filled from its element cast to Map.
     */
    public EntitlementRuleConsequentBean[] getConsequents() {
        Object[] mm = $m.getObjects("consequents");
        if (mm == null) return null;
        EntitlementRuleConsequentBean bb[] = new EntitlementRuleConsequentBean[mm.length];
        for (int i = 0; i < bb.length; i++) {
            bb[i] = new EntitlementRuleConsequentBean();
            bb[i].setFrom(((Map) mm[i]));
        }
        return bb;
    } // getConsequents()
    
    public com.galtenex.am.xmlrpc.idmcore.EntitlementPolicyEvaluatedRuleBean convertEntitlementPolicyEvaluatedRuleBean() {
        com.galtenex.am.xmlrpc.idmcore.EntitlementPolicyEvaluatedRuleBean b = new com.galtenex.am.xmlrpc.idmcore.EntitlementPolicyEvaluatedRuleBean();
        b.setFrom($m.toMap());
        return b;
    } // convertEntitlementPolicyEvaluatedRuleBean()
    
} // class EntitlementPolicyEvaluatedRuleBean
