/*
 * Module-addressed entry points for data protection: each call names a module ID and is served by
 * that module's handler. In DataProtectionService the decrypt without key index or random value
 * needs a handler implementing UnidirectionalDataProtection.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.DPClientConfig;
import com.galtenex.am.dto.bean.DPParams;
import com.galtenex.am.dto.exception.DataProtectionException;

import java.util.Map;

public interface IDataProtectionService {
	
	DPClientConfig getClientConfig(ISession session, String moduleId, long version, Map<String, String> params) throws DataProtectionException;
	
	byte[] decrypt(ISession session, String moduleId, String encryptedValue, int pki, String ra, Map<String, String> apiParams) 
			throws DataProtectionException;

	byte[] decrypt(ISession session, String moduleId, String encryptedValue, Map<String, String> apiParams) throws DataProtectionException;
	
	DPParams getDPParams(ISession session, String moduleId, Map<String, String> params) throws DataProtectionException;

}
