/*
 * Splits a comma-separated public key string into modulus and exponent text, which the two getters
 * return unchanged.
 */
package com.galtenex.am.dp.android;

import java.util.StringTokenizer;

public class PublicKeyComponentsUtil 
{
	private String pubModulus;
	private String pubExponent;
	private static final int ERR_PUBLIC_KEY_NOT_FOUND = 0x2B;
	
	public PublicKeyComponentsUtil(String publicKey) throws EncryptedMessageException {
		
		// Null or empty input throws; the error number 0x2B appears in the message in decimal as
		// 43.
		if ( null == publicKey || "".equals(publicKey) )
		{
			throw new EncryptedMessageException("Error no : " +  ERR_PUBLIC_KEY_NOT_FOUND + " Public key is not found");
		}
		
		// Expected format: "modulus,exponent"
		StringTokenizer st = new StringTokenizer(publicKey, ",");
		
		// A string made only of commas yields no tokens, so both parts stay null rather than
		// throwing.
		if (!st.hasMoreTokens()) {
			this.pubModulus = null;
			this.pubExponent = null;
			return;
		}
		
		this.pubModulus = st.nextToken();
		
		// With no second token, as in "abc", the modulus already read is cleared too, so both
		// parts end up null; any tokens after the second are ignored.
		if (st.hasMoreTokens())
			this.pubExponent = st.nextToken();
		else {
			this.pubModulus = null;
			this.pubExponent = null;
		}
		
	}

	public String getPubModulus() {
		return pubModulus;
	}

	public String getPubExponent() {
		return pubExponent;
	}
}
