/*
 * Application handler for physical access that declares no attribute definitions and exactly one
 * predefined method, Open.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Class for PhysicalAccess Application definition.
 * 
 * 
 */
public class PhysicalAccessApp implements IApplication.IAppHandler, IApplication.IAppHandler.IHasPredefinedMethods
{

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj)
    {
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
    {
        // Returns null rather than an empty map, as the handler defines no attributes.
        return null;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions()
    {
        // Returns null rather than an empty array, matching the map getter.
        return null;
    }

    //-- [Predefined methods] --
    final static String[] METHODS = new String[] {
        "Open",
    };

    /**
     * Returns the shared METHODS array itself on every call.
     */
    @Override
    public String[] getPredefinedMethods()
    {
        return METHODS;
    }
}
