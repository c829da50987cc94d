// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): thrown by an access or
// proxy hook to answer the request with an Access-Reject; the message, if any, goes back to the
// NAS as a Reply-Message.
package com.theorem.radserver3;

public class AccessRejectException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessRejectException() {
		super();
	}

	public AccessRejectException(String message) {
		super(message);
	}
}
