/*
 * Read-only view of a SAML authentication request context. Each getter returns one string entry
 * under its own name, and the request issuance time comes back as a Date through getDate.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class SAMLAuthnContext extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	public String getReqId()            { return getString("reqId"); }
	public String getRelayState()       { return getString("relayState"); }
	public String getSpId()             { return getString("spId"); }
	public String getSpName()           { return getString("spName"); }
	public String getProviderName()     { return getString("providerName"); }
	public String getAcsUrl()           { return getString("acsUrl"); }
	public String getIssuer()           { return getString("issuer"); }
	public Date   getReqIssuanceTime()  { return getDate("reqIssuanceTime"); }
}
