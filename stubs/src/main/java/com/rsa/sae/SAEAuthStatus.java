// Stand-in for RSA SecurID Authentication Engine (com.rsa.sae.SAEAuthStatus): the outcome of a
// passcode check or a resynchronization.
package com.rsa.sae;

public enum SAEAuthStatus {
	ACCESS_OK,
	SUCCESS,
	ACCESS_DENIED,
	TOKEN_DISABLED,
	NEXT_CODE_REQUIRED,
	NEW_PIN_REQUIRED,
	NEXT_CODE_MODE,
	REPLAY_DETECTED
}
