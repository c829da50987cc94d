/*
 * Holds a challenge format and a response format, and renders them with a fixed version of 1 as an
 * OCRA suite string.
 */
package com.galtenex.am.core.tokenmgmt;

/**
 * Sort of a form, representing all data types needed for and describing the challenge-response creation etc.
 */

public class ChallengeResponseFormat {

	private final int version = 1;

	private ChallengeFormat challengeFormat;

	private ResponseFormat responseFormat;

	public int getVersion() {
		return version;
	}

	public ChallengeFormat getChallengeFormat() {
		return challengeFormat;
	}

	public void setChallengeFormat(ChallengeFormat challengeFormat) {
		this.challengeFormat = challengeFormat;
	}

	public ResponseFormat getResponseFormat() {
		return responseFormat;
	}

	public void setResponseFormat(ResponseFormat responseFormat) {
		this.responseFormat = responseFormat;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();

		// Both formats must be set before this is called, or the dereferences below throw
		// NullPointerException.
		sb.append("OCRA-").append(version).append(":");

		// Cryptographic function
		sb.append("HOTP-").append(responseFormat.getHashFunction()).append("-").append(responseFormat.getLength());

		sb.append(":");

		//Challenge format
		sb.append("Q").append(challengeFormat.getFormatPrefix()).append(String.format("%1$02d", challengeFormat.getMax()));

		return sb.toString();
	}
}
