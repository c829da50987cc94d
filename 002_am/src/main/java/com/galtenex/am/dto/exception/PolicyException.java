package com.galtenex.am.dto.exception;

/**
 * Policy exception
 * No uniform codes here.
 *
 */
public class PolicyException extends BaseException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for Policy exception
	 */
	public PolicyException() {
		super();
	}

	public PolicyException(String msg) {
		super(msg);
	}
}
