/*
 * Exposes an account map as properties: login id, account store, sharing, status and several
 * times. Keys ending in _RO_, together with provisionTime, deprovisionTime and AccountTypeUUID,
 * have only getters here, so this class cannot set them. convertIdmAccountBean copies the full map
 * into the idmcore IdmAccountBean.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

public class IdmAccountBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public String getUUID() { return $m.getString("uuid_RO_"); } // getUUID()
    public String getLoginId() { return $m.getString("loginId"); }  // getLoginId()
    public void setLoginId(String LoginID) { $m.set("loginId", LoginID); } // setLoginId()
    
    public String getAccountStoreUUID() { return $m.getString("accountStoreUUID"); } // getAccountStoreUUID()
    public void setAccountStoreUUID(String accountStoreUUID) { $m.set("accountStoreUUID", accountStoreUUID); } // setAccountStoreUUID()
    
    public String getCreatorUUID() { return $m.getString("creatorUUID_RO_"); } // getCreatorUUID()
    public Date getCreationTime() { return $m.getDate("creationTime_RO_"); } // getCreationTime()
    public String getLastModifierUUID() { return $m.getString("lastModifierUUID_RO_"); } // getLastModifierUUID()
    public Date getLastModifiedTime() { return $m.getDate("lastModifiedTime_RO_"); } // getLastModifiedTime()
    public Date getProvisionTime() { return $m.getDate("provisionTime"); } // getProvisionTime()
    /**
     * The key begins with a capital A, unlike the other keys in this class.
     */
    public String getAccountTypeUUID() { return $m.getString("AccountTypeUUID"); } // getAccountTypeUUID()
    public boolean getAllowSharing() { return $m.getboolean("allowSharing"); }
    public void setAllowSharing(boolean Value) { $m.set("allowSharing",Value); }
    /**
     * Returns the first character of status, or a space when status is absent or empty; both "A"
     * and "Active" give 'A'.
     */
    public char getStatus() {
      String s = $m.getString("status"); return (s != null && s.length() > 0) ? s.charAt(0) : ' ';
    }
    /**
     * Stores the char as a one-character string, so setStatus('X') followed by getStatus() returns
     * 'X'.
     */
    public void setStatus(char Value) { $m.set("status",new String(new char[]{Value})); }
    public Date getDeprovisionTime() { return $m.getDate("deprovisionTime"); } // getDeprovisionTime()
    public long getVersion() { return $m.getlong("version_RO_"); }

    public com.galtenex.am.xmlrpc.idmcore.IdmAccountBean convertIdmAccountBean() {
        com.galtenex.am.xmlrpc.idmcore.IdmAccountBean b = new com.galtenex.am.xmlrpc.idmcore.IdmAccountBean();
        b.setFrom($m.toMap());
        return b;
    } // convertIdmAccountBean()
    
    
} // class IdmAccountBean
