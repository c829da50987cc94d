package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Dummy lookup service which returns the given userId as is with ":" and the
 * {@link IUserStore#DUMMY_USERSTORE_ID dummy userstore prefix} prepended.
 * 
 */
public class DummyLookup 
	implements ILookupHandler
{
	@Override public String lookup(String userId, ICredential context, Map<String,String> params)
	{
		// Result has the form "<DUMMY_USERSTORE_ID>:<userId>"; the credential and params are
		// ignored.
		StringBuffer buf = new StringBuffer(IUserStore.DUMMY_USERSTORE_ID);
		buf.append(":").append(userId);
		return buf.toString();
	}
	
	@Override public void initialize(IServerContext serverContext, IBaseObject module)
	{
	}
}
