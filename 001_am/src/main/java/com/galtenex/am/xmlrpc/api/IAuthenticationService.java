/*
 * Declares the authentication operations: logins, session checks and refresh, user info,
 * challenges and persistent session management. Each takes a trailing Map of extra parameters and
 * can throw XmlRpcException.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IAuthenticationService {

	AuthResultTO login(String userStoreId, String userId, String password,
			Map authConfigParams) throws XmlRpcException;

	/**
	 * Takes the login arguments plus a ChallengeTO.
	 */
	AuthResultTO loginEx(String userStoreId, String userId, String password,
			ChallengeTO challenge, Map authConfigParams)
			throws XmlRpcException;

	AuthResultTO reAuthenticate(String authnTicket, String userUUID,
			String sessionToken, ChallengeTO challenge,
			Map authConfigParams, UserInfoBean authMethod) throws XmlRpcException;

	boolean logout(String sessionToken, Map params) throws XmlRpcException;

	/**
	 * verifySession answers with a boolean, while verifySessionEx below returns a SessionTO.
	 */
	boolean verifySession(String sessionToken, Map params)
			throws XmlRpcException;

	SessionTO verifySessionEx(String sessionToken, Map params)
			throws XmlRpcException;

	SessionTO refreshSession(String sessionToken, Map params)
			throws XmlRpcException;

	/**
	 * Returns UserInfoBean object that has read attributes specified in userTemplate.authAttrs
	 * 
	 * @param userTemplate
	 *            Contains attribute names in <code>userTemplate.authAttrs</code> to read.
	 */
	UserInfoBean getAuthenticatedUserInfo(String sessionToken,
			UserInfoBean userTemplate, Map params) throws XmlRpcException;

	ChallengeTO preauthenticate(String sessionToken, Map params)
			throws XmlRpcException;

	/**
	 * DefHostUrlFactory's recovery probe invokes a remote method named
	 * AuthenticationService.isServerStarted with a one-entry map as its only argument.
	 */
	boolean isServerStarted(Map params) throws XmlRpcException;

	SessionTO[] listPersistentSessions(String userStoreId,
			String segmentId, String userId, String sessionToken, Map params)
			throws XmlRpcException;

	/**
	 * Takes the target's session UUID and a separate admin session token.
	 */
	boolean invalidateSessionByUserUUID(String userSessionUUID, String adminSessionToken, Map params)
			throws XmlRpcException;
}
