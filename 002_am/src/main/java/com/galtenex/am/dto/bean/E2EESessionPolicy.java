/*
 * Reads and writes the AllowReuseForRetry flag as a string entry in a plain attribute map; the
 * class itself holds no state.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.HashMap;
import java.util.Map;

public class E2EESessionPolicy implements ITransferObject {
    private static final long serialVersionUID = 1L;

    public static final String ATTR_AllowReuseForRetry = "E2SP_AllowReuseForRetry";

    /**
     * Only the exact string "false" turns the flag off. A null map, a missing key or "FALSE" all
     * give true.
     */
    public static final boolean isAllowReuseForRetry(Map<String, String> attrs) {
        if (attrs != null && "false".equals(attrs.get(ATTR_AllowReuseForRetry))) {
            return false;
        }
        return true;
    }

    /**
     * A null map is replaced by a new HashMap, so callers must keep the returned map.
     */
    public static final Map<String, String> setAllowReuseForRetry(Map<String, String> attrs, boolean b) {
        if (attrs == null) {
            attrs = new HashMap<>();
        }
        attrs.put(ATTR_AllowReuseForRetry, b ? "true" : "false");
        return attrs;
    }
}
