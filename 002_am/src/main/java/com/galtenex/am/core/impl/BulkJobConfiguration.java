/*
 * Predefined handler for the BulkJob configuration. It has a single attribute, TimeRestriction,
 * which refers to a TimeRestriction object. getTimeRestrictionId turns the stored UUID into an
 * object id through the cached object repository. isFulfilled uses that id to get the
 * TimeRestriction module handler and asks whether the restriction is currently met. When no
 * restriction is configured, jobs are never held back.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.accmgmt.IAccessRestrictionHandler;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * The predefined configuration of {@link EnumConstant.ObjectClass#BulkJob}.
 */
public class BulkJobConfiguration implements IModuleHandler, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IUniqueInstance {
	/** The name of the built-in instance of this object class. */
	final public static String OBJECT_ID = "BulkJobConfiguration";

	// Attribute names
	final public static String ATTR_TimeRestriction = "TimeRestriction";
	
	// Attribute definitions
	final public static AttributeDefinition DEF_TimeRestriction = new AttributeDefinition(ATTR_TimeRestriction, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.TimeRestriction);
    
    // metadata
	final public static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_TimeRestriction
	};
	/**
	 * Built from the array above, so both accessors expose the same definitions.
	 */
	final public static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        // do nothing
    }

    /**
     * Returns null when no restriction is configured. Throws ObjectNotFound when a UUID is stored
     * but the cache gives no id, or an empty one, for it.
     */
    public static String getTimeRestrictionId(IServerContext serverContext, IConfiguration config) {
    	String timeUUID = config.getAttributeBaseObjectValueUUID(ATTR_TimeRestriction);
    	if (timeUUID == null) {
    		return null;
    	}
    	String id = serverContext.getCachedObjectRepository().getId(timeUUID);
    	if (TypeUtil.stringEmpty(id, false)) {
    		throw new QueryException.ObjectNotFound("Time restriction policy cannot be found for UUID=" + timeUUID);
    	}
    	return id;
    }

	/**
	 * Returns true when no restriction is set. Otherwise the handler must implement
	 * IAccessRestrictionHandler, and the check is made with null for all of its other arguments.
	 */
	public static boolean isFulfilled(IServerContext serverContext, IConfiguration config) {
    	String timeId = getTimeRestrictionId(serverContext, config);
    	if (timeId == null) {
    		return true;
    	}
    	
    	IAccessRestrictionHandler h = (IAccessRestrictionHandler) serverContext.getModuleHandler(EnumConstant.ObjectClass.TimeRestriction, timeId);
    	return h.isFulfilled(serverContext, null, null, null, null);
    }
}
