/*
 * Keeps a fixed registry of two roles. Each role is built with its id and UUID set to the same
 * string and is looked up by that string.
 */
package com.galtenex.am.dto.bean;

import java.util.HashMap;

public class DynamicRole extends BaseObjectTO {
    private static final long serialVersionUID = 1L;

    private static HashMap<String, DynamicRole> _map = new HashMap<>();

    static {
        String[] ids = {
            "DynamicRole.Everyone",
            "DynamicRole.AuthenticatedUser"
        };
        for (String id: ids) {
            DynamicRole role = new DynamicRole();
            role.setId(id);
            role.setUUID(id);
            _map.put(id, role);
        }
    }

    /**
     * These must stay after the static block, because static initializers run in text order;
     * declared earlier, they would read an empty map and stay null.
     */
    public static final DynamicRole Everyone = _map.get("DynamicRole.Everyone");
    public static final DynamicRole AuthenticatedUser = _map.get("DynamicRole.AuthenticatedUser");

    /**
     * Returns null for any id that is not in the registry.
     */
    public static DynamicRole valueOf(String id) {
        return _map.get(id);
    }
}
