package com.galtenex.am.core.saml;

/**
 * NameID formats offered for the provider; samlFormat holds the URN that goes into the SAML
 * message.
 */
public enum NameIdFormat {
	/*
	urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress puts email addresses in the NameID
	of assertions sent to service providers.
	*/
	
	Email("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
	/**
	 * Unspecified is the default chosen by DEF_NameIdFormat.
	 */
	Persistent("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
	Unspecified("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
	
	public final String samlFormat;
	
	private NameIdFormat(String samlFormat){
		this.samlFormat = samlFormat;
	}
}
