/*
 * Forwards authentication and session calls to the secure authentication service on the shared
 * ProxyImpl's $proxy. Beans passed in are converted to their clientcore form before the call, and
 * results are wrapped back into AuthResultTO, SessionTO or UserInfoBean. The two login calls swap
 * a missing challenge or user bean for a fresh empty one. The remaining calls need their template
 * to be present.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class SecureAuthnSvc implements ISecureAuthenticationService {

	private ProxyImpl impl;

	SecureAuthnSvc(ProxyImpl impl) {
		this.impl = impl;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public AuthResultTO loginEx(String sessionToken, String userId, String password, ChallengeTO challenge, Map options, UserInfoBean userInfo) throws XmlRpcException {

		// XML-RPC carries no null, so a login with no challenge or no user template sends an empty one.
		ChallengeTO c = challenge != null ? challenge : new ChallengeTO();
		UserInfoBean u = userInfo != null ? userInfo : new UserInfoBean();
		// The converted challenge and user bean go out with the plain arguments, and the reply is
		// wrapped in an AuthResultTO.
		return new AuthResultTO(impl.$proxy.getSecureAuthnSvc().loginEx(sessionToken, userId, password, c.convertChallengeTO(), options, u.convertUserInfoBean()));

	}

	@Override
	@SuppressWarnings("rawtypes")
	public AuthResultTO reAuthenticate(String sessionToken, String loginModuleId, String password, ChallengeTO challenge, Map options, UserInfoBean userInfo) throws XmlRpcException {

		// Same empty-bean defaulting as loginEx, but keyed by loginModuleId instead of a user id.
		ChallengeTO c = challenge != null ? challenge : new ChallengeTO();
		UserInfoBean u = userInfo != null ? userInfo : new UserInfoBean();
		return new AuthResultTO(impl.$proxy.getSecureAuthnSvc().reAuthenticate(sessionToken, loginModuleId, password, c.convertChallengeTO(), options, u.convertUserInfoBean()));

	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean logout(String sessionToken, Map options) throws XmlRpcException {

		// The boolean reply is returned directly.
		return impl.$proxy.getSecureAuthnSvc().logout(sessionToken, options);

	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean verifySession(String sessionToken, Map options) throws XmlRpcException {

		return impl.$proxy.getSecureAuthnSvc().verifySession(sessionToken, options);

	}

	@Override
	@SuppressWarnings("rawtypes")
	public SessionTO verifySessionEx(String sessionToken, Map options) throws XmlRpcException {

		// Unlike verifySession, the full reply is wrapped in a SessionTO instead of a plain
		// boolean.
		return new SessionTO(impl.$proxy.getSecureAuthnSvc().verifySessionEx(sessionToken, options));

	}

	@Override
	@SuppressWarnings("rawtypes")
	public UserInfoBean getAuthenticatedUserInfo(String sessionToken, UserInfoBean template, Map options) throws XmlRpcException {

		// This template gets no defaulting, unlike the login calls, so a null template throws
		// NullPointerException before the call.
		return new UserInfoBean(impl.$proxy.getSecureAuthnSvc().getAuthenticatedUserInfo(sessionToken, template.convertUserInfoBean(), options));

	}

	@Override
	@SuppressWarnings("rawtypes")
	public SessionTO refreshSession(String sessionToken, Map options) throws XmlRpcException {

		// The refreshed session reply is wrapped the same way as verifySessionEx.
		return new SessionTO(impl.$proxy.getSecureAuthnSvc().refreshSession(sessionToken, options));

	}

}
