package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Application handler whose initialize does nothing and whose two attribute definition getters
 * both return null; it keeps no state.
 */
public class BizApp implements IApplication.IAppHandler
{
	@Override
	public void initialize( IServerContext ctx, IBaseObject baseObj )
	{}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return null;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return null;
	}

}
