// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): an authentication failure,
// e.g. logging out of a service that is not logged in.
package com.galtenex.accessmatrix.base.common;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
