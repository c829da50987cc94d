/*
 * XML-RPC contract for password operations on a user identified by username, segment and usually
 * account type: verify, change, reset, unlock, password history and challenge questions, plus byte
 * encryption and decryption. Several operations come as a plain form, an "Ex" form that adds a
 * ChallengeTO, and an external-user form that also takes a group id. Three reset methods are
 * overloaded to take a ResetPasswordParams in place of the options map. Every method returns
 * AuthResultTO except encryptValue and decryptValue (byte arrays) and getUnsetChallengeQuestions.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeQuestion;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.ResetPasswordParams;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Insecure PasswordService interface
 */
public interface IPasswordService {

	public AuthResultTO verifyPassword(String sessionId, String username,
			String segmentId, String accountType, String password, Map options)
			throws XmlRpcException;

	/**
	 * Same arguments as verifyPassword with a ChallengeTO added before the options.
	 */
	public AuthResultTO verifyPasswordEx(String sessionId, String username,
			String segmentId, String accountType, String password, ChallengeTO challenge, Map options)
			throws XmlRpcException;

	/**
	 * The external-user form adds a groupId to the verifyPasswordEx arguments.
	 */
	public AuthResultTO verifyExternalUserPassword(String sessionId,
			String username, String segmentId, String accountType, String password,
			String groupId, ChallengeTO challenge, Map options)
			throws XmlRpcException;

	/**
	 * Unlike verifyPassword, the change methods here take no accountType.
	 */
	public AuthResultTO changePassword(String sessionId, String username,
			String segmentId, String password, Map options)
			throws XmlRpcException;

	public AuthResultTO changePasswordEx(String sessionId, String username,
			String segmentId, String password, ChallengeTO challenge, Map options)
			throws XmlRpcException;

	/**
	 * Takes both the current password and newPassword, together with challengeAnswers and a
	 * ChallengeTO.
	 */
	public AuthResultTO changeExternalUserPassword(String sessionId,
			String username, String segmentId, String accountType, String password,
			String[] challengeAnswers, ChallengeTO challenge, String newPassword,
			String groupId, Map options)
			throws XmlRpcException;

	public AuthResultTO resetPasswordEx(String sessionId, String username,
			String segmentId, String accountType, String password, ChallengeTO challenge, Map options)
			throws XmlRpcException;

	/**
	 * Carries no password argument, unlike resetPasswordEx.
	 */
	public AuthResultTO resetExternalUserPassword(String sessionId,
			String username, String segmentId, ChallengeTO challenge, String accountType,
			String groupId, Map options)
			throws XmlRpcException;

	public AuthResultTO resetPassword(String sessionId, String username,
			String segmentId, String accountType, String password, Map options)
			throws XmlRpcException;

	public AuthResultTO unlockLoginAccount(String sessionId, String username, 
			String segmentId, String accountType, Map options)
			throws XmlRpcException;

	/**
	 * encryptValue and decryptValue share one shape: a crypto service id, the input bytes, an
	 * algorithm name and options.
	 */
	public byte[] encryptValue(String sessialId, String cryptoServiceId,
			byte[] rawData, String algorithm, Map options)
			throws XmlRpcException;

	public byte[] decryptValue(String sessialId, String cryptoServiceId,
			byte[] encryptedData, String algorithm, Map options)
			throws XmlRpcException;
	
	/**
	 * Overloads of resetPasswordEx, resetExternalUserPassword and resetPassword follow; each
	 * replaces the trailing options map with ResetPasswordParams and keeps the other arguments in
	 * the same order.
	 */
	public AuthResultTO resetPasswordEx(String sessionId, String username,
			String segmentId, String accountType, String password, ChallengeTO challenge, ResetPasswordParams params)
			throws XmlRpcException;

	public AuthResultTO resetExternalUserPassword(String sessionId,
			String username, String segmentId, ChallengeTO challenge, String accountType,
			String groupId, ResetPasswordParams params)
			throws XmlRpcException;

	public AuthResultTO resetPassword(String sessionId, String username,
			String segmentId, String accountType, String password, ResetPasswordParams params)
			throws XmlRpcException;
	
	/**
	 * Takes both the old and new password plus fixedAttrToUpdate and keyId; the Ex form below adds
	 * a ChallengeTO before the options.
	 */
	public AuthResultTO changePasswordWithoutSession(String sessionId, String username,
			String segmentId, String password, String newPassword, String fixedAttrToUpdate,
			String keyId, Map options) 
			throws XmlRpcException;
	
	public AuthResultTO changePasswordExWithoutSession(String sessionId, String username,
			String segmentId, String password, String newPassword, String fixedAttrToUpdate,
			String keyId, ChallengeTO challenge, Map options) 
			throws XmlRpcException;

	/**
	 * The single setOrReset flag picks between two behaviors; challengeAnswers and challenge are
	 * both arrays here, unlike the single ChallengeTO taken elsewhere.
	 */
	public AuthResultTO setPasswordHistory(String sessionId, String username,
			String segmentId, String accountType, boolean setOrReset, String password,
			String[] challengeAnswers, ChallengeTO[] challenge, Map options) 
			throws XmlRpcException;
	
	public ChallengeQuestion[] getUnsetChallengeQuestions(String sessionId, boolean excludeFormChallenge, Map options)
			throws XmlRpcException;
}
