/*
 * Wraps a map whose int entry flag holds one of the FLAG constants, and copies that map into the
 * idmcore BeanState form.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class BeanState extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public static final int FLAG_NONE = 0;
    public static final int FLAG_CREATE = 1;
    public static final int FLAG_MODIFY = 2;
    public static final int FLAG_DELETE = 3;

    
    public int getFlag() { return $m.getint("flag"); }
    public void setFlag(int i) { $m.set("flag",i); }

    /**
     * The idmcore bean is filled from $m.toMap(), so it carries the same flag key and value.
     */
    public com.galtenex.am.xmlrpc.idmcore.BeanState convertBeanState() {
        com.galtenex.am.xmlrpc.idmcore.BeanState b = new com.galtenex.am.xmlrpc.idmcore.BeanState();
        b.setFrom($m.toMap());
        return b;
    } // convertBeanState()
    
    
} // class BeanState
