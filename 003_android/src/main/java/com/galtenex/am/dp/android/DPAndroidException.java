package com.galtenex.am.dp.android;

/**
 * Unchecked failure of the client, with one of the AxMxE2EEDpClient CODE_ values.
 */
public class DPAndroidException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once by either constructor, so the code still travels with the exception when it is
	 * rethrown or wrapped.
	 */
	private final int code;

	public DPAndroidException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public DPAndroidException(int code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
