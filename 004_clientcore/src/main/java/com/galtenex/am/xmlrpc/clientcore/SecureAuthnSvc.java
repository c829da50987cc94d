/*
 * Client side of a remote authentication service reached over XML-RPC through a shared ApiProxy.
 * Every method follows the same path. It names the remote method as the module prefix plus a dot
 * and the method name, and converts each argument with translateToXmlRpcType in the order the
 * server expects. It then sends the call with execWithTimeout and turns the raw reply into a typed
 * object or a boolean through the proxy. The class and its constructor are package-private, so
 * only code in this package can create one.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

@SuppressWarnings("rawtypes")
class SecureAuthnSvc implements ISecureAuthenticationService {
	
	private final ApiProxy proxy;
	/**
	 * Prefix for every remote method name; with module "auth", loginEx calls "auth.loginEx".
	 */
	private String module;

	SecureAuthnSvc(ApiProxy proxy, String module) {
		this.proxy = proxy;
		this.module = module;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public AuthResultTO loginEx(String sessionToken, String userId, String password, ChallengeTO challenge, Map ext, UserInfoBean userTemplate) throws XmlRpcException {
		// The six arguments are sent by position, so their order here must match the server's
		// loginEx signature; null arguments are handed to translateToXmlRpcType as they are.
		Object result = proxy.execWithTimeout(
				module + ".loginEx",
				new Object[] { 
						proxy.translateToXmlRpcType(sessionToken), 
						proxy.translateToXmlRpcType(userId),
						proxy.translateToXmlRpcType(password),
						proxy.translateToXmlRpcType(challenge),
						proxy.translateToXmlRpcType(ext),
						proxy.translateToXmlRpcType(userTemplate) });
		// The reply is rebuilt as an AuthResultTO; the cast relies on fromXmlRpcType returning
		// that class when given AuthResultTO.class.
		return (AuthResultTO) proxy.fromXmlRpcType(AuthResultTO.class, null, result);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public AuthResultTO reAuthenticate(String sessionToken, String loginModuleId, String password, ChallengeTO challenge, Map ext, UserInfoBean userTemplate) throws XmlRpcException {
		// Same argument layout as loginEx, except that the second argument is a login module id
		// instead of a user id.
		Object result = proxy.execWithTimeout(
				module + ".reAuthenticate",
				new Object[] { 
						proxy.translateToXmlRpcType(sessionToken), 
						proxy.translateToXmlRpcType(loginModuleId),
						proxy.translateToXmlRpcType(password),
						proxy.translateToXmlRpcType(challenge),
						proxy.translateToXmlRpcType(ext),
						proxy.translateToXmlRpcType(userTemplate) });
		return (AuthResultTO) proxy.fromXmlRpcType(AuthResultTO.class, null, result);
	}
	

	@Override
	public boolean logout(String sessionToken, Map ext) throws XmlRpcException {
		Object result = proxy.execWithTimeout(
				module + ".logout",
				new Object[] { 
						proxy.translateToXmlRpcType(sessionToken),
						proxy.translateToXmlRpcType(ext) });
		// logout and verifySession reduce the reply to a boolean through booleanFromXmlRpcType
		// rather than building a transfer object.
		return proxy.booleanFromXmlRpcType(result);
	}

	@Override
	public boolean verifySession(String sessionToken, Map ext)
			throws XmlRpcException {
		Object result = proxy.execWithTimeout(
				module + ".verifySession",
				new Object[] { 
						proxy.translateToXmlRpcType(sessionToken),
						proxy.translateToXmlRpcType(ext) });
		return proxy.booleanFromXmlRpcType(result);
	}
	
	@Override
	public SessionTO verifySessionEx(String sessionToken, Map ext)
			throws XmlRpcException {
		Object result = proxy.execWithTimeout(
				module + ".verifySessionEx",
				new Object[] { 
						proxy.translateToXmlRpcType(sessionToken),
						proxy.translateToXmlRpcType(ext) });
		return (SessionTO) proxy.fromXmlRpcType(SessionTO.class, null, result);
	}

	@Override
	public UserInfoBean getAuthenticatedUserInfo(String sessionToken, UserInfoBean template, Map ext) throws XmlRpcException {
		Object result = proxy.execWithTimeout(
				module + ".getAuthenticatedUserInfo",
				new Object[] { 
						proxy.translateToXmlRpcType(sessionToken),
						proxy.translateToXmlRpcType(template),
						proxy.translateToXmlRpcType(ext) });
		return (UserInfoBean) proxy.fromXmlRpcType(UserInfoBean.class, null, result);
	}

	@Override
	public SessionTO refreshSession(String sessionToken, Map ext)
			throws XmlRpcException {
		Object result = proxy.execWithTimeout(
				module + ".refreshSession",
				new Object[] { 
						proxy.translateToXmlRpcType(sessionToken),
						proxy.translateToXmlRpcType(ext) });
		return (SessionTO) proxy.fromXmlRpcType(SessionTO.class, null, result);
	}
}
