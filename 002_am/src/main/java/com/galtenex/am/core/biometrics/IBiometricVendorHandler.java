/*
 * Contract for a vendor-specific biometric module with a single instance. It reports integer
 * vendor and type codes and enrolls, deletes and verifies templates for a user within a session.
 * Each operation takes a free-form parameter map, returns a BiometricResultTO and can throw
 * BiometricException.
 */
package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserBiometricData;
import com.galtenex.am.dto.bean.BiometricResultTO;
import com.galtenex.am.dto.exception.BiometricException;

import java.util.Map;

public interface IBiometricVendorHandler extends IModuleHandler, IModuleFeature.IUniqueInstance {
	public int getVendor();
	
	public int getType();
	
	/**
	 * Templates come as an array of byte arrays, so several samples can be enrolled in one call,
	 * tied to the given registration id.
	 */
	public BiometricResultTO enrollTemplates(ISession iSession, byte[] originalKBT, IUser user, String registrationId, byte[][] templates, Map<String, String> parameters) throws BiometricException;
	
	public BiometricResultTO deleteTemplates(ISession iSession, IUserBiometricData biometricData, Map<String, String> parameters) throws BiometricException;
	
	public BiometricResultTO verifyTemplates(ISession iSession, IUserBiometricData biometricData, byte[][] templates, Map<String, String> parameters) throws BiometricException;
}
