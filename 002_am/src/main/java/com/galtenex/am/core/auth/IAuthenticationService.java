package com.galtenex.am.core.auth;

import com.galtenex.am.IUseCase;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.util.Map;

/**
 * Auth
 * 1.) return an authenticated 'Session', on success
 * 2.) check existing sessions perform operation on existing sessions
 * 3.) non-authenticated login: challenges
 * 
 */
public interface IAuthenticationService extends IUseCase {
	/**
	 * This has the same value as IAuthnRealm.ID_SYSTEM_REALM, "SystemRealm"; interface fields are
	 * implicitly static and final.
	 */
	String DEFAULT_REALM_ID = IAuthnRealm.ID_SYSTEM_REALM;

	/**
	 * Authenticate a user and return the authentication result.
	 * 
	 * @param clientSession, client session, contains audit info.
	 * @param params
	 * @throws AuthenticationException
	 */
	public AuthResult login(ISession clientSession, Map<String, String> params) throws AuthenticationException;

	/**
	 * Performs re-authentication for an existing session
	 * @param clientSession, client session, contains audit info
	 * @param sessionId, target sessionId to be re-authenticated
	 * @param params
	 * @throws AuthenticationException
	 */
	public AuthResult reauthenticate(ISession clientSession, String sessionId, Map<String, String> params) throws AuthenticationException;

	/**
	 * Logout
	 * @param clientSession, client session, contains audit info
	 * @param params
	 */
	public void logout(ISession clientSession, Map<String, String> params);
	
	/**
	 * Verify session
	 * 
	 * @param clientSession, client session, contains audit info
	 * @param params
	 */
	public void verifySession(ISession clientSession, Map<String, String> params);

	/**
	 * Refresh session
	 * 
	 * @param clientSession, client session, contains audit info
	 * @param params
	 */
	public void refreshSession(ISession clientSession, Map<String, String> params);
	
	/**
	 * Invalidate a session.
	 * @param clientSession, client session, contains audit info
	 * @param targetSession, session to be invalidated
	 * @param eventType, event type to record
	 * @param params
	 */
	public void invalidateSession(
				ISession clientSession, 
				ISession targetSession, 
				EnumConstant.EventTypeTO eventType, 
				Map<String, String> params
			);
	
	/**
	 * Pre-authenticate challenge for non-authenticated sessions.
	 * @param userId, the user to authenticate
	 * @param params
	 * @throws AuthenticationException
	 */
	ChallengeTO preauthenticate(String userId, Map<String, String> params) throws AuthenticationException;
}
