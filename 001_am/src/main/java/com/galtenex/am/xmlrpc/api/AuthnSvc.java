package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * @see com.galtenex.am.xmlrpc.api.API.Proxy#getAuthnService()
 */
class AuthnSvc implements IAuthenticationService {

	private ProxyImpl proxyImpl;
	
	/**
	 * Every call passes to the clientcore authentication service over the shared proxy and wraps
	 * the clientcore result in the api transfer object.
	 */
	AuthnSvc(ProxyImpl p) {
		super();
		proxyImpl=p;
	}
	
	/**
	 * This functions authenticates the user using username and password, and returns an AuthResultTO instance. 
	 * With this object the client application can check the current state of the login process and verify if the login sequence has been completed or more authentication data are needed from the user. If more data are in fact needed the application can execute the login multiple times until the login process is completed. To start a new login sequence the session token passed as first parameter must be an empty string.
     * During the login process the application can also check the current stage of the login and the selector pairs that have been returned. This is useful for the case when the login sequence uses authentication challenges.
	 */
	public AuthResultTO login(String sessionToken, String userId, String userSecret, Map properties) throws XmlRpcException {
		// An empty sessionToken starts a new login sequence; keep passing the returned token until
		// the result shows the login is complete.
		com.galtenex.am.xmlrpc.clientcore.AuthResultTO authResult =
				proxyImpl.$proxy.getAuthnService().login(sessionToken, userId, userSecret, properties);		
		return new AuthResultTO(authResult);
	}

	/**
	 * This method adds challenge information to the login sequence.
	 */
	public AuthResultTO loginEx(String sessionToken,
			String loginModuleId, String result, ChallengeTO challenge,
			Map properties) throws XmlRpcException {
		// challenge is converted before the call, so a null challenge throws NullPointerException
		// here and never reaches the server.
		com.galtenex.am.xmlrpc.clientcore.AuthResultTO authResult =
				proxyImpl.$proxy.getAuthnService()
					.loginEx(sessionToken, loginModuleId, result, challenge.convertChallengeTO(), properties);		
		return new AuthResultTO(authResult);
	}

	/**
	 * This method starts a new authentication process within a valid session context. As in the previous case the application can check the login progress, walk through the login stages and eventually return challenges.
     * For reauthentication the user UUID must be set in the user template bean provided as parameter.
	 */
	public AuthResultTO reAuthenticate(
			String sessionToken,
			String loginModuleId, String result, ChallengeTO challenge,
			Map properties, UserInfoBean userTemplate) throws XmlRpcException {
		// Both challenge and userTemplate are converted first, so neither may be null; the
		// template must carry the user UUID.
		com.galtenex.am.xmlrpc.clientcore.AuthResultTO authResult =
				proxyImpl.$proxy.getAuthnService()
					.reAuthenticate(
							sessionToken, loginModuleId, 
							result, challenge.convertChallengeTO(), 
							properties, userTemplate.convertUserInfoBean());
		return new AuthResultTO(authResult);
	}

	/**
	 * This method invalidates the session represented by the specified session token.
	 */
	public boolean logout(String sessionToken, Map properties) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthnService().logout(sessionToken, properties);
	}

	/**
	 * This method verifies if a session is still valid. It can be used by the client applications to check the validity of a session token.
	 */
	public boolean verifySession(String sessionToken, Map properties) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthnService().verifySession(sessionToken, properties);
	}

	/**
	 * This methods performs the same functions as verifySession but returns additional session informations.
	 */
	public SessionTO verifySessionEx(String sessionToken, Map properties) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.SessionTO s =
				proxyImpl.$proxy.getAuthnService().verifySessionEx(sessionToken, properties);
		return new SessionTO(s);
	}

	/**
	 * This method allows to refresh the timeout session. It can be useful to avoid that a session times out prematurely.
	 */
	public SessionTO refreshSession(String sessionToken, Map properties) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.SessionTO s =
				proxyImpl.$proxy.getAuthnService().refreshSession(sessionToken, properties);
		return new SessionTO(s);
	}

	/**
	 * This method is possible to return more detailed information on the current authenticated user using the given SessionToken.
     * A template object allows to setup the information to return on the authenticated user.
     */
	public UserInfoBean getAuthenticatedUserInfo(
			String sessionToken, UserInfoBean userTemplate,
			Map properties) throws XmlRpcException {
		// A null userTemplate throws NullPointerException in the conversion before any call is
		// made.
		com.galtenex.am.xmlrpc.clientcore.UserInfoBean ui =
				proxyImpl.$proxy.getAuthnService()
					.getAuthenticatedUserInfo(sessionToken, userTemplate.convertUserInfoBean(), properties);
		return new UserInfoBean(ui);
	}

	/**
	 * The preauthenticate function goes through the pre authentication phase for the specified login module and returns an instance of ChallengeTO with the data that has been obtained. 
	 * On preauthentication phase, user credentials are not provided (if provided also then ignored). 
     * Parameter loginModuleId represents the fully qualified name of a login module.
     * The properties parameter is used to pass request properties like cookies and request headers coming from the client.
     * One of the possible parameters that can be passed in properties is the preAuthenticationStage which can be set to values from 1 up to the number of authentication stages that have been configured.
	 */
	public ChallengeTO preauthenticate(String loginModuleId, Map properties) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ChallengeTO c =
				proxyImpl.$proxy.getAuthnService().preauthenticate(loginModuleId, properties);
		return new ChallengeTO(c);
	}


	/**
	 * Check if the server is fully started
	 */
	public boolean isServerStarted(Map properties) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthnService().isServerStarted(properties);
	}

	public SessionTO[] listPersistentSessions(String sessionToken, String datastore, String domain, String userId,
			Map properties) throws XmlRpcException {
		// SessionTO.readSessionTOs converts the whole clientcore array in one step.
		com.galtenex.am.xmlrpc.clientcore.SessionTO[] sessionTOs = 
				proxyImpl.$proxy.getAuthnService().listPersistentSessions( sessionToken, datastore, domain, userId, properties );
		return SessionTO.readSessionTOs(sessionTOs);
	}

	public boolean invalidateSessionByUserUUID(String adminSessionToken, String userUUID, Map properties) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthnService().invalidateSessionByUserUUID(adminSessionToken, userUUID, properties);
	}
}
