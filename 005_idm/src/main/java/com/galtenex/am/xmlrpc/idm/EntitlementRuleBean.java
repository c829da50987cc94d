/*
 * Exposes an entitlement rule map whose string entries name a segment, a business role and an ou,
 * along with an array of consequent maps. Getters and setters read and write keys of the same
 * name. The whole map can be copied into the idmcore rule bean.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class EntitlementRuleBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public String getId() { return $m.getString("id"); }
    public void setId(String s) { $m.set("id",s); }

    public String getDesc() { return $m.getString("desc"); }
    public void setDesc(String s) { $m.set("desc",s); }

    public String getSegmentUUID() { return $m.getString("segmentUUID"); }
    /**
     * Writes the same segmentUUID key that getSegmentUUID reads.
     */
    public void setsegmentUUID(String s) { $m.set("segmentUUID",s); }

    public String getBusinessRoleUUID() { return $m.getString("businessRoleUUID"); }
    public void setBusinessRoleUUID(String s) { $m.set("businessRoleUUID",s); }

    public String getOuUUID() { return $m.getString("ouUUID"); }
    public void setOuUUID(String s) { $m.set("ouUUID",s); }

    /**
     * Returns null when consequents is absent. For a two-element array it returns two new
     * consequent beans, each filled from its element cast to Map.
     */
    public EntitlementRuleConsequentBean[] getConsequents() {
        Object[] mm = $m.getObjects("consequents");
        if (mm == null) return null;
        EntitlementRuleConsequentBean bb[] = new EntitlementRuleConsequentBean[mm.length];
        for (int i = 0; i < mm.length; i++) {
            bb[i] = new EntitlementRuleConsequentBean();
            bb[i].setFrom(((Map) mm[i]));
        }
        return bb;
    } // getConsequents()
    
    public void setConsequents(EntitlementRuleConsequentBean[] bb) {
        $m.set("consequents",(Object[]) bb);
    } // setConsequents()
    
    
    public com.galtenex.am.xmlrpc.idmcore.EntitlementRuleBean convertEntitlementRuleBean() {
        com.galtenex.am.xmlrpc.idmcore.EntitlementRuleBean b = new com.galtenex.am.xmlrpc.idmcore.EntitlementRuleBean();
        b.setFrom($m.toMap());
        return b;
    } // convertEntitlementRuleBean()
    
} // class EntitlementRuleBean
