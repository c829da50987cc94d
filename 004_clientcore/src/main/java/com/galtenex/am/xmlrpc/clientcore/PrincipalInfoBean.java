/*
 * Extends BaseObjectInfoBean with five list properties: own and inherited rights, ESSO
 * entitlements, and own and inherited application privileges. Each list lives in the inherited
 * store as an array of maps under its own key. Every getter builds new typed beans from those maps
 * with setFrom, and every setter turns the beans back into maps with toMap before storing them. A
 * getter returns null when getObjects yields null, and a setter given null stores null.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class PrincipalInfoBean extends BaseObjectInfoBean {

    /**
     * Example: a stored array of three maps gives three new RightInfoBean objects in the same
     * order; the other getters in this class follow the same steps for their own key and type.
     */
    public RightInfoBean[] getOwnRights() {
        Object[] in = getObjects("ownRights");
        if (in ==null) return null;
        RightInfoBean[] to = new RightInfoBean[in.length];
        for (int i=0;i<to.length;i++) {
            to[i] = new RightInfoBean();
            // A non-null element that is not a Map fails here with a ClassCastException.
            to[i].setFrom((Map) in[i]);
        }
        return to;
    }

    /**
     * Replaces the whole ownRights list; a null element in to fails at toMap with a
     * NullPointerException.
     */
    public void setOwnRights(RightInfoBean[] to) {
        Object[] in = to==null?null:new Object[to.length];
        for (int i=0;in!=null && i<in.length;i++) {
            in[i] = to[i].toMap();
        }
        set("ownRights",in);
    }

    /**
     * Inherited rights use the same RightInfoBean type as own rights but are stored under a
     * separate key, so setting one list leaves the other unchanged.
     */
    public RightInfoBean[] getInheritedRights() {
        Object[] in = getObjects("inheritedRights");
        if (in ==null) return null;
        RightInfoBean[] to = new RightInfoBean[in.length];
        for (int i=0;i<to.length;i++) {
            to[i] = new RightInfoBean();
            to[i].setFrom((Map) in[i]);
        }
        return to;
    }

    public void setInheritedRights(RightInfoBean[] to) {
        Object[] in = to==null?null:new Object[to.length];
        for (int i=0;in!=null && i<in.length;i++) {
            in[i] = to[i].toMap();
        }
        set("inheritedRights",in);
    }

    public ESSOEntitlementTO[] getEssoEntitlements() {
        Object[] in = getObjects("essoEntitlements");
        if (in ==null) return null;
        ESSOEntitlementTO[] to = new ESSOEntitlementTO[in.length];
        for (int i=0;i<to.length;i++) {
            to[i] = new ESSOEntitlementTO();
            to[i].setFrom((Map) in[i]);
        }
        return to;
    }

    public void setEssoEntitlements(ESSOEntitlementTO[] to) {
        Object[] in = to==null?null:new Object[to.length];
        for (int i=0;in!=null && i<in.length;i++) {
            in[i] = to[i].toMap();
        }
        set("essoEntitlements",in);
    }

    /**
     * Application privileges follow the same own/inherited split as rights, each under its own
     * key, and both use ApplicationPrivilegeInfoBean.
     */
    public ApplicationPrivilegeInfoBean[] getOwnApplicationPrivileges() {
        Object[] in = getObjects("ownApplicationPrivileges");
        if (in ==null) return null;
        ApplicationPrivilegeInfoBean[] to = new ApplicationPrivilegeInfoBean[in.length];
        for (int i=0;i<to.length;i++) {
            to[i] = new ApplicationPrivilegeInfoBean();
            to[i].setFrom((Map) in[i]);
        }
        return to;
    }

    public void setOwnApplicationPrivileges(ApplicationPrivilegeInfoBean[] to) {
        Object[] in = to==null?null:new Object[to.length];
        for (int i=0;in!=null && i<in.length;i++) {
            in[i] = to[i].toMap();
        }
        set("ownApplicationPrivileges",in);
    }

    public ApplicationPrivilegeInfoBean[] getInheritedApplicationPrivileges() {
        Object[] in = getObjects("inheritedApplicationPrivileges");
        if (in ==null) return null;
        ApplicationPrivilegeInfoBean[] to = new ApplicationPrivilegeInfoBean[in.length];
        for (int i=0;i<to.length;i++) {
            to[i] = new ApplicationPrivilegeInfoBean();
            to[i].setFrom((Map) in[i]);
        }
        return to;
    }

    public void setInheritedApplicationPrivileges(ApplicationPrivilegeInfoBean[] to) {
        Object[] in = to==null?null:new Object[to.length];
        for (int i=0;in!=null && i<in.length;i++) {
            in[i] = to[i].toMap();
        }
        set("inheritedApplicationPrivileges",in);
    }

    
    
    
    
}
