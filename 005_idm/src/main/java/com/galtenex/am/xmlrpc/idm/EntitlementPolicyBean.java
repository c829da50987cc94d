/*
 * Exposes an entitlement policy map as properties and turns its rules entry into rule beans. Each
 * getter reads one key of the map, and keys ending in _RO_ have only getters here.
 * convertEntitlementPolicyBean hands the whole map to the idmcore class of the same name.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class EntitlementPolicyBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public String getId() { return $m.getString("id"); }
    public void setId(String s) { $m.set("id",s); }

    public String getUUID() { return $m.getString("uuid_RO_"); }

    public String getName() { return $m.getString("name"); }
    public void setName(String s) { $m.set("name",s); }

    public String getDesc() { return $m.getString("desc"); }
    public void setDesc(String s) { $m.set("desc",s); }

    public String getSegmentUUID() { return $m.getString("segmentUUID"); }
    public void setSegmentUUID(String s) { $m.set("segmentUUID",s); }
    
    public long getVersion() { return $m.getlong("version_RO_"); }

    /**
     * Wraps each element of rules, cast to Map, in a new EntitlementRuleBean. It returns null when
     * rules is absent and an empty array when rules has no elements; three elements give three
     * beans in the same order.
     */
    public EntitlementRuleBean[] getRules() {
        Object[] mm = $m.getObjects("rules");
        if (mm == null) return null;
        EntitlementRuleBean bb[] = new EntitlementRuleBean[mm.length];
        for (int i = 0; i < bb.length; i++) {
            bb[i] = new EntitlementRuleBean();
            bb[i].setFrom((Map) mm[i]);
        }
        return bb;
    } // getRules()
    
    public void setRules(EntitlementRuleBean[] bb) {
        $m.set("rules",(Object[]) bb);
    } // setRules()
    
    public com.galtenex.am.xmlrpc.idmcore.EntitlementPolicyBean convertEntitlementPolicyBean() {
        com.galtenex.am.xmlrpc.idmcore.EntitlementPolicyBean b = new com.galtenex.am.xmlrpc.idmcore.EntitlementPolicyBean();
        b.setFrom($m.toMap());
        return b;
    } // convertEntitlementPolicyBean()
    
} // class EntitlementPolicyBean
