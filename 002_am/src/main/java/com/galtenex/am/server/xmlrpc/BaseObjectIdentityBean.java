/*
 * Wraps a string map describing an object's identity, built only through fromMap and read through
 * getters for the uuid, id, storeId and segmentId keys.
 */
package com.galtenex.am.server.xmlrpc;

import java.util.HashMap;
import java.util.Map;

public class BaseObjectIdentityBean {
    private HashMap<String, String> map = new HashMap<String, String>();
    
    /**
     * Returns the internal map itself, so changes made through it show up in the getters.
     */
    public HashMap<String, String> toMap() {
        return map;        
    }
    
    private BaseObjectIdentityBean() {     
        
    }
    
    public static BaseObjectIdentityBean fromMap(Map m) {
        BaseObjectIdentityBean b  = new BaseObjectIdentityBean();
        b.map.putAll(m);
        return b;
    }
    
    public String getUUID() {
        return map.get("uuid");
    }
    
    public String getId() {
        return map.get("id");
    }
    
    
    public String getStoreId() {
        return map.get("storeId");
    }
    
    public String getSegmentId() {
        return map.get("segmentId");
    }
    
}
