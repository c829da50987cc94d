package com.galtenex.am.core.saml;

/**
 * Which part of the SAML response gets signed
 */
public enum ResponseSignature {
	None,
	/**
	 * Response is the default set by DEF_ResponseSignature.
	 */
	Response,
	Assertion,
}
