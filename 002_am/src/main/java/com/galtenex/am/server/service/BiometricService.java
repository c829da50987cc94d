/*
 * Passes biometric enrollment, verification, renewal, removal, status and lookup requests to an
 * IBiometricService. Every method restores a session from its token with Session.restore, then
 * hands that session and the remaining arguments to the underlying service and returns its result
 * unchanged. The underlying service is obtained once from the J2seServerContext singleton in the
 * constructor and kept for the life of the instance.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.IBiometricService;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.BiometricResultTO;
import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BiometricException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BiometricService {
	static Logger logger = Logger.getLogger(BiometricService.class);

	private IBiometricService gs;

	public BiometricService() {
		super();
		gs = J2seServerContext.getInstance().getBiometricService();
	}

	public boolean enrollTemplate(String sessionToken, BiometricTO to) throws BaseException, UpdateException,
			BiometricException {
		ISession session = Session.restore(sessionToken);
		return gs.enrollTemplate(session, to);
	}

	/**
	 * Returns the underlying service's login verification decision for the session and template;
	 * its exceptions reach the caller unchanged.
	 */
	public boolean verifyForLogin(String sessionToken, BiometricTO to) throws BaseException, UpdateException,
			AuthenticationException {
		ISession session = Session.restore(sessionToken);
		return gs.verifyForLogin(session, to);
	}

	public boolean renewTemplate(String sessionToken, BiometricTO to) throws BaseException, UpdateException,
			BiometricException {
		ISession session = Session.restore(sessionToken);
		return gs.renewTemplate(session, to);
	}

	public void removeTemplate(String sessionToken, BiometricTO to) throws BaseException, UpdateException,
			BiometricException {
		ISession session = Session.restore(sessionToken);
		gs.removeTemplate(session, to);
	}

	/**
	 * Removes biometric data for the user named by user store id and user id, rather than by a
	 * template object.
	 */
	public void removeByUserId(String sessionToken, String userStoreId, String userId) throws BaseException,
			UpdateException, BiometricException {
		ISession session = Session.restore(sessionToken);
		gs.removeByUserId(session, userStoreId, userId);
	}

	public void updateTemplateStatus(String sessionToken, BiometricTO to) throws BaseException, UpdateException,
			BiometricException {
		ISession session = Session.restore(sessionToken);
		gs.updateTemplateStatus(session, to);
	}

	public List<BiometricTO> findBiometricData(String sessionToken, String userStoreId, String userId,
			BiometricSpec biometricSpec) throws BiometricException, BaseException {
		ISession session = Session.restore(sessionToken);
		return gs.findBiometricData(session, userStoreId, userId, biometricSpec);
	}

	/**
	 * Looks data up by user UUID through the two-argument findBiometricData overload instead of by
	 * store id and user id.
	 */
	public List<BiometricTO> findBiometricDataByUUID(String sessionToken, String userUUID) throws BiometricException,
			BaseException {
		ISession session = Session.restore(sessionToken);
		return gs.findBiometricData(session, userUUID);
	}

	/**
	 * The templates arrive as strings and are converted into an array of byte arrays by TypeUtil
	 * before enrollment; the vendor id, user identifier, label and params pass through unchanged.
	 */
	public BiometricResultTO enrollTemplates(String sessionToken, String biometricVendorId,
			Identifiers.BaseObjectIdentifier userIdentifier, String label, String[] templates, Map params) throws BaseException,
			UpdateException, BiometricException {
		ISession session = Session.restore(sessionToken);
		return gs.enrollTemplates(session, biometricVendorId, userIdentifier, label, TypeUtil
				.stringArrayToByteArrayArray(templates), params);
	}

	/**
	 * Removes the templates selected by vendor id, user identifier and label, without sending any
	 * template data.
	 */
	public BiometricResultTO removeTemplates(String sessionToken, String biometricVendorId,
			Identifiers.BaseObjectIdentifier userIdentifier, String label, Map params) throws BaseException, UpdateException,
			BiometricException {
		ISession session = Session.restore(sessionToken);
		return gs.removeTemplates(session, biometricVendorId, userIdentifier, label, params);
	}

	/**
	 * Applies the same string-to-bytes conversion of templates as enrollTemplates before
	 * verification.
	 */
	public BiometricResultTO verifyTemplates(String sessionToken, String biometricVendorId,
			Identifiers.BaseObjectIdentifier userIdentifier, String label, String[] templates, Map params) throws BaseException,
			UpdateException, BiometricException {
		ISession session = Session.restore(sessionToken);
		return gs.verifyTemplates(session, biometricVendorId, userIdentifier, label, TypeUtil
				.stringArrayToByteArrayArray(templates), params);
	}

}
