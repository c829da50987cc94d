// Stand-in for VASCO VACMAN Controller (com.vasco.utils.response.RespVerifyDeviceCode): the
// device identified by a verified device code (AAL2Wrap.AAL2VerifyDeviceCode).
package com.vasco.utils.response;

public class RespVerifyDeviceCode {

	private final String deviceID;
	private final int deviceType;

	public RespVerifyDeviceCode(String deviceID, int deviceType) {
		this.deviceID = deviceID;
		this.deviceType = deviceType;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public int getDeviceType() {
		return deviceType;
	}
}
