/*
 * Wraps a client-core right whose only exposed field is an admin operation id, kept in this
 * object's own entries through getString and set. convertRightTO builds the client-core form from
 * toMap and caches it in $to. RightBean.setRight calls it to unwrap a RightTO.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class RightTO extends DataTransferObject {
    
    public RightTO() {
    }
    
    public RightTO(com.galtenex.am.xmlrpc.clientcore.RightTO to) {
        setFrom(to);
    }
    
    /**
     * Because adminOperationId lives in this object's entries, setting it does not pass through
     * this method; the client-core object is built only when $to lacks that type.
     */
    public final com.galtenex.am.xmlrpc.clientcore.RightTO convertRightTO() {
        if (! ($to instanceof com.galtenex.am.xmlrpc.clientcore.RightTO)) {
            Map map = this.toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.RightTO();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.RightTO)$to;
    }
    
    /**
     * A null array gives null and a null element throws NullPointerException; otherwise each
     * element is converted in order.
     */
    public static com.galtenex.am.xmlrpc.clientcore.RightTO[] convertRightTOs(RightTO[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.RightTO[] result = new com.galtenex.am.xmlrpc.clientcore.RightTO[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertRightTO();
        }
        return result;
    }
    
    /**
     * A null array gives null; otherwise each element gets its own new wrapper.
     */
    public static RightTO[] readRightTOs(com.galtenex.am.xmlrpc.clientcore.RightTO[] values) {
        if (values == null) {
            return null;
        }
        RightTO[] result = new RightTO[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new RightTO(values[i]);
        }
        return result;
    }
    
    public String getAdminOperationId() {
        return this.getString("adminOperationId");
    }
    
    public void setAdminOperationId(String value) {
        this.set("adminOperationId", value);
    }
}
