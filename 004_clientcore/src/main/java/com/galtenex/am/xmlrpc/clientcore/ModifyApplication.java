/*
 * Builds a "ModifyApplication" instruction for one application id as a set of named
 * sub-instructions. Name and description setters each record a single value. Resources, methods,
 * roles and permissions come in add and remove pairs: each call first calls removeInstruction on
 * the opposite pending instruction for the same key, and records its own only if that returns a
 * negative value. Attributes are recorded per name. Every method returns this, so calls chain, and
 * the call order decides which side of a pair ends up recorded.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;

public class ModifyApplication extends AbstractInstruction {
    public ModifyApplication(String appId) {
        put("instructionName", "ModifyApplication");
        put("id", appId);
    }

    /**
     * Passes no MapCmp, unlike the list-style methods below.
     */
    public ModifyApplication setName(String name) {
        HashMap map = new HashMap();
        put(map, "value", name);
        setInstruction("setName", map);
        return this;
    }

    public ModifyApplication setDescription(String desc) {
        HashMap map = new HashMap();
        put(map, "value", desc);
        setInstruction("setDescription", map);
        return this;
    }

    /**
     * Calls removeInstruction for a pending "removeResource", using a MapCmp built on "id". Only a
     * negative result records addResource. For example, with removeResource("r") then
     * addResource("r", "d"), a non-negative result leaves no addResource recorded for "r".
     */
    public ModifyApplication addResource(String resource, String description) {
        HashMap map = new HashMap();
        put(map, "id", resource);
        put(map, "desc", description);
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "id");
        int k = removeInstruction("removeResource", cmp);
        if(k < 0) {
            setInstruction("addResource", map, cmp);
        }
        return this;
    }

    /**
     * Mirror of addResource with the two instruction names swapped; only the id goes into the map,
     * with no description.
     */
    public ModifyApplication removeResource(String resource) {
        HashMap map = new HashMap();
        put(map, "id", resource);
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "id");
        int k = removeInstruction("addResource", cmp);
        if(k < 0) {
            setInstruction("removeResource", map, cmp);
        }
        return this;
    }

    /**
     * Follows the same remove-or-record pattern as the resource methods, keyed on "id" and applied
     * to methods.
     */
    public ModifyApplication addMethod(String method, String description) {
        HashMap map = new HashMap();
        put(map, "id", method);
        put(map, "desc", description);
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "id");
        int k = removeInstruction("removeMethod", cmp);
        if(k < 0) {
            setInstruction("addMethod", map, cmp);
        }
        return this;
    }

    public ModifyApplication removeMethod(String method) {
        HashMap map = new HashMap();
        put(map, "id", method);
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "id");
        int k = removeInstruction("addMethod", cmp);
        if(k < 0) {
            setInstruction("removeMethod", map, cmp);
        }
        return this;
    }

    /**
     * Roles follow the same pattern, so whether a role removed and then re-added gets an addRole
     * depends on removeInstruction's result for the pending removeRole.
     */
    public ModifyApplication addRole(String role, String description) {
        HashMap map = new HashMap();
        put(map, "id", role);
        put(map, "desc", description);
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "id");
        int k = removeInstruction("removeRole", cmp);
        if(k < 0) {
            setInstruction("addRole", map, cmp);
        }
        return this;
    }

    public ModifyApplication removeRole(String role) {
        HashMap map = new HashMap();
        put(map, "id", role);
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "id");
        int k = removeInstruction("addRole", cmp);
        if(k < 0) {
            setInstruction("removeRole", map, cmp);
        }
        return this;
    }

    public ModifyApplication addPermission(String resource, String method, String role) {
        return addPermission(resource, method, role, null);
    }

    /**
     * Wraps the single role in a one-element array under "roles". A null or empty
     * timeRestrictionIds array leaves that key out, so both cases are sent the same way. The
     * MapCmp is built on "resource" and "method" together, with no role key.
     */
    public ModifyApplication addPermission(String resource, String method, String role, String[] timeRestrictionIds) {
        HashMap map = new HashMap();
        put(map, "resource", resource);
        put(map, "method", method);
        put(map, "roles", new Object[] { role });
        if(timeRestrictionIds != null && timeRestrictionIds.length > 0) {
            put(map, "timeRestrictionIds", timeRestrictionIds);
        }
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "resource", "method");
        int k = removeInstruction("removePermission", cmp);
        if(k < 0) {
            setInstruction("addPermission", map, cmp);
        }
        return this;
    }

    /**
     * Builds the same map as addPermission but skips the removeInstruction step. It always calls
     * setInstruction with the resource-and-method MapCmp.
     */
    public ModifyApplication modifyPermission(String resource, String method, String role, String[] timeRestrictionIds) {
        HashMap map = new HashMap();
        put(map, "resource", resource);
        put(map, "method", method);
        put(map, "roles", new Object[] { role });
        if(timeRestrictionIds != null && timeRestrictionIds.length > 0) {
            put(map, "timeRestrictionIds", timeRestrictionIds);
        }
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "resource", "method");
        setInstruction("modifyPermission", map, cmp);
        return this;
    }

    /**
     * Passes a null role, so the map below gets no "roles" key.
     */
    public ModifyApplication removePermission(String resource, String method) {
        return removePermission(resource, method, null);
    }

    public ModifyApplication removePermission(String resource, String method, String role) {
        HashMap map = new HashMap();
        put(map, "resource", resource);
        put(map, "method", method);
        // Only a non-null role adds the one-element "roles" array.
        if(role != null) {
            put(map, "roles", new Object[] { role });
        }
        AbstractInstruction.MapCmp cmp = new AbstractInstruction.MapCmp(map, "resource", "method");
        int k = removeInstruction("addPermission", cmp);
        if(k < 0) {
            setInstruction("removePermission", map, cmp);
        }
        return this;
    }

    /**
     * Puts the encrypted flag beside the value in the same map; the MapCmp is built on "name"
     * only.
     */
    public ModifyApplication setStringAttribute(String name, String value, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "name", name);
        put(map, "value", value);
        put(map, "encrypted", encrypted);
        setInstruction("setStringAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    public ModifyApplication removeAttribute(String name) {
        HashMap map = new HashMap();
        put(map, "name", name);
        setInstruction("removeAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }
}
