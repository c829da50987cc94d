package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;

/**
 * it exposes related objects needed to determine an Authorization result.
 */
public interface IAuthorizationContext
{
	/**
	 * an administrator who initiates an administration action
	 */
	ISession getSession();
	/**
	 * the resource currently being authorized
	 */
	Object getCurrentResource();
	/**
	 * Server context for the authorization currently being evaluated.
	 */
	IServerContext getServerContext();
}
