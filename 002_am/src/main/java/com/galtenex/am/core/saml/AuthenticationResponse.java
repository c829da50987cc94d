package com.galtenex.am.core.saml;

import com.galtenex.am.dto.bean.SAMLAuthnResponseTO;

/**
 * The SAML authentication response generated for a service provider, with what is needed to post
 * it to the provider's assertion consumer service (HTTP-POST binding): the response XML and its
 * Base64 encoding, the relay state and the ACS URL.
 */
public class AuthenticationResponse {

	/**
	 * The response XML as generated, kept alongside the Base64 value; only the Base64 value goes
	 * into the transfer object.
	 */
	private final String samlResponse;//the Response XML
	private final String samlResponseBase64Encoded;//the value posted as SAMLResponse
	private final String relayState;
	private final String acsUrl;
	private final String spId;//SP's ID
	private final String spName;//SP's given name
	private final String providerName;//SP's Provider name (from AuthnRequest message)

	/**
	 * Nothing checks that samlResponseBase64Encoded is the encoding of samlResponse. SAMLService
	 * passes both, built from the same XML string.
	 */
	public AuthenticationResponse(String samlResponse, String samlResponseBase64Encoded, String relayState,
			String acsUrl, String spId, String spName, String providerName) {
		this.samlResponse = samlResponse;
		this.samlResponseBase64Encoded = samlResponseBase64Encoded;
		this.relayState = relayState;
		this.acsUrl = acsUrl;
		this.spId = spId;
		this.spName = spName;
		this.providerName = providerName;
	}

	public String getSAMLResponse() {
		return samlResponse;
	}

	public String getSAMLResponseBase64Encoded() {
		return samlResponseBase64Encoded;
	}

	public String getRelayState() {
		return relayState;
	}

	public String getACSUrl() {
		return acsUrl;
	}

	public String getSPId() {
		return spId;
	}

	public String getSPName() {
		return spName;
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * The response XML itself is left out; the TO carries only its Base64 encoding.
	 */
	public SAMLAuthnResponseTO toSAMLAuthnResponseTO() {
		// The argument order must follow the SAMLAuthnResponseTO constructor, since every argument
		// is a String.
		return new SAMLAuthnResponseTO(samlResponseBase64Encoded, relayState, acsUrl, spId, spName, providerName);
	}
}
