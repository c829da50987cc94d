package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * <p>Java Bean property ("key": type)</p>
 * <ul>
 * 
 * 		<li>attributes: java.util.Map</li>
 * 
 *      <li>entitledPrincipalClass: String</li>
 *      
 *      <li>entitledPrincipalId: String</li>
 *      
 *      <li>entitledPrincipalUUID: String</li>
 *      
 *      <li>entitledResourceClass: String</li>
 *      
 *      <li>entitledResourceName: String</li>
 *      
 *      <li>entitledResourceId: String</li>
 *      
 *      <li>entitledResourceUUID: String</li>
 * </ul>
 * 
 */
public class ESSOEntitlementTO extends DataTransferObject {
	
	/**
	 * @return entitledResourceId
	 */
	public String getEntitledResourceId() { return getString("entitledResourceId"); }
	
	/**
	 * @param entitledResourceId
	 */
	public void setEntitledResourceId(String entitledResourceId) { set("entitledResourceId", entitledResourceId); }
	
	/**
	 * @return entitledResourceName
	 */
	public String getEntitledResourceName() { return getString("entitledResourceName"); }
	
	/**
	 * @param entitledResourceName
	 */
	public void setEntitledResourceName(String entitledResourceName) { set("entitledResourceName", entitledResourceName); }
	
	/**
	 * @return entitledResourceClass
	 */
	public String getEntitledResourceClass() { return getString("entitledResourceClass"); }
	
	/**
	 * @param entitledResourceClass
	 */
	public void setEntitledResourceClass(String entitledResourceClass) { set("entitledResourceClass", entitledResourceClass); }
	
	/**
	 * @return entitledResourceUUID
	 */
	public String getEntitledResourceUUID() { return getString("entitledResourceUUID"); }
	
	/**
	 * @param entitledResourceUUID
	 */
	public void setEntitledResourceUUID(String entitledResourceUUID) { set("entitledResourceUUID", entitledResourceUUID); }
	
	/**
	 * @return entitledPrincipalId
	 */
	public String getEntitledPrincipalId() { return getString("entitledPrincipalId"); }
	
	/**
	 * @param entitledPrincipalId
	 */
	public void setEntitledPrincipalId(String entitledPrincipalId) { set("entitledPrincipalId", entitledPrincipalId); }
	
	/**
	 * @return entitledPrincipalClass
	 */
	public String getEntitledPrincipalClass() { return getString("entitledPrincipalClass"); }
	
	/**
	 * @param entitledPrincipalClass
	 */
	public void setEntitledPrincipalClass(String entitledPrincipalClass) { set("entitledPrincipalClass", entitledPrincipalClass); }
	
	/**
	 * @return entitledPrincipalUUID
	 */
	public String getEntitledPrincipalUUID() { return getString("entitledPrincipalUUID"); }
	
	/**
	 * @param entitledPrincipalUUID
	 */
	public void setEntitledPrincipalUUID(String entitledPrincipalUUID) { set("entitledPrincipalUUID", entitledPrincipalUUID); }
	
	/**
	 * @return attributes
	 */
	public Map getAttributes() { return getMap("attributes"); }
	
	/**
	 * @param attributes
	 */
	public void setAttributes(Map attributes) { set("attributes", attributes); }

}
