/*
 * Forwards dynamic session cookie operations to an Implementer, always the usage-counter one
 * created in init. init must be called before any other method, or impl is still null. A null
 * cookie passed to remove is ignored, and a null token passed to renew is rejected before it
 * reaches the implementer.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.server.IServerContext;

import org.apache.log4j.Logger;

/**
 * Maps dynamic session cookies to session tokens, delegating to an {@link Implementer}.
 */
public class DynamicSessionCookieService
{
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Contract for a cookie strategy; init is called once before any of the other three methods.
	 */
	interface Implementer
	{
		void init(IServerContext cx);
		String getSessionToken(String dynamicCookie);
		void removeDynamicCookie(String cookie);
		String renewDynamicCookie(String currentDynamicCookie, String sessionIid, String sessionToken);
	}
	
	private Implementer impl;
	
	public void init(IServerContext cx)
	{
		impl = new DynSesCookieImpl_UsageCounter();
		
		impl.init(cx);
		logger.info("Initialized DynamicSessionCookieService with impl="+ impl.getClass().getName());
	}
	
	public String getSessionToken(String dynamicCookie)
	{
		return impl.getSessionToken(dynamicCookie);
	}

	public String renewDynamicCookie(String currentDynamicCookie, String sessionIid, String sessionToken)
	{
		if (sessionToken == null)
			throw new RuntimeException("!!!renew null sessionToken");

		return impl.renewDynamicCookie(currentDynamicCookie, sessionIid, sessionToken);
	}

	public void removeDynamicCookie(String cookie)
	{
		// A null cookie is ignored, so the implementer never has to restore a session from null.
		if (cookie == null)
			return;
		impl.removeDynamicCookie(cookie);
	}
}
