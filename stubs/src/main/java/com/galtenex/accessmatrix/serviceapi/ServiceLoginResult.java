// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): the outcome
// of a login to the old server; result code 0 is success.
package com.galtenex.accessmatrix.serviceapi;

public class ServiceLoginResult {

	public static final int SUCCESS = 0;
	public static final int AUTHENTICATION_FAILED = 1;

	private final int resultCode;
	private final String userMessage;
	private final int extendedResultCode;
	private final String extendedMessage;

	public ServiceLoginResult(int resultCode, String userMessage, int extendedResultCode, String extendedMessage) {
		this.resultCode = resultCode;
		this.userMessage = userMessage;
		this.extendedResultCode = extendedResultCode;
		this.extendedMessage = extendedMessage;
	}

	public boolean isSuccess() {
		return resultCode == SUCCESS;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public int getExtendedResultCode() {
		return extendedResultCode;
	}

	public String getExtendedMessage() {
		return extendedMessage;
	}
}
