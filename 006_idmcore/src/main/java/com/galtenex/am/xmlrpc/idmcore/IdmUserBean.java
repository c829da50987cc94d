/*
 * Gives typed access to a user record held in the inherited $m map and edits its entitlement and
 * business-role lists. Scalar fields are read and written by key; keys ending in _RO_ have getters
 * only. Each read of the entitlement or business-role list builds fresh wrapper beans. The add,
 * edit, delete and set methods find entries by UUID and mark them with BeanState flags rather than
 * removing them. The asTemplateRetrieve methods instead fill the map with placeholder entries, so
 * the bean can serve as a query template.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IdmUserBean extends AbstractMapTO {

    /**
     * On first call an empty HashMap is stored under "beanState", so the entry exists afterwards;
     * every call wraps that map in a new BeanState.
     */
    public BeanState getBeanState(){
        Map beanState = $m.getMap("beanState");
        if (beanState == null) {
            beanState = new HashMap();
            $m.set("beanState", beanState);
        }
        BeanState t = new BeanState();
        t.setFrom(beanState);
        return t;
    }

    public String getUserUUID(){
        return $m.getString("userUUID_RO_");
    }

    public Date getStartTime(){
        return $m.getDate("startTime");
    }

    public void setStartTime(Date v){
        $m.set("startTime", v);
    }

    public Date getEndTime(){
        return $m.getDate("endTime");
    }

    public void setEndTime(Date v){
        $m.set("endTime", v);
    }

    public Date getProvisionTime(){
        return $m.getDate("provisionTime");
    }

    public void setProvisionTime(Date v){
        $m.set("provisionTime", v);
    }

    public Date getDeprovisionTime(){
        return $m.getDate("deprovisionTime");
    }

    public void setDeprovisionTime(Date v){
        $m.set("deprovisionTime", v);
    }

    public Date getLockTime(){
        return $m.getDate("lockTime");
    }

    public void setLockTime(Date v){
        $m.set("lockTime", v);
    }

    /**
     * The status is stored as a string and only its first character is returned, so "active" reads
     * as 'a'; a missing or empty value yields char 0.
     */
    public char getUserStatus(){
        String s = $m.getString("userStatus");
        return s != null && s.length() > 0 ? s.charAt(0) : 0;
    }

    public void setUserStatus(char v){
        $m.set("userStatus", String.valueOf(v));
    }

    public String getEventOwner(){
        return $m.getString("eventOwner");
    }

    public void setEventOwner(String v){
        $m.set("eventOwner", v);
    }

    public long getVersion(){
        return $m.getlong("version_RO_");
    }

    public String getOuUUID(){
        return $m.getString("ouUUID_RO_");
    }

    public String getAcctStoreUUID(){
        return $m.getString("acctStoreUUID_RO_");
    }

    public String getUserId(){
        return $m.getString("userId_RO_");
    }

    public String getUserName(){
        return $m.getString("userName_RO_");
    }

    public String getUserSegmentUUID(){
        return $m.getString("userSegmentUUID_RO_");
    }

    // methods for query template.
    public void asTemplateRetrieveUserId(){
        // Puts an empty string under a read-only key, the only writes to such keys in this class;
        // the next three methods follow the same pattern.
        $m.set("userId_RO_", "");
    }

    public void asTemplateRetrieveUserName(){
        $m.set("userName_RO_", "");
    }

    public void asTemplateRetrieveUserSegmentUUID(){
        $m.set("userSegmentUUID_RO_", "");
    }

    public void asTemplateRetrieveOuUUID(){
        $m.set("ouUUID_RO_", "");
    }

    public void asTemplateRetrieveEntitlements(){
        // Replaces any existing entitlements with a one-element array holding the map of a sample
        // entitlement, itself prepared by its own template methods.
        IdmEntitlementBean t = new IdmEntitlementBean();
        t.asTemplateRetrieveAccount();
        t.asTemplateRetrievePrivileges();
        $m.set("entitlements", new Object[]{t.toMap()});
    }

    public void asTemplateRetrieveBizRoles(){
        // Business roles and, below, attributes get a one-element array holding an empty map.
        $m.set("bizRoles", new Object[]{new HashMap()});
    }

    public void asTemplateRetrieveAttributes(){
        $m.set("attributes", new Object[]{new HashMap()});
    }

    // methods for entitlements.
    public IdmEntitlementBean[] getEntitlements(){
        // Each stored element must be a Map; a missing key gives an empty array, never null.
        Object[] o = $m.getObjects("entitlements");
        IdmEntitlementBean[] beans = new IdmEntitlementBean[o != null ? o.length : 0];
        for (int i = 0; i < beans.length; i++) {
            beans[i] = new IdmEntitlementBean();
            beans[i].setFrom((Map) o[i]);
        }
        return beans;
    }

    /**
     * Private, so addEntitlement is the only path that replaces the list.
     */
    private void setEntitlements(IdmEntitlementBean[] v){
        $m.set("entitlements", v);
    }

    /**
     * Matches on resource UUID and, unless acctUUID is null, on account UUID; the first match is
     * returned.
     */
    public IdmEntitlementBean getEntitlement(String resourceUUID, String acctUUID){
        IdmEntitlementBean[] e = getEntitlements();
        for (int i = 0; e != null && i < e.length; i++) {
            // Every stored entitlement needs a non-null resource UUID. With acctUUID null, the
            // first entitlement for the resource is returned whatever its account.
            if (e[i].getResourceUUID().equals(resourceUUID)) {
                if (acctUUID == null || acctUUID.equals(e[i].getAccountUUID())) {
                    return e[i];
                }
            }
        }
        return null;
    }

    /**
     * When nothing matches, null is returned and nothing is flagged.
     */
    public IdmEntitlementBean editEntitlement(String resourceUUID, String acctUUID){
        IdmEntitlementBean t = getEntitlement(resourceUUID, acctUUID);
        if (t != null) {
            t.getBeanState().setFlag(BeanState.FLAG_MODIFY);
        }
        return t;
    }

    /**
     * The entry stays in the list; only its flag changes to delete.
     */
    public IdmEntitlementBean deleteEntitlement(String resourceUUID, String acctUUID){
        IdmEntitlementBean t = getEntitlement(resourceUUID, acctUUID);
        if (t != null) {
            t.getBeanState().setFlag(BeanState.FLAG_DELETE);
        }
        return t;
    }

    /**
     * An existing match, found under getEntitlement's rules, is returned unchanged: bizRoleUUID is
     * not applied and no flag is set. Otherwise a new entitlement with status 'a' and the create
     * flag is appended.
     */
    public IdmEntitlementBean addEntitlement(String resourceUUID, String acctUUID, String bizRoleUUID){
        IdmEntitlementBean[] e = getEntitlements();
        IdmEntitlementBean t = getEntitlement(resourceUUID, acctUUID);
        if (t == null) {
            t = new IdmEntitlementBean();
            t.setResourceUUID(resourceUUID);
            t.setAccountUUID(acctUUID);
            t.setStatus('a');
            t.setBusinessRoleUUID(bizRoleUUID);
            t.getBeanState().setFlag(BeanState.FLAG_CREATE);
            if (e == null) {
                e = new IdmEntitlementBean[]{t};
            } else {
                // Grows the array by one, so two entitlements become three with the new one at
                // index 2.
                IdmEntitlementBean[] _e = new IdmEntitlementBean[e.length + 1];
                System.arraycopy(e, 0, _e, 0, e.length);
                _e[e.length] = t;
                e = _e;
            }
            setEntitlements(e);
        }
        return t;
    }

    // methods for biz roles.

    public IdmBizRoleAssgBean[] getBizRoles(){
        Object[] o = $m.getObjects("bizRoles");
        IdmBizRoleAssgBean[] beans = new IdmBizRoleAssgBean[o != null ? o.length : 0];
        for (int i = 0; i < beans.length; i++) {
            beans[i] = new IdmBizRoleAssgBean();
            beans[i].setFrom((Map) o[i]);
        }
        return beans;
    }

    private void setBizRoles(IdmBizRoleAssgBean[] v){
        $m.set("bizRoles", v);
    }

    /**
     * Returns the first assignment whose role UUID equals roleUUID; stored role UUIDs must be
     * non-null.
     */
    public IdmBizRoleAssgBean getBizRole(String roleUUID){
        IdmBizRoleAssgBean[] e = getBizRoles();
        for (int i = 0; e != null && i < e.length; i++) {
            if (e[i].getRoleUUID().equals(roleUUID)) {
                return e[i];
            }
        }
        return null;
    }

    /**
     * Unlike addEntitlement, an existing assignment is not returned untouched but flagged modify.
     */
    public IdmBizRoleAssgBean addBizRole(String roleUUID){
        IdmBizRoleAssgBean t = getBizRole(roleUUID);
        if (t == null) {
            t = new IdmBizRoleAssgBean();
            t.setRoleUUID(roleUUID);
            t.setStatus('a');
            t.getBeanState().setFlag(BeanState.FLAG_CREATE);

            IdmBizRoleAssgBean[] e = getBizRoles();
            IdmBizRoleAssgBean[] _e = new IdmBizRoleAssgBean[e.length + 1];
            System.arraycopy(e, 0, _e, 0, e.length);
            _e[e.length] = t;

            t.getBeanState().setFlag(BeanState.FLAG_CREATE);
            setBizRoles(_e);
        }else{
        	t.getBeanState().setFlag(BeanState.FLAG_MODIFY);
        }
        return t;
    }
    
    /**
     * Makes roleUUID the only kept assignment: with roles [A, B], setBizRole("B") flags A delete
     * and B modify, while setBizRole("C") flags both delete and appends C through addBizRole.
     */
    public IdmBizRoleAssgBean setBizRole(String roleUUID){
        IdmBizRoleAssgBean[] e = getBizRoles();
        IdmBizRoleAssgBean t = null;
        for (int i = 0; e != null && i < e.length; i++) {
            if (e[i].getRoleUUID().equals(roleUUID)) {
                t= e[i];
                t.getBeanState().setFlag(BeanState.FLAG_MODIFY);
            }else{
            	e[i].getBeanState().setFlag(BeanState.FLAG_DELETE);
            }
        }
        if(t==null)
        	t = addBizRole(roleUUID);
        return t;
    }

    // methods for a dynamic list of attributes
    public AttributeBean[] getAttributes(){
        // Unlike the other two lists, a missing key returns null rather than an empty array.
        Object[] o = $m.getObjects("attributes");
        if (o == null) {
            return null;
        }
        AttributeBean[] ret = new AttributeBean[o.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new AttributeBean();
            ret[i].setFrom((Map) o[i]);
        }
        return ret;
    }

    /**
     * Each bean is stored as its map from toMap; a null list stores null, and a null element
     * throws NullPointerException.
     */
    public void setAttributes(AttributeBean[] list){
        Object[] o = null;
        if (list != null) {
            o = new Object[list.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = list[i].toMap();
            }
        }
        $m.set("attributes", o);
    }

}
