/*
 * Transfer object for an application whose resources, methods, local roles and permissions are
 * stored as arrays of maps under fixed keys. Each getter rebuilds fresh typed objects from the
 * stored maps, and each setter flattens typed objects back into maps, so the stored form is always
 * plain maps.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * Transfer Object for Application.
 * 
 */
public class ApplicationTO extends BaseObjectTO {
    /**
     * Return the value 
     * @return BaseObjectTO[]
     */
    public BaseObjectTO[] getResources() {
        // A missing key gives null, while an empty stored array gives an empty result array.
        Object[] oo = getObjects("resources");
        if (oo==null) 
            return null;
        BaseObjectTO[] tt = new BaseObjectTO[oo.length];
        for (int i=0; i<tt.length; i++) {
            tt[i] = new BaseObjectTO();
            // Each stored element must be a Map, otherwise the cast throws ClassCastException;
            // every call returns new objects, so editing them leaves the stored maps unchanged.
            tt[i].setFrom((Map)oo[i]);
        }
        return tt;
    }
    
    /**
     * Set the value
     * @param value
     */    
    public void setResources(BaseObjectTO[] value) {
        // A null argument stores null under the key, because the loop condition then skips every
        // iteration; for an array of two objects, two maps are stored in the same order.
        Object[] oo = value == null ? null : new Object[value.length];
        for (int i=0; oo != null && i<oo.length; i++) 
            oo[i] = value[i].toMap();
        set("resources", oo);
    }
    
    /**
     * Return the value 
     * @return BaseObjectTO[]
     */
    public BaseObjectTO[] getMethods() {
        Object[] oo = getObjects("methods");
        if (oo==null) 
            return null;
        BaseObjectTO[] tt = new BaseObjectTO[oo.length];
        for (int i=0; i<tt.length; i++) {
            tt[i] = new BaseObjectTO();
            tt[i].setFrom((Map)oo[i]);
        }
        return tt;
    }

    /**
     * Set the value
     * @param value
     */    
    public void setMethods(BaseObjectTO[] value) {
        Object[] oo = value == null ? null : new Object[value.length];
        for (int i=0; oo != null && i<oo.length; i++) 
            oo[i] = value[i].toMap();
        set("methods", oo);
    }

    /**
     * Return the value 
     * @return BaseObjectTO[]
     */
    public BaseObjectTO[] getLocalRoles() {
        Object[] oo = getObjects("localRoles");
        if (oo==null) 
            return null;
        BaseObjectTO[] tt = new BaseObjectTO[oo.length];
        for (int i=0; i<tt.length; i++) {
            tt[i] = new BaseObjectTO();
            tt[i].setFrom((Map)oo[i]);
        }
        return tt;
    }

    /**
     * Set the value
     * @param value
     */    
    public void setLocalRoles(BaseObjectTO[] value) {
        Object[] oo = value == null ? null : new Object[value.length];
        for (int i=0; oo != null && i<oo.length; i++) 
            oo[i] = value[i].toMap();
        set("localRoles", oo);
    }

    /**
     * Return the value 
     * @return PermissionTO[]
     */
    public PermissionTO[] getPermissions() {
        // Permissions are rebuilt as PermissionTO, not BaseObjectTO, using the same map-to-object
        // conversion as the other getters.
        Object[] oo = getObjects("permissions");
        if (oo==null) 
            return null;
        PermissionTO[] tt = new PermissionTO[oo.length];
        for (int i=0; i<tt.length; i++) {
            tt[i] = new PermissionTO();
            tt[i].setFrom((Map)oo[i]);
        }
        return tt;
    }

    /**
     * Set the value
     * @param value
     */    
    public void setPermissions(PermissionTO[] value) {
        Object[] oo = value == null ? null : new Object[value.length];
        for (int i=0; oo != null && i<oo.length; i++) 
            oo[i] = value[i].toMap();
        set("permissions", oo);
    }
}
