package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;

/**
 * An instance of this class provides the contextual information that the module handlers of 
 * resources and processes need in order to determine if an access shall be allowed. The 
 * information includes the session of the current task and the resource explicitly specifed 
 * in the request. 
 * 
 */
public class AuthorizationContext implements IAuthorizationContext
{
	private ISession session;
	private Object currentResource;
	private IServerContext serverContext;
	
	@Override
	public ISession getSession()
	{
		return session;
	}
	
	/**
	 * Returns the last resource involved in the task of this context, that is, 
	 * resources are processed in the order of appearance in the request.
	 */
	@Override
	public Object getCurrentResource()
	{
		return currentResource;
	}
	
	public void setCurrentResource(Object currentResource)
	{
		this.currentResource = currentResource;
	}
	
	public void setSession( ISession session )
	{
		this.session = session;
	}
	

	@Override
	public IServerContext getServerContext()
	{
		return serverContext;
	}

	public void setServerContext( IServerContext serverContext )
	{
		this.serverContext = serverContext;
	}

}
