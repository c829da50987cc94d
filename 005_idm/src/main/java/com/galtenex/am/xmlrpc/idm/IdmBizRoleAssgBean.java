/*
 * Exposes a business role assignment map with its role, status and a nested BeanState map, and
 * copies the map into the idmcore IdmBizRoleAssgBean.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IdmBizRoleAssgBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties
    

    public BeanState getBeanState() {
        // When beanState is absent, this creates an empty map and stores it under beanState first,
        // so the returned BeanState is always built on the map held there.
        Map m = $m.getMap("beanState"); if (m == null) {m = new HashMap(); $m.set("beanState",m);}
        BeanState b = new BeanState();
        b.setFrom(m);
        return b;
    } // getBeanState()

    public String getRoleUUID() { return $m.getString("roleUUID"); } // getRoleUUID()
    public void setRoleUUID(String Value) { $m.set("roleUUID",Value);  } // setRoleUUID()

    /**
     * Returns the first character of status, or '\0' when status is absent or empty, whereas
     * IdmAccountBean returns a space in that case.
     */
    public char getStatus() {
      String s = $m.getString("status"); return (s != null && s.length() > 0) ? s.charAt(0) : '\0';
    } // getStatus()
    /**
     * Stores the char as a one-character string, which getStatus turns back into the same char.
     */
    public void setStatus(char Value) { $m.set("status",new String(new char[]{Value})); } // setStatus()

    public String getCreatorUUID() { return $m.getString("creatorUUID_RO_"); } // getCreatorUUID()
    public Date getCreationTime() { return $m.getDate("creationTime_RO_"); } // getCreationTime()
    public long getVersion() { return $m.getlong("version_RO_"); } // getVersion()

    public com.galtenex.am.xmlrpc.idmcore.IdmBizRoleAssgBean convertIdmBizRoleAssgBean() {
        com.galtenex.am.xmlrpc.idmcore.IdmBizRoleAssgBean b = new com.galtenex.am.xmlrpc.idmcore.IdmBizRoleAssgBean();
        b.setFrom($m.toMap());
        return b;
    } // convertIdmBizRoleAssgBean()
    
    
} // class IdmBizRoleAssgBean
