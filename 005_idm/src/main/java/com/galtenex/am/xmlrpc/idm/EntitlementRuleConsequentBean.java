/*
 * Exposes one consequent of an entitlement rule: a resource, the autoProv and approvalNeeded
 * flags, role UUIDs and two kinds of scope values. roleScopes is a single map handled through
 * MultiStringMapBean and keyed by scope UUID, while roleScopesByRole nests one such map per role
 * UUID. The setters for roleScopesByRole create any missing outer or inner map before writing
 * values.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;
import com.galtenex.am.xmlrpc.idmcore.MultiStringMapBean;

import java.util.HashMap;
import java.util.Map;

public class EntitlementRuleConsequentBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public String getResourceUUID() { return $m.getString("resourceUUID"); }
    public void setResourceUUID(String s) { $m.set("resourceUUID",s); }

    public boolean isAutoProv() { return $m.getboolean("autoProv"); }
    public void setAutoProv(boolean v) { $m.set("autoProv",v); }

    public boolean isApprovalNeeded() { return $m.getboolean("approvalNeeded"); }
    public void setApprovalNeeded(boolean v) { $m.set("approvalNeeded",v); }

    public String[] getRoleUUIDs() { return $m.getStrings("roleUUIDs"); }
    public void setRoleUUIDs(String[] ss) { $m.set("roleUUIDs",ss); }
    
    /**
     * Always returns a new bean, filled from whatever getMap returns for roleScopes, including
     * when that entry is absent.
     */
    public MultiStringMapBean getRoleScopes() {
        Map m = $m.getMap("roleScopes");
        MultiStringMapBean mb = new MultiStringMapBean();
        mb.setFrom(m);
        return mb;
    } // getRoleScopes()

    /**
     * Since getRoleScopes never returns null, the null branch never runs; the bean's map is stored
     * back after the values are set.
     */
    public void setRoleScopes(String scopeUUID, String[] values) {
        MultiStringMapBean m = getRoleScopes();
        if (m == null) {
            m = new MultiStringMapBean();
            $m.set("roleScopes", m.toMap());
        }
        m.setValues(scopeUUID,values);
        $m.set("roleScopes", m.toMap());
    } // setRoleScopes()
    
    /**
     * Returns null when roleScopesByRole is absent or has no entry for roleUUID; otherwise it
     * returns a new bean filled from that role's inner map.
     */
    public MultiStringMapBean getRoleScopesByRole(String roleUUID) {
        Map mm = $m.getMap("roleScopesByRole");
        if (mm != null && mm.containsKey(roleUUID)) {
            Map mm2 = (Map) mm.get(roleUUID);
            MultiStringMapBean mb = new MultiStringMapBean();
            mb.setFrom(mm2);
            return mb;
        }
        return null;
    } // getRoleScopesByRole()

    /**
     * Creates roleScopesByRole and the inner map for roleUUID when either is missing, storing each
     * in its parent before any values are set, so a later getRoleScopesByRole finds the role's
     * entry. For role r1 and scope s1, roleScopesByRole ends up holding r1, and r1's map is passed
     * to a new bean that sets the values for s1.
     */
    public void setRoleScopesByRole(String roleUUID, String scopeUUID, String[] values) {
        Map mm = $m.getMap("roleScopesByRole");
        if (mm == null) {
            mm = new HashMap();
            $m.set("roleScopesByRole",mm);
        }
        Map mm2 = (Map) mm.get(roleUUID);
        if (mm2 == null) {
            mm2 = new HashMap();
            mm.put(roleUUID, mm2);
        }
        MultiStringMapBean mb = new MultiStringMapBean();
        mb.setFrom(mm2);
        mb.setValues(scopeUUID, values);
    } // setRoleScopesByRole()


    
    /**
     * The idmcore bean receives the full map, including both roleScopes and roleScopesByRole as
     * stored here.
     */
    public com.galtenex.am.xmlrpc.idmcore.EntitlementRuleConsequentBean convertEntitlementRuleConsequentBean() {
        com.galtenex.am.xmlrpc.idmcore.EntitlementRuleConsequentBean b = new com.galtenex.am.xmlrpc.idmcore.EntitlementRuleConsequentBean();
        b.setFrom($m.toMap());
        return b;
    } // convertEntitlementRuleConsequentBean()
    
} // class EntitlementRuleConsequentBean
