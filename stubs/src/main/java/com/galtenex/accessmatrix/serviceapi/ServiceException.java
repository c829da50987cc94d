// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): a failure of
// the old server's service API.
package com.galtenex.accessmatrix.serviceapi;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
