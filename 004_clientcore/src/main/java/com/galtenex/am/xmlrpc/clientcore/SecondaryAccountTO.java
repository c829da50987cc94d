/*
 * Holds a login id, an application id and an application object class. The login id is kept under
 * the key "id", not "loginId", and the two factory methods create an instance already bound to an
 * application.
 */
package com.galtenex.am.xmlrpc.clientcore;

@SuppressWarnings({"rawtypes","unchecked"})
public class SecondaryAccountTO extends AbstractTransferObject {
	public String getLoginId() { return getString("id"); }
	public void setLoginId(String id) {  set("id", id); }
	
	public String getAppId() {  return getString("appId"); }
	public String getAppObjectClass() {  return getString("appObjectClass"); }
	
	public static SecondaryAccountTO newInstanceForApp(String appId) {
		SecondaryAccountTO account = new SecondaryAccountTO();
		account.set("appId", appId);
		return account;
	}
	
	// Note the argument order: the object class comes first and the application id second.
	public static SecondaryAccountTO newInstanceForApp(String appObjectClass, String appId) {
		SecondaryAccountTO account = new SecondaryAccountTO();
		account.set("appId", appId);
		account.set("appObjectClass", appObjectClass);
		return account;
	}

}
