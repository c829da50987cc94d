// Stand-in for VASCO VACMAN Controller (com.vasco.utils.response.RespGenMessageActivation2): the
// result of AAL2Wrap.AAL2GenMessageActivation2, the device's instance blobs and the second
// activation message for the device.
package com.vasco.utils.response;

public class RespGenMessageActivation2 {

	private final String[] serialAppl;
	private final byte[][] dpData;
	private final String activation2Message;

	public RespGenMessageActivation2(String[] serialAppl, byte[][] dpData, String activation2Message) {
		this.serialAppl = serialAppl;
		this.dpData = dpData;
		this.activation2Message = activation2Message;
	}

	public String[] getSerialAppl() {
		return serialAppl;
	}

	public byte[][] getDPData() {
		return dpData;
	}

	public String getActivation2Message() {
		return activation2Message;
	}
}
