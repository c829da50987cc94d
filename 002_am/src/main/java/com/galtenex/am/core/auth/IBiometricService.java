/*
 * Declares the session-bound operations on biometric templates. Single templates carried in a
 * BiometricTO can be enrolled, verified for login, renewed, removed or given a new status. Stored
 * biometric data can be queried. Batch enrol, remove and verify calls take raw template bytes
 * scoped by user store and realm and return a BiometricResultTO. Vendor handlers are registered by
 * class. Each operation except createBiometricVendor takes the caller's ISession first.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.biometrics.IBiometricVendorHandler;
import com.galtenex.am.dto.bean.BiometricResultTO;
import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BiometricException;
import com.galtenex.am.dto.exception.UpdateException;

import java.util.List;
import java.util.Map;

public interface IBiometricService {
	public boolean enrollTemplate(ISession session, BiometricTO bioId) throws BaseException, UpdateException, BiometricException;
	
	/**
	 * Reports failure through AuthenticationException, where the other template operations use
	 * BiometricException.
	 */
	public boolean verifyForLogin(ISession session, BiometricTO bioIds) throws BaseException, UpdateException, AuthenticationException;
	
	public boolean renewTemplate(ISession session, BiometricTO request) throws BaseException, UpdateException, BiometricException;
	
	public void removeTemplate(ISession session, BiometricTO request) throws BaseException, UpdateException, BiometricException;
	
	public void removeByUserId(ISession session, String userStoreId, String userId) throws BaseException, UpdateException, BiometricException;
	
	public void updateTemplateStatus(ISession session, BiometricTO request) throws BaseException, UpdateException, BiometricException;
	
	/**
	 * Narrows the lookup to one user store and a BiometricSpec passed as limit; the overload below
	 * takes only a user id.
	 */
	public List<BiometricTO> findBiometricData(ISession session, String userStoreId, String userId, BiometricSpec limit) throws BaseException, BiometricException;
	
	public List<BiometricTO> findBiometricData(ISession session, String userId) throws BaseException, BiometricException;
	
	/**
	 * Each row of templates is one template of the given biometricType; options is a free-form
	 * string map passed through to the implementation.
	 */
	public BiometricResultTO enrollTemplates(ISession session, String userStoreId, Identifiers.BaseObjectIdentifier realmId, String biometricType, byte[][] templates, Map<String, String> options) throws BaseException, UpdateException, BiometricException;
	
	public BiometricResultTO removeTemplates(ISession session, String userStoreId, Identifiers.BaseObjectIdentifier realmId, String bioType, Map<String, String> options) throws BaseException, UpdateException, BiometricException;
	
	public BiometricResultTO verifyTemplates(ISession session, String userStoreId, Identifiers.BaseObjectIdentifier realmId, String bioType, byte[][] templates, Map<String, String> options) throws BaseException, UpdateException, BiometricException;
	
	/**
	 * Takes a handler class rather than an instance, together with a uid and a string option map.
	 */
	public void createBiometricVendor(Class<? extends IBiometricVendorHandler> clazz, String uid, Map<String, String> options) throws BaseException, UpdateException, BiometricException;
}
