// Stand-in for the NAF RTAP web service client (com.naf.ws.LinkResponse): the answer to a request
// linking a device to a user.
// Status code "0" is success; see RTAPServiceStandIn for the others.
package com.naf.ws;

public class LinkResponse {

	private String statusCode;
	private String statusMessage;

	public LinkResponse() {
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
