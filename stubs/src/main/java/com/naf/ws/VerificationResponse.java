// Stand-in for the NAF RTAP web service client (com.naf.ws.VerificationResponse): the answer to a
// request verifying an end user before linking.
// Status code "0" is success; see RTAPServiceStandIn for the others.
package com.naf.ws;

public class VerificationResponse {

	private String statusCode;
	private String statusMessage;

	public VerificationResponse() {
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
