/*
 * Permission record held in the DataTransferObject base, where each property is read and written
 * under a fixed string key. Setters store the value under its key and getters read it back with
 * the base class's typed getters. Array getters rebuild a String[] by casting each stored element,
 * so a null property gives null and an empty one gives an empty array.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class PermissionTO extends DataTransferObject {

    /**
     * Returns a new String[] built from the stored elements, and the key must match the one
     * setRoleUUIDs writes.
     */
    public String[] getRoleUUIDs() {
        // The stored value comes back as Object[], so each element is cast one at a time below.
        Object[] obj = getObjects("roleUUIDs");
        // A missing property yields null rather than an empty array.
        if (obj == null) return null; else {
            String[] arr = new String[obj.length];
            for (int i = 0; i < obj.length; i++) {
                // A stored element that is not a String makes this cast throw ClassCastException.
                arr[i] = (String) obj[i];
            }
            return arr;
        }
    }

    /**
     * Stores the array under "roleUUIDs", the same key getRoleUUIDs reads.
     */
    public void setRoleUUIDs(String[] roleUUIDs) {
        set("roleUUIDs", roleUUIDs);
    }

    public String[] getResources() {
        Object[] obj = getObjects("resources");
        if (obj == null) return null; else {
            String[] arr = new String[obj.length];
            for (int i = 0; i < obj.length; i++) {
                arr[i] = (String) obj[i];
            }
            return arr;
        }
    }

    public void setResources(String[] resources) {
        set("resources", resources);
    }

    public String[] getMethods() {
        Object[] obj = getObjects("methods");
        if (obj == null) return null; else {
            String[] arr = new String[obj.length];
            for (int i = 0; i < obj.length; i++) {
                arr[i] = (String) obj[i];
            }
            return arr;
        }
    }

    public void setMethods(String[] methods) {
        set("methods", methods);
    }

    /**
     * Reads the int stored under "authenticationLevel" through the base class's getint.
     */
    public int getAuthenticationLevel() {
        return getint("authenticationLevel");
    }

    public void setAuthenticationLevel(int authenticationLevel) {
        set("authenticationLevel", authenticationLevel);
    }

    public String[] getRestrictions() {
        Object[] obj = getObjects("restrictions");
        if (obj == null) return null; else {
            String[] arr = new String[obj.length];
            for (int i = 0; i < obj.length; i++) {
                arr[i] = (String) obj[i];
            }
            return arr;
        }
    }

    public void setRestrictions(String[] restrictions) {
        set("restrictions", restrictions);
    }

    public String getParamRestriction() {
        return getString("paramRestriction");
    }

    public void setParamRestriction(String paramRestriction) {
        set("paramRestriction", paramRestriction);
    }

    public String[] getResponses() {
        Object[] obj = getObjects("responses");
        if (obj == null) return null; else {
            String[] arr = new String[obj.length];
            for (int i = 0; i < obj.length; i++) {
                arr[i] = (String) obj[i];
            }
            return arr;
        }
    }

    public void setResponses(String[] responses) {
        set("responses", responses);
    }

    /**
     * The map under "attributes" is returned as getMap gives it.
     */
    public Map getAttributes() {
        return getMap("attributes");
    }

    public void setAttributes(Map attributes) {
        set("attributes", attributes);
    }

    public String getAuditFlag() {
        return getString("auditFlag");
    }

    public void setAuditFlag(String auditFlag) {
        set("auditFlag", auditFlag);
    }

    /**
     * Same copy pattern as getRoleUUIDs, reading the "specificLoginModules" key.
     */
    public String[] getSpecificLoginModules() {
        Object[] obj = getObjects("specificLoginModules");
        if (obj == null) return null; else {
            String[] arr = new String[obj.length];
            for (int i = 0; i < obj.length; i++) {
                arr[i] = (String) obj[i];
            }
            return arr;
        }
    }

    public void setSpecificLoginModules(String[] specificLoginModules) {
        set("specificLoginModules", specificLoginModules);
    }

}
