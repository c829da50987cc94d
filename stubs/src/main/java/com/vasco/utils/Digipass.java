// Stand-in for VASCO VACMAN Controller (com.vasco.utils.Digipass): one token read from a DPX file
// by AAL2DPXGetToken / AAL2DPXGetTokenBlobs, with its serial number, token type and one blob per
// application.
package com.vasco.utils;

public class Digipass {

	private final String serialNumber;
	private final String tokenType;
	private final String[] applNames;
	private final byte[][] blobs;

	Digipass(String serialNumber, String tokenType, String[] applNames, byte[][] blobs) {
		this.serialNumber = serialNumber;
		this.tokenType = tokenType;
		this.applNames = applNames;
		this.blobs = blobs;
	}

	public String getTokenType() {
		return tokenType;
	}
}
