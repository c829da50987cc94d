// Stand-in for the NAF RTAP web service client (com.naf.ws.AuthenticationResponse): the answer to
// an authentication request.
// Status code "0" is success; see RTAPServiceStandIn for the others.
package com.naf.ws;

public class AuthenticationResponse {

	private String statusCode;
	private String statusMessage;

	public AuthenticationResponse() {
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
