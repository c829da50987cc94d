/*
 * Lets an AuthenticationException travel through code that accepts only LoginException, with a
 * message made from its class and message.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.dto.exception.AuthenticationException;

import javax.security.auth.login.LoginException;

// LoginException that keeps the original AuthenticationException
public class WrappedLoginException extends LoginException
{
	private static final long serialVersionUID = 1L;
	private AuthenticationException authenticationException;

	public WrappedLoginException(AuthenticationException e)
	{
		// Concatenating the Class object adds the "class " prefix and the full name.
		super(e.getClass() + ": " + e.getMessage());
		this.authenticationException = e;
	}

	public AuthenticationException getAuthenticationException()
	{
		return authenticationException;
	}
}
