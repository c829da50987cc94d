/*
 * Implements IAuthenticationService by forwarding each call through the shared ApiProxy as an
 * XML-RPC request. Each method builds the remote method name by joining the module prefix, a dot
 * and its own name. It puts its arguments, mostly passed through ApiProxy.translateToXmlRpcType,
 * into a positional array and sends it with execWithTimeout. It then turns the reply into a
 * transfer object, boolean or string with the matching ApiProxy helper. Only the proxy and prefix
 * are kept, so calls need no particular order.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class AuthnSvc implements IAuthenticationService
{
	/**
	 * Every method sends its request through this proxy's execWithTimeout.
	 */
	private ApiProxy proxy;
	/**
	 * Prefix for every remote name; with a module of "auth", login calls "auth.login".
	 */
	private String module;

	/**
	 * Package-private, so only code in this package can create an instance; both arguments are
	 * stored as given, with no null check.
	 */
	AuthnSvc( ApiProxy proxyArg, String moduleArg )
	{
		proxy = proxyArg;
		module = moduleArg;
	}

	public AuthResultTO login( java.lang.String sessionToken,java.lang.String userId,java.lang.String password,java.util.Map params)
		throws XmlRpcException
	{
		// Arguments travel by position, so their order must match the remote method's parameter
		// list; the reply is converted into an AuthResultTO.
		Object result = this.proxy.execWithTimeout( module+".login", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(userId),ApiProxy.translateToXmlRpcType(password),ApiProxy.translateToXmlRpcType(params) } );
		return (AuthResultTO)ApiProxy.fromXmlRpcType(AuthResultTO.class, null, result );
	}

	public AuthResultTO loginEx( java.lang.String sessionToken,java.lang.String userId,java.lang.String password,ChallengeTO challenge,java.util.Map params)
		throws XmlRpcException
	{
		// Same as login, but the challenge is inserted as the fourth of five positional arguments,
		// before params.
		Object result = this.proxy.execWithTimeout( module+".loginEx", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(userId),ApiProxy.translateToXmlRpcType(password),ApiProxy.translateToXmlRpcType(challenge),ApiProxy.translateToXmlRpcType(params) } );
		return (AuthResultTO)ApiProxy.fromXmlRpcType(AuthResultTO.class, null, result );
	}

	public AuthResultTO reAuthenticate( java.lang.String sessionToken,java.lang.String loginModuleId,java.lang.String password,ChallengeTO challenge,java.util.Map params,UserInfoBean template)
		throws XmlRpcException
	{
		// Here the template comes last, after params, while getAuthenticatedUserInfo sends the
		// template before params.
		Object result = this.proxy.execWithTimeout( module+".reAuthenticate", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(loginModuleId),ApiProxy.translateToXmlRpcType(password),ApiProxy.translateToXmlRpcType(challenge),ApiProxy.translateToXmlRpcType(params),ApiProxy.translateToXmlRpcType(template) } );
		return (AuthResultTO)ApiProxy.fromXmlRpcType(AuthResultTO.class, null, result );
	}

	public boolean logout( java.lang.String sessionToken,java.util.Map params)
		throws XmlRpcException
	{
		Object result = this.proxy.execWithTimeout( module+".logout", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(params) } );
		// The raw reply becomes a primitive boolean through booleanFromXmlRpcType rather than a
		// cast.
		return ApiProxy.booleanFromXmlRpcType( result );
	}

	public boolean verifySession( java.lang.String sessionToken,java.util.Map params)
		throws XmlRpcException
	{
		Object result = this.proxy.execWithTimeout( module+".verifySession", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(params) } );
		return ApiProxy.booleanFromXmlRpcType( result );
	}

	public SessionTO verifySessionEx( java.lang.String sessionToken,java.util.Map params)
		throws XmlRpcException
	{
		// Same request shape as verifySession, but the reply is converted into a SessionTO instead
		// of a boolean.
		Object result = this.proxy.execWithTimeout( module+".verifySessionEx", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(params) } );
		return (SessionTO)ApiProxy.fromXmlRpcType(SessionTO.class, null, result );
	}

	public SessionTO refreshSession( java.lang.String sessionToken,java.util.Map params)
		throws XmlRpcException
	{
		Object result = this.proxy.execWithTimeout( module+".refreshSession", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(params) } );
		return (SessionTO)ApiProxy.fromXmlRpcType(SessionTO.class, null, result );
	}

	public UserInfoBean getAuthenticatedUserInfo( java.lang.String sessionToken,UserInfoBean template,java.util.Map params)
		throws XmlRpcException
	{
		Object result = this.proxy.execWithTimeout( module+".getAuthenticatedUserInfo", new Object[]{ ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(template),ApiProxy.translateToXmlRpcType(params) } );
		return (UserInfoBean)ApiProxy.fromXmlRpcType(UserInfoBean.class, null, result );
	}

	public ChallengeTO preauthenticate( java.lang.String loginModuleId,java.util.Map params)
		throws XmlRpcException
	{
		Object result = this.proxy.execWithTimeout( module+".preauthenticate", new Object[]{ ApiProxy.translateToXmlRpcType(loginModuleId),ApiProxy.translateToXmlRpcType(params) } );
		return (ChallengeTO)ApiProxy.fromXmlRpcType(ChallengeTO.class, null, result );
	}

	public boolean isServerStarted( java.util.Map params)
		throws XmlRpcException
	{
		// The only method that sends no session token; params is its single argument.
		Object result = this.proxy.execWithTimeout( module+".isServerStarted", new Object[]{ ApiProxy.translateToXmlRpcType(params) } );
		return ApiProxy.booleanFromXmlRpcType( result );
	}

	public SessionTO[] listPersistentSessions( java.lang.String sessionToken,java.lang.String userStoreId,java.lang.String segmentId,java.lang.String userId,java.util.Map params)
		throws XmlRpcException
	{
		Map props = params;
		// the segment id travels inside the params map
		if ( segmentId != null )
			props.put( "segmentId", segmentId );

		// The three strings go out untranslated and segmentId has no position of its own; the
		// reply is cast straight to Object[], so it must arrive as an array.
		Object[] result = (Object[]) this.proxy.execWithTimeout( module+".listPersistentSessions", new Object[]{ sessionToken, userStoreId, userId, ApiProxy.translateToXmlRpcType(props) } );
		SessionTO[] ret = new SessionTO[ result.length ];

		// Each element is cast to Map and converted into its own SessionTO, so an empty reply
		// gives an empty array of length 0.
		for ( int i = 0; i < ret.length; i++ )
			ret[i] = (SessionTO)ApiProxy.fromXmlRpcType(SessionTO.class, null, (Map) result[ i ] );

		return ret;
	}

	public boolean invalidateSessionByUserUUID( java.lang.String adminSessionToken,java.lang.String userUUID,java.util.Map params)
		throws XmlRpcException
	{
		// adminSessionToken and userUUID go out untranslated; only params passes through
		// translateToXmlRpcType.
		Object result = this.proxy.execWithTimeout( module+".invalidateSessionByUserUUID", new Object[]{ adminSessionToken, userUUID, ApiProxy.translateToXmlRpcType(params) } );
		return ApiProxy.booleanFromXmlRpcType( result );
	}

	public String initContextualToken( java.lang.String agentSessionToken,java.util.Map params)
		throws XmlRpcException
	{
		Object result = this.proxy.execWithTimeout( module+".initContextualToken", new Object[]{ agentSessionToken, ApiProxy.translateToXmlRpcType(params) } );
		// The reply is read as a string through stringFromXmlRpcType.
		return ApiProxy.stringFromXmlRpcType( result );
	}

}
