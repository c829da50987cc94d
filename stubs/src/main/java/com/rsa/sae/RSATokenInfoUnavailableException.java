// Stand-in for RSA SecurID Authentication Engine (com.rsa.sae.RSATokenInfoUnavailableException):
// the token record of an engine cannot be read.
package com.rsa.sae;

public class RSATokenInfoUnavailableException extends RSAAuthEngineException {

	private static final long serialVersionUID = 1L;

	public RSATokenInfoUnavailableException(String message) {
		super(message);
	}
}
