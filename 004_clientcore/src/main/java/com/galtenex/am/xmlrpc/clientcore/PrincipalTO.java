/*
 * Adds to BaseObjectTO a userStoreId string and two RightBean lists, own and inherited rights,
 * each stored as an array of maps under its own key. Getters rebuild fresh RightBean arrays from
 * the maps with setFrom and return null when getObjects yields null. Setters flatten the beans
 * with toMap and store null for a null array.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class PrincipalTO extends BaseObjectTO {

    public String getUserStoreId() {
        return getString("userStoreId");
    }
    public void setUserStoreId(String userStoreId) {
        set("userStoreId",userStoreId);
    }
    
    public RightBean[] getOwnRights() {
        Object[] in = getObjects("ownRights");
        if (in ==null) return null;
        RightBean[] to = new RightBean[in.length];
        for (int i=0;i<to.length;i++) {
            to[i] = new RightBean();
            to[i].setFrom((Map) in[i]);
        }
        return to;
    }

    /**
     * Replaces the whole ownRights list; a null element in to fails at toMap with a
     * NullPointerException.
     */
    public void setOwnRights(RightBean[] to) {
        Object[] in = to==null?null:new Object[to.length];
        for (int i=0;in!=null && i<in.length;i++) {
            in[i] = to[i].toMap();
        }
        set("ownRights",in);
    }

    
    public RightBean[] getInheritedRights() {
        Object[] in = getObjects("inheritedRights");
        if (in ==null) return null;
        RightBean[] to = new RightBean[in.length];
        for (int i=0;i<to.length;i++) {
            to[i] = new RightBean();
            to[i].setFrom((Map) in[i]);
        }
        return to;
    }

    public void setInheritedRights(RightBean[] to) {
        Object[] in = to==null?null:new Object[to.length];
        for (int i=0;in!=null && i<in.length;i++) {
            in[i] = to[i].toMap();
        }
        set("inheritedRights",in);
    }

    
}
