/*
 * Identifies an object either by a single uuid or by an id within a store and segment, and copies
 * its map into the idmcore IdentifierBean.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdentifierBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public IdentifierBean() {}

    /**
     * Sets only uuid; the id, segmentId and storeId keys stay unset.
     */
    public static IdentifierBean newInstanceByUUID(String uuid) {
        IdentifierBean b = new IdentifierBean();
        b.$m.set("uuid",uuid);
        return b;
    } // newInstanceByUUID()
    /**
     * Sets id, segmentId and storeId and leaves uuid unset; note the argument order is store,
     * segment, id.
     */
    public static IdentifierBean newInstanceById(String storeId, String segmentId, String id) {
        IdentifierBean b = new IdentifierBean();
        b.$m.set("id",id);
        b.$m.set("segmentId",segmentId);
        b.$m.set("storeId",storeId);
        return b;
    } // newInstanceById()

    public com.galtenex.am.xmlrpc.idmcore.IdentifierBean convertIdentifierBean() {
        com.galtenex.am.xmlrpc.idmcore.IdentifierBean b = new com.galtenex.am.xmlrpc.idmcore.IdentifierBean();
        b.setFrom($m.toMap());
        return b;
    } // convertIdentifierBean()
    
} // class IdentifierBean
