package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Server-side operations on biometric templates.
 */
public interface IBiometricService {
	/**
	 * Stores a biometric template for the user described in biometricData.
	 */
	public boolean enrollTemplate(String sessionId, BiometricTO biometricData) throws XmlRpcException;
	
	/**
	 * Checks the sample in biometricData and returns a boolean.
	 */
	public boolean verifyForLogin(String sessionId, BiometricTO biometricData) throws XmlRpcException;

	/**
	 * Searches templates by user and segment, filtered by biometricSpec.
	 */
	public BiometricTO[] findBiometricData(String sessionId,
			String username, String segmentId, BiometricSpec biometricSpec) 
			throws XmlRpcException;
	
	/**
	 * Used to mark a previous enrolled template as invalidated, 
	 * meaning user has to re-enroll for a new biometric template.
	 * 
	 * @param sessionId
	 * @param biometricData
	 * @return
	 * @throws XmlRpcException
     */
	public boolean renewTemplate(String sessionId,
			BiometricTO biometricData)
			throws XmlRpcException;
}
