// Stand-in for the NAF RTAP web service client (com.naf.ws.DeviceRegistrationResponse): the answer
// to a device registration request, with the message (URL) telling the user where to register the
// device.
// Status code "0" is success; see RTAPServiceStandIn for the others.
package com.naf.ws;

public class DeviceRegistrationResponse {

	private String statusCode;
	private String statusMessage;
	private String urlMessage;

	public DeviceRegistrationResponse() {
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

	public String getUrlMessage() {
		return urlMessage;
	}

	public void setUrlMessage(String urlMessage) {
		this.urlMessage = urlMessage;
	}
}
