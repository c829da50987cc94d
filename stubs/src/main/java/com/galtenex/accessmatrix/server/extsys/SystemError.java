// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.server.extsys): a failure
// to reach or work with an external system.
package com.galtenex.accessmatrix.server.extsys;

public class SystemError extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemError(String message, Throwable cause) {
		super(message, cause);
	}
}
