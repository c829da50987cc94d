/*
 * Wraps a client-core right info record holding an admin operation id, a role UUID and id, and a
 * source UUID and id. Every getter and setter goes through convertRightInfoBean. The first access
 * builds the client-core object from toMap and caches it in $to, and all later reads and writes
 * act on that one object.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class RightInfoBean extends DataTransferObject {
    
    public RightInfoBean() {
    }
    
    public RightInfoBean(com.galtenex.am.xmlrpc.clientcore.RightInfoBean to) {
        setFrom(to);
    }
    
    /**
     * Conversion runs only while $to lacks the client-core type. With the no-argument constructor,
     * the first getter or setter builds the object from whatever the map holds at that moment.
     */
    public final com.galtenex.am.xmlrpc.clientcore.RightInfoBean convertRightInfoBean() {
        if (! ($to instanceof com.galtenex.am.xmlrpc.clientcore.RightInfoBean)) {
            Map map = this.toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.RightInfoBean();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.RightInfoBean)$to;
    }
    
    /**
     * A null array gives null and a null element throws NullPointerException; otherwise each
     * element is converted in order.
     */
    public static com.galtenex.am.xmlrpc.clientcore.RightInfoBean[] convertRightInfoBeans(RightInfoBean[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.RightInfoBean[] result = new com.galtenex.am.xmlrpc.clientcore.RightInfoBean[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertRightInfoBean();
        }
        return result;
    }
    
    /**
     * A null array gives null; otherwise each element gets its own new wrapper, in the same order.
     */
    public static RightInfoBean[] readRightInfoBeans(com.galtenex.am.xmlrpc.clientcore.RightInfoBean[] values) {
        if (values == null) {
            return null;
        }
        RightInfoBean[] result = new RightInfoBean[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new RightInfoBean(values[i]);
        }
        return result;
    }
    
    /**
     * RightTO keeps adminOperationId in its own entries, but here the value lives on the
     * client-core object.
     */
    public String getAdminOperationId() {
        return convertRightInfoBean().getAdminOperationId();
    }
    
    public void setAdminOperationId(String value) {
        convertRightInfoBean().setAdminOperationId(value);
    }
    
    public String getRoleUUID() {
        return convertRightInfoBean().getRoleUUID();
    }
    
    /**
     * Role UUID and role id are stored independently; setting one does not change the other in
     * this class.
     */
    public void setRoleUUID(String value) {
        convertRightInfoBean().setRoleUUID(value);
    }
    
    public String getRoleId() {
        return convertRightInfoBean().getRoleId();
    }
    
    public void setRoleId(String value) {
        convertRightInfoBean().setRoleId(value);
    }
    
    public String getSourceUUID() {
        return convertRightInfoBean().getSourceUUID();
    }
    
    /**
     * Source UUID and source id are likewise independent setters on the client-core object.
     */
    public void setSourceUUID(String value) {
        convertRightInfoBean().setSourceUUID(value);
    }
    
    public String getSourceId() {
        return convertRightInfoBean().getSourceId();
    }
    
    public void setSourceId(String value) {
        convertRightInfoBean().setSourceId(value);
    }
}
