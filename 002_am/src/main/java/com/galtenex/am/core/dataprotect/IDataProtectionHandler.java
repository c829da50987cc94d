/*
 * Contract each data protection module's handler implements; DataProtectionService looks it up by
 * module ID and forwards client configuration, parameter and decrypt requests, with decrypt
 * receiving the key index and random value taken from request parameters.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.DPClientConfig;
import com.galtenex.am.dto.bean.DPParams;
import com.galtenex.am.dto.exception.DataProtectionException;

import java.util.Map;

public interface IDataProtectionHandler extends IModuleHandler {
	
	DPClientConfig getClientConfig(ISession session, long version, Map<String, String> dataProtectionParameters) throws DataProtectionException;

	DPParams getDPParams(ISession session, Map<String, String> dataProtectionParameters) throws DataProtectionException;
	
	byte[] decrypt(ISession session, String encryptedValue, int pki, String ra, Map<String, String> apiParams) throws DataProtectionException;
	

}
