package com.galtenex.am.core.auth;

import com.galtenex.am.dto.exception.BiometricException;

/**
 * Wraps a vendor biometric API; callers compare verify's result with getSuccessCode rather than a
 * fixed value.
 */
public interface BiometricApiFacade{
	
	/**
	 * verify method of BVS I/F.
	 * 
	 * @param enrolled Template data1
	 * @param probe Small template data2
	 * @param returnCode Returned code
	 * @return Processing result code
	 */
	 int verify(byte[] enrolled, byte[] probe, short[] returnCode) throws BiometricException ;
	    
	/**
	 * Returns success code.
	 * @return success code
	 */
	int getSuccessCode();
	
	/**
	 * Returns whether a given bytes is valid biometric data.
	 * @param biometricData The api's biometric data to be checked
	 * @return true if is valid by the api, false otherwise
	 * @throws BiometricException An internal error of the api.
	 */
	boolean isValidBiometricData(byte[] biometricData) throws BiometricException;
}
