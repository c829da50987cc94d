package com.galtenex.am.core.tokenmgmt;

import java.io.Serializable;

/**
 * TokenIdentity object contains the token unique identity and the model of the token
 * 
 * 
 *
 */
public class TokenIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tokenUUID;
	private String model;

	public TokenIdentity(String tokenUUID, String model) {
		super();
		this.tokenUUID = tokenUUID;
		this.model = model;
	}

	/**
	 * Get the token unique identity
	 * 
	 * @return
	 */
	public String getUUID() {
		return tokenUUID;
	}

	/**
	 * Get the model of token
	 * 
	 * @return
	 */
	public String getModel() {
		return model;
	}

}
