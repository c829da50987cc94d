/*
 * Wraps a client-core right entry that links a source UUID, a right and a privilege. The source
 * UUID is read and written on this object's own entries through getString and set. Right and
 * privilege instead go through convertRightBean, which builds the client-core object from toMap
 * once and caches it in $to. The nested RightTO and Privilege beans are converted at that
 * boundary.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class RightBean extends DataTransferObject {
    
    public RightBean() {
    }
    
    public RightBean(com.galtenex.am.xmlrpc.clientcore.RightBean to) {
        setFrom(to);
    }
    
    /**
     * After the first conversion the cached client-core object is not rebuilt from the map; a
     * sourceUUID set later still reaches it, as set writes to $to.
     */
    public final com.galtenex.am.xmlrpc.clientcore.RightBean convertRightBean() {
        if (! ($to instanceof com.galtenex.am.xmlrpc.clientcore.RightBean)) {
            Map map = this.toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.RightBean();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.RightBean)$to;
    }
    
    /**
     * A null array gives null and a null element throws NullPointerException; otherwise each
     * element is converted in order.
     */
    public static com.galtenex.am.xmlrpc.clientcore.RightBean[] convertRightBeans(RightBean[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.RightBean[] result = new com.galtenex.am.xmlrpc.clientcore.RightBean[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertRightBean();
        }
        return result;
    }
    
    /**
     * A null array gives null; otherwise each element gets its own new wrapper, in the same order.
     */
    public static RightBean[] readRightBeans(com.galtenex.am.xmlrpc.clientcore.RightBean[] values) {
        if (values == null) {
            return null;
        }
        RightBean[] result = new RightBean[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new RightBean(values[i]);
        }
        return result;
    }
    
    /**
     * Read from this object's own entries, unlike getRight and getPrivilege, which read the
     * client-core object.
     */
    public String getSourceUUID() {
        return this.getString("sourceUUID");
    }
    
    public void setSourceUUID(String value) {
        this.set("sourceUUID", value);
    }
    
    /**
     * Each call wraps the client-core right in a new RightTO; null stays null.
     */
    public RightTO getRight() {
        com.galtenex.am.xmlrpc.clientcore.RightTO right = convertRightBean().getRight();
        return right == null ? null : new RightTO(right);
    }
    
    public void setRight(RightTO value) {
        // Unwraps through RightTO.convertRightTO, which builds and caches that bean's own
        // client-core object.
        convertRightBean().setRight(value == null ? null : value.convertRightTO());
    }
    
    public Privilege getPrivilege() {
        com.galtenex.am.xmlrpc.clientcore.Privilege privilege = convertRightBean().getPrivilege();
        return privilege == null ? null : new Privilege(privilege);
    }
    
    public void setPrivilege(Privilege value) {
        // Same null handling as setRight, with the Privilege unwrapped through convertPrivilege.
        convertRightBean().setPrivilege(value == null ? null : value.convertPrivilege());
    }
}
