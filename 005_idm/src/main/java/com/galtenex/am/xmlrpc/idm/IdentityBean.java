/*
 * Exposes an identity map as properties, with each getter and setter pair reading and writing one
 * key, and copies the whole map into the idmcore IdentityBean.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdentityBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public String getId() { return $m.getString("id"); } // getId()
    public void setId(String s) { $m.set("id",s); } // setId()

    public String getUUID() { return $m.getString("uuid"); } // getUUID()
    public void setUUID(String s) { $m.set("uuid",s); } // setUUID()

    public String getName() { return $m.getString("name"); } // getName()
    public void setName(String s) { $m.set("name",s); } // setName()

    public String getDesc() { return $m.getString("desc"); } // getDesc()
    public void setDesc(String s) { $m.set("desc",s); } // setDesc()

    /**
     * The segment UUID is kept under the key parentUUID, not segmentUUID, so code reading the raw
     * map must look for parentUUID.
     */
    public String getSegmentUUID() { return $m.getString("parentUUID"); } // getSegmentUUID()
    public void setSegmentUUID(String s) { $m.set("parentUUID",s); } // setSegmentUUID()

    public String getStoreId() { return $m.getString("storeId"); } // getStoreId()
    public void setStoreId(String s) { $m.set("storeId",s); } // setStoreId()

    public String getDn() { return $m.getString("dn"); } // getDn()
    public void setDn(String d) { $m.set("dn",d); }  // setDn()
    
    public String getObjectClass() { return $m.getString("objectClass"); } // getObjectClass()
    public void setObjectClass(String d) { $m.set("objectClass",d); }  // setObjectClass()

    
    /**
     * Every key, including parentUUID, reaches the idmcore bean through $m.toMap() under the name
     * stored here.
     */
    public com.galtenex.am.xmlrpc.idmcore.IdentityBean convertIdentityBean() {
        com.galtenex.am.xmlrpc.idmcore.IdentityBean b = new com.galtenex.am.xmlrpc.idmcore.IdentityBean();
        b.setFrom($m.toMap());
        return b;
    } // convertIdentityBean()
    
} // class IdentityBean
