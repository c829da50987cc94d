// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): thrown by an access or
// proxy hook to drop the request silently (the NAS gets no answer).
package com.theorem.radserver3;

public class AccessDropException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessDropException() {
		super();
	}

	public AccessDropException(String message) {
		super(message);
	}
}
