package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

/**
 * Authentication account details
 */
public class AuthnAccountTO extends DataTransferObject{

	/**
	 *@return Realm ID
	 */
	public String getRealmId(){
		// The value is stored under the key realmId.
		return(getString("realmId"));
	}

	/**
	 *@param String realmId
	 */
	public void setRealmId(String value){
		set("realmId",value);
	}

	/**
	 *@return Status of the account
	 */
	public String getStatus(){
		return(getString("status"));
	}

	/**
	 *@param String status
	 */
	public void setStatus(String value){
		set("status",value);
	}

	/**
	 *@return start time
	 */
	public Date getStartTime(){
		// The start and end times bound the account's validity period as Date values.
		return(getDate("startTime"));
	}

	/**
	 *@param Date start time
	 */
	public void setStartTime(Date value){
		set("startTime",value);
	}

	/**
	 *@return end time
	 */
	public Date getEndTime(){
		return(getDate("endTime"));
	}

	/**
	 *@param Date end time
	 */
	public void setEndTime(Date value){
		set("endTime",value);
	}
	
	/**
	 *@return Last Login success time
	 */
	public Date getLastLoginSuccessTime(){
		// Success and failure logins are tracked separately, each with its own time and address.
		return(getDate("lastLoginSuccessTime"));
	}

	/**
	 *@param Date Last Login success time
	 */
	public void setLastLoginSuccessTime(Date value){
		set("lastLoginSuccessTime",value);
	}

	/**
	 *@return Last Login success addr
	 */
	public String getLastLoginSuccessAddr(){
		return(getString("lastLoginSuccessAddr"));
	}

	/**
	 *@param String Last Login success addr
	 */
	public void setLastLoginSuccessAddr(String value){
		set("lastLoginSuccessAddr",value);
	}
	
	/**
	 *@return Last Login failure time
	 */
	public Date getLastLoginFailureTime(){
		return(getDate("lastLoginFailureTime"));
	}

	/**
	 *@param Date Last Login failure time
	 */
	public void setLastLoginFailureTime(Date value){
		set("lastLoginFailureTime",value);
	}
	
	/**
	 *@return Last Login failure addr
	 */
	public String getLastLoginFailureAddr(){
		return(getString("lastLoginFailureAddr"));
	}

	/**
	 *@param String Last Login failure addr
	 */
	public void setLastLoginFailureAddr(String value){
		set("lastLoginFailureAddr",value);
	}
	
	
	/**
	 *@return Last Status Changed
	 */
	public Date getLastStatusChanged() {
		return(getDate("lastStatusChanged"));
	}
	
	
	/**
	 *@param Date last Status Changed
	 */
	public void setLastStatusChanged(Date value) {
		set("lastStatusChanged", value);
	}
	
	/**
	 * Custom attributes are kept as a raw map under customAttrs.
	 */
	public Map getCustomAttrs()
	{
	  return getMap( "customAttrs");
	}	

	public void setCustomAttrs(Map m)
	{
	  set( "customAttrs", m);
	}	
	
	/**
	 * The logout time is stored as a Date under lastLogoutTime.
	 */
	public Date getLastLogoutTime() {
		return getDate("lastLogoutTime");
	}

	public void setLastLogoutTime(Date value) {
		set("lastLogoutTime",value);
	}
}
