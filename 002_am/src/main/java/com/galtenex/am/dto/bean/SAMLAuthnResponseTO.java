package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * A SAML authentication response to be posted to the service provider at acsUrl: the response
 * (Base64 encoded), the relay state and the service provider it is for.
 */
public class SAMLAuthnResponseTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given; nothing here encodes or decodes it.
	 */
	@Property
	private String samlResponseBase64Encoded;
	@Property
	private String relayState;
	@Property
	private String acsUrl;
	@Property
	private String spId;
	@Property
	private String spName;
	@Property
	private String providerName;

	public SAMLAuthnResponseTO() {
	}

	/**
	 * All six parameters are Strings, so swapped arguments still compile; the order is response,
	 * relay state, ACS URL, then service provider id, name and provider name.
	 */
	public SAMLAuthnResponseTO(String samlResponseBase64Encoded, String relayState, String acsUrl, String spId,
			String spName, String providerName) {
		this.samlResponseBase64Encoded = samlResponseBase64Encoded;
		this.relayState = relayState;
		this.acsUrl = acsUrl;
		this.spId = spId;
		this.spName = spName;
		this.providerName = providerName;
	}

	public String getSamlResponseBase64Encoded() {
		return samlResponseBase64Encoded;
	}

	public String getRelayState() {
		return relayState;
	}

	public String getAcsUrl() {
		return acsUrl;
	}

	public String getSpId() {
		return spId;
	}

	public String getSpName() {
		return spName;
	}

	public String getProviderName() {
		return providerName;
	}
}
