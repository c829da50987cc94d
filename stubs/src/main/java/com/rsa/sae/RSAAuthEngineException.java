// Stand-in for RSA SecurID Authentication Engine (com.rsa.sae.RSAAuthEngineException): a failure
// of the engine (unreadable token file or blob, wrong key or passphrase).
package com.rsa.sae;

public class RSAAuthEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public RSAAuthEngineException(String message) {
		super(message);
	}

	public RSAAuthEngineException(String message, Throwable cause) {
		super(message, cause);
	}
}
