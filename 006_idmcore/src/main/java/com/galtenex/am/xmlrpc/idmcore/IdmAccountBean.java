/*
 * Account record with editable login id, account store UUID, sharing flag and status; the UUID,
 * creator, modifier, creation and modification times and version come from keys ending in "_RO_"
 * and have no setters here.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

public class IdmAccountBean extends AbstractMapTO {
	  public String getUUID() {
		    return $m.getString("uuid_RO_");
		  }
		  public String getLoginId() {
		    return $m.getString("loginId");
		  }
		  public void setLoginId(String loginId) {
		    $m.set("loginId", loginId);
		  }
		  public String getAccountStoreUUID() {
			    return $m.getString("accountStoreUUID");
			  }
		  public void setAccountStoreUUID(String accountStoreUUID) {
			    $m.set("accountStoreUUID", accountStoreUUID);
			  }
		  public String getCreatorUUID() {
		    return $m.getString("creatorUUID_RO_");
		  }
		  public Date getCreationTime() {
			    return $m.getDate("creationTime_RO_");
			  }
		  public String getLastModifierUUID() {
			    return $m.getString("lastModifierUUID_RO_");
			  }
		  public Date getLastModifiedTime() {
		    return $m.getDate("lastModifiedTime_RO_");
		  }
		  public Date getProvisionTime() {
			    return $m.getDate("provisionTime");
			  }
		  /**
		   * Reads "AccountTypeUUID" with a capital A, unlike the other keys.
		   */
		  public String getAccountTypeUUID() {
		    return $m.getString("AccountTypeUUID");
		  }
		  public boolean getAllowSharing() {
			    return $m.getboolean("allowSharing");
			  }
		  public void setAllowSharing(boolean allowSharing) {
			    $m.set("allowSharing",allowSharing);
			  }

		  /**
		   * Returns the first character of the stored string, or a space when it is missing or
		   * empty: "AB" gives 'A'.
		   */
		  public char getStatus() {
			  	String x = $m.getString("status");
			  	if (x != null && x.length() > 0) return x.charAt(0);
			    return ' ';
			  }
		  /**
		   * Stores the char as a one-character string, so setStatus('X') followed by getStatus()
		   * returns 'X'.
		   */
		  public void setStatus(char c) {
			    $m.set("status", new String(new char[]{c}));
			  }
		  public Date getDeprovisionTime() {
			    return $m.getDate("deprovisionTime");
			  }

		  public long getVersion() {
			    return $m.getlong("version_RO_");
			 }
}
