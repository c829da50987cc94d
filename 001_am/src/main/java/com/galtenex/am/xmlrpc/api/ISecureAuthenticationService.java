/*
 * XML-RPC contract for session-based authentication. loginEx and reAuthenticate yield an
 * AuthResultTO, verifySession and verifySessionEx check a session, refreshSession renews it, and
 * logout ends it. getAuthenticatedUserInfo reads the user behind the session, filtered by a
 * fixedAttrs template.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Secure AuthenticationService interface
 */
public interface ISecureAuthenticationService {

	/**
	 * loginEx and reAuthenticate share the same argument list, including a UserInfoBean of
	 * attributes placed after the options map.
	 */
	public AuthResultTO loginEx(String sessionId, String username, String password, ChallengeTO challenge,
			Map options, UserInfoBean fixedAttrs)
			throws XmlRpcException;

	public AuthResultTO reAuthenticate(String sessionId, String username, String password, ChallengeTO challenge,
			Map options, UserInfoBean fixedAttrs)
			throws XmlRpcException;

	public boolean logout(String sessionId, Map options)
			throws XmlRpcException;

	/**
	 * verifySession answers with a boolean, while verifySessionEx returns the SessionTO for the
	 * same arguments.
	 */
	public boolean verifySession(String sessionId, Map options)
			throws XmlRpcException;
	
	public SessionTO verifySessionEx(String sessionId, Map options)
			throws XmlRpcException;
	
	public UserInfoBean getAuthenticatedUserInfo(String sessionId, UserInfoBean fixedAttrs,
			Map options)
			throws XmlRpcException;
	
	/**
	 * Refreshes VPN session idle time.
	 * 
	 * @param sessionId Current session id
	 * @param options
	 * @return Refreshed SessionTO
	 * @throws XmlRpcException 
	 */
	public SessionTO refreshSession(String sessionId, Map options) 
			throws XmlRpcException;
}
