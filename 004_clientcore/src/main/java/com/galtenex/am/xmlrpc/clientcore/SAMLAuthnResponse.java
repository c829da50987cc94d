/*
 * Read-only view of a SAML authentication response: the base64-encoded response plus the relay
 * state, acsUrl and service provider details, each read from the entry of the same name.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class SAMLAuthnResponse extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	public String getSamlResponseBase64Encoded() { return getString("samlResponseBase64Encoded"); }
	public String getRelayState()      { return getString("relayState"); }
	public String getAcsUrl()          { return getString("acsUrl"); }
	public String getSpId()            { return getString("spId"); }
	public String getSpName()          { return getString("spName"); }
	public String getProviderName()    { return getString("providerName"); }
}
