// Stand-in for the NAF RTAP web service client (com.naf.ws.ChallengeResponse): the answer to a
// challenge request, with the challenge issued.
// Status code "0" is success; see RTAPServiceStandIn for the others.
package com.naf.ws;

public class ChallengeResponse {

	private String statusCode;
	private String statusMessage;
	private String challenge;

	public ChallengeResponse() {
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

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}
}
