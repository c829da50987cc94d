/*
 * Holds a pre-session id, a random number and a public key string, each bound as an XML attribute.
 * The setters return this, so a result can be built in one chain, e.g. new
 * PreSessionResult().setPreSessionId(id).setRandomNumber(n).
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

public class PreSessionResult implements ITransferObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The only attribute marked required for XML binding; the random number and public key are
	 * optional.
	 */
	@XmlAttribute(required=true)
	@Property
	private String preSessionId;
	
	@XmlAttribute
	@Property
	private String randomNumber;
	
	@XmlAttribute
	@Property
	private String publicKeyString;

	public String getPreSessionId() {
		return preSessionId;
	}

	public PreSessionResult setPreSessionId(String preSessionId) {
		this.preSessionId = preSessionId;
		return this;
	}

	public String getRandomNumber() {
		return randomNumber;
	}

	public PreSessionResult setRandomNumber(String randomNumber) {
		this.randomNumber = randomNumber;
		return this;
	}

	public String getPublicKeyString() {
		return publicKeyString;
	}

	public PreSessionResult setPublicKeyString(String publicKeyString) {
		this.publicKeyString = publicKeyString;
		return this;
	}
	
}
