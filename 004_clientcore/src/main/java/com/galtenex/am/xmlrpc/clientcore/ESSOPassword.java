package com.galtenex.am.xmlrpc.clientcore;

/**
 * <p>Java Bean property ("key": type)</p>
 * <ul>
 *      <li>appId: String</li>
 *      
 *      <li>profileName: String</li>
 *      
 *      <li>userId: String</li>
 *      
 *      <li>password: String</li>
 * </ul>
 * 
 */
public class ESSOPassword extends DataTransferObject {
	/**
	 * There are no setters, so values reach this object through the inherited map setters, and
	 * each getter reads its key straight from that map.
	 */
	private static final long serialVersionUID = 1L;

	public String getAppId() {
		return getString("appId");
	}

	public String getProfileName() {
		return getString("profileName");
	}

	public String getUserId() {
		return getString("userId");
	}

	public String getPassword() {
		return getString("password");
	}
}
