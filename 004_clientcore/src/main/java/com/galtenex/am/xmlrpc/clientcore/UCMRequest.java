/*
 * A typed view over a key-value record that describes one request. Each getter reads one named
 * entry through the inherited store, and each setter writes it back under the same key. Nested
 * records (resource, credential, next approvers) are kept as maps: toMap flattens them on write,
 * and setFrom fills new objects on read. Approval levels and checkout duration are stored as text
 * and parsed on read with a fallback value. Boolean flags count as set only when their text equals
 * "true".
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

/**
 * Holds no fields of its own, so every value lives in the inherited store under the key string
 * named in each accessor.
 */
public class UCMRequest extends DataTransferObject{

	public String getUUID() {
		return getString("uuid");
	}
	
	public void setUUID(String uuid) {
		set("uuid", uuid);
	}
	
	public String getTitle(){
		return getString("title");
	}

	public void setTitle(String title){
		set("title", title);
	}

	public String getWorkflowName(){
		return getString("workflowName");
	}
	
	public void setWorkflowName(String workflowName){
		set("workflowName", workflowName);
	}

	public String getWorkflowId(){
		return getString("workflowId");
	}
	
	public void setWorkflowId(String workflowId){
		set("workflowId", workflowId);
	}

	public String getWorkflowState() {
		return getString("workflowState");
	}
	
	public void setWorkflowState(String workflowState) {
		set("workflowState", workflowState);
	}

	public String	getCreatorUUID()													{return getString("creatorUUID");}
	public void	setCreatorUUID(String creatorUUID)								{set("creatorUUID", creatorUUID);}
	
	public String	getCreatorId()													{return getString("creatorId");}
	public void	setCreatorId(String creatorId)									{set("creatorId", creatorId);}
	
	/**
	 * Date entries go through getDate and set directly, with no conversion to text in this class.
	 */
	public Date	getCreatedTime()													{return getDate("createdTime");}
	public void	setCreatedTime(Date createdTime)									{set("createdTime", createdTime);}
	
	public Date	getLastModifiedTime()												{return getDate("lastModifiedTime");}
	public void	setLastModifiedTime(Date lastModifiedTime)						{set("lastModifiedTime", lastModifiedTime);}
	
	public String	getLastModifierUuid()						{return getString("lastModifierUuid");}
	public void	setLastModifierUuid(String lastModifierUuid)	{set("lastModifierUuid", lastModifierUuid);}
	
	public String	getLastModifierId()										{return getString("lastModifierId");}
	public void	setLastModifierId(String lastModifierId)										{set("lastModifierId", lastModifierId);}
	
	public Date	getCheckoutStartTime()											{return getDate("checkoutStartTime");}
	public void	setCheckoutStartTime(Date checkoutStartTime)				{set("checkoutStartTime", checkoutStartTime);}
	
	public Date	getCheckoutEndTime()												{return getDate("checkoutEndTime");}
	public void	setCheckoutEndTime(Date checkoutEndTime)						{set("checkoutEndTime", checkoutEndTime);}
	
	/**
	 * The level is stored as text and parsed on each read: "2" gives 2, and a missing, empty or
	 * non-numeric value such as "abc" gives 0.
	 */
	public int getCurrentApprovalLevel() {
		String tmp = getString("currentApprovalLevel");
		return stringToInt(tmp, 0);
	}
	/**
	 * Takes a String rather than an int, so the stored entry stays text in the form the getter
	 * parses.
	 */
	public void setCurrentApprovalLevel(String currentApprovalLevel) {
		set("currentApprovalLevel", currentApprovalLevel);
	}
	
	/**
	 * Parsed the same way as the current level, with 0 as the fallback.
	 */
	public int getRequiredApprovalLevels() {
		String tmp = getString("requiredApprovalLevels");
		return stringToInt(tmp, 0);
	}
	public void setRequiredApprovalLevels(String requiredApprovalLevels) {
		set("requiredApprovalLevels", requiredApprovalLevels);
	}
	
	/**
	 * Reads the flag as text, so it is true only when that text is "true" in any letter case.
	 */
	public boolean	isAllowApproval()									{return stringToBoolean(getString("allowApproval"));}
	public void	setAllowApproval(boolean allowApproval)					{set("allowApproval", allowApproval);}
	
	/**
	 * Builds new UCMCredentialPrivilege objects from the stored maps on every call. A missing
	 * entry returns null, not an empty array.
	 */
	public UCMCredentialPrivilege[] getNextApprovers() {
		Map[] mm = getMaps("nextApprovers");
		UCMCredentialPrivilege[] pp = null;
		if(mm != null){
			pp = new UCMCredentialPrivilege[mm.length];
			for(int i=0; i<pp.length;i++){
				pp[i] = new UCMCredentialPrivilege();
				pp[i].setFrom(mm[i]);
			}
		}
		return pp;
	}
	
	/**
	 * A null array stores null. Each element must be non-null, because toMap is called on every
	 * element and a null one throws NullPointerException.
	 */
	public void setNextApprovers(UCMCredentialPrivilege[] privileges) {
		Map[] mm = null;
		if(privileges != null){
			mm = new Map[privileges.length];
			for(int i=0; i<mm.length;i++){
				mm[i] = privileges[i].toMap();
			}
		}
		set("nextApprovers", mm);
	}
	
	public String	getNextApproverUuid()						{return getString("nextApproverUuid");}
	public void	setNextApproverUuid(String nextApproverUuid)	{set("nextApproverUuid", nextApproverUuid);}
	
	/**
	 * The key starts with a capital I, unlike the other keys here. Readers of the record must use
	 * that exact spelling.
	 */
	public String  getIsSharedRootEnabled()               {return getString("IsSharedRootEnabled");}
  public void  setIsSharedRootEnabled(String superuserEnabled)   {set("IsSharedRootEnabled", superuserEnabled);}
	
	/**
	 * Returns null when no resource map is stored; otherwise it returns a new UCMResource filled
	 * from that map.
	 */
	public UCMResource getResource(){
		Map m = getMap("resource");
		if(m==null){
			return null;
		}
		UCMResource c = new UCMResource();
		c.setFrom(m);
		return c;
	}
	/**
	 * A null resource passes null to set instead of calling toMap.
	 */
	public void setResource(UCMResource value){
		set("resource", value != null ? value.toMap() : null);
	}
	
	/**
	 * Falls back to 8 rather than 0. For example, "" or "x" gives 8, and "12" gives 12.
	 */
	public int getCheckoutDuration() {
		String tmp = getString("checkoutDuration");
		return stringToInt(tmp, 8);
	}
	
	public void setCheckoutDuration(String checkoutDuration) {
		set("checkoutDuration", checkoutDuration);
	}
	
	public String	getSsoProtocol()						{return getString("ssoProtocol");}
	public void	setSsoProtocol(String ssoProtocol)	{set("ssoProtocol", ssoProtocol);}
	
	public String	getSsoProtocolPort()							{return getString("ssoProtocolPort");}
	public void	setSsoProtocolPort(String ssoProtocolPort)		{set("ssoProtocolPort", ssoProtocolPort);}
	
	public String	getRequestIP()						{return getString("requestIP");}
	public void	setRequestIP(String requestIP)			{set("requestIP", requestIP);}
	
	public String	getNewComment()					{return getString("newComment");}
	public void	setNewComment(String newComment)	{set("newComment", newComment);}
	
	public String[]	getComments()					{return getStrings("comments");}
	public void	setComments(String[] comments)	{set("comments", comments);}
	
	public String getReason(){
		return getString("reason");
	}
	public void setReason(String reason){
		set("reason", reason);
	}
	
	/**
	 * Works like getResource: a missing map gives null, and otherwise a new UCMCredential is
	 * filled from the map.
	 */
	public UCMCredential getCredential(){
		Map m = getMap("credential");
		if(m==null)
			return null;
		UCMCredential c = new UCMCredential();
		c.setFrom(m);
		return c;
	}
	public void setCredential(UCMCredential value){
		set("credential", value != null ? value.toMap() : null);
	}
	
	public Date	getCheckoutExpiryTime()												{return getDate("checkoutExpiryTime");}
	public void	setCheckoutExpiryTime(Date checkoutExpiryTime)						{set("checkoutExpiryTime", checkoutExpiryTime);}
	
	/**
	 * Unlike checkoutDuration, this is kept as raw text with no parsing and no default.
	 */
	public String	getMaxCheckoutDuration()						{return getString("maxCheckoutDuration");}
	public void	setMaxCheckoutDuration(String maxCheckoutDuration)	{set("maxCheckoutDuration", maxCheckoutDuration);}
	
	/**
	 * Same "true" text test as the other flags, although this one has a get name rather than an is
	 * name.
	 */
	public boolean getDisplayPasswordEnabled(){ return stringToBoolean(getString("displayPasswordEnabled"));}
	public void setDisplayPasswordEnabled(boolean value){ set("displayPasswordEnabled", value);}
	
	public boolean	isApprovalCommentRequired()									{return stringToBoolean(getString("approvalCommentRequired"));}
	public void	setApprovalCommentRequired(boolean value)						{set("approvalCommentRequired", value);}
	
	
	/**
	 * Null or empty input short-circuits to the default. A parse failure is caught, so res keeps
	 * the default. For example, " 5" (leading space) or "99999999999" (out of int range) both give
	 * defaultValue.
	 */
	private int stringToInt(String value, int defaultValue){
		int res = defaultValue;
		try{ 
			res = (value != null && value.length() > 0) ? Integer.parseInt(value) : defaultValue;
		}
		catch(Exception e){}
		return res;
	}
	/**
	 * Only "true" in any case yields true. "yes", "1", "" and null all give false.
	 */
	private boolean stringToBoolean(String value){
		return (value != null && value.length() > 0 && value.equalsIgnoreCase("true"));
	}
}
