/*
 * Checked exception for a rejected parameter; the no-argument constructor supplies a default
 * message.
 */
package com.galtenex.am.core.auth;

public class InvalidParameterException extends Exception {

	public InvalidParameterException() {
		this("An Invalid Parameter was sent to this method!");
	}

	public InvalidParameterException(String message) {
		super(message);
	}

}
