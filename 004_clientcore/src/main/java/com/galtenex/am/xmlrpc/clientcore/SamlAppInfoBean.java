/*
 * Adds service provider settings to BaseObjectInfoBean: id, name, issuer and SSO trigger URL. Each
 * is a string kept under the key named after its setter and getter pair.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class SamlAppInfoBean extends BaseObjectInfoBean {
	public SamlAppInfoBean() {}
	// Service Provider Id
	public void  setSpId(java.lang.String value) { set("spId", value); }
	public java.lang.String getSpId() { return getString("spId"); }
	// Service Provider Name
	public void  setSpName(java.lang.String value) { set("spName", value); }
	public java.lang.String getSpName() { return getString("spName"); }
	// Service Provider Issuer
	public void  setSpIssuer(java.lang.String value) { set("spIssuer", value); }
	public java.lang.String getSpIssuer() { return getString("spIssuer"); }
	// SSO Trigger URL
	public void  setSsoTriggerUrl(java.lang.String value) { set("ssoTriggerUrl", value); }
	public java.lang.String getSsoTriggerUrl() { return getString("ssoTriggerUrl"); }
}
