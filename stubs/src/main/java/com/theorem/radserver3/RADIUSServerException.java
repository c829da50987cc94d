// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): the exception its
// server raises when it cannot be set up or started.
package com.theorem.radserver3;

public class RADIUSServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public RADIUSServerException(String message) {
		super(message);
	}

	public RADIUSServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
