// Stand-in for the NAF RTAP web service client (com.naf.ws.UnlinkingResponse): the answer to a
// request unlinking a device.
// Status code "0" is success; see RTAPServiceStandIn for the others.
package com.naf.ws;

public class UnlinkingResponse {

	private String statusCode;
	private String statusMessage;

	public UnlinkingResponse() {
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
