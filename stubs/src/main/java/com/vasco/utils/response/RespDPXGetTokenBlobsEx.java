// Stand-in for VASCO VACMAN Controller (com.vasco.utils.response.RespDPXGetTokenBlobsEx): the
// next token of the current application of an open DPX file (AAL2Wrap.AAL2DPXGetTokenBlobsEx),
// with one entry per blob of that application.
package com.vasco.utils.response;

public class RespDPXGetTokenBlobsEx {

	private final String[] serialAppl;
	private final String[] authMode;
	private final byte[][] dpData;
	private final String tokenType;
	private final int seqNumThreshold;
	private final String activationVector;

	public RespDPXGetTokenBlobsEx(String[] serialAppl, String[] authMode, byte[][] dpData, String tokenType,
			int seqNumThreshold, String activationVector) {
		this.serialAppl = serialAppl;
		this.authMode = authMode;
		this.dpData = dpData;
		this.tokenType = tokenType;
		this.seqNumThreshold = seqNumThreshold;
		this.activationVector = activationVector;
	}

	/** Serial number followed by the application name, e.g. "12345678APPL1". */
	public String[] getSerialAppl() {
		return serialAppl;
	}

	public String[] getAuthMode() {
		return authMode;
	}

	public byte[][] getDPData() {
		return dpData;
	}

	public String getTokenType() {
		return tokenType;
	}

	public int getSeqNumThreshold() {
		return seqNumThreshold;
	}

	public String getActivationVector() {
		return activationVector;
	}
}
