// Stand-in for the NAF RTAP web service client (com.naf.ws.TransactionSigningVerificationResponse):
// the answer to a transaction signature verification request.
// Status code "0" is success; see RTAPServiceStandIn for the others.
package com.naf.ws;

public class TransactionSigningVerificationResponse {

	private String statusCode;
	private String statusMessage;

	public TransactionSigningVerificationResponse() {
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
