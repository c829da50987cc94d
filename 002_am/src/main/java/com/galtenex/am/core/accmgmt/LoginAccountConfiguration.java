/*
 * Module handler for login account configuration that holds one attribute definition,
 * UsableLoginAccountStatus, and exposes it both as an array and as a name-keyed map; all its state
 * is static.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Handler Module to hold configuration for login accounts.
 */
public class LoginAccountConfiguration implements IModuleHandler, IModuleFeature.IUniqueInstance, IModuleFeature.IHasAttributeDefinitions
{

    public static final String OBJECT_ID = "LoginAccountConfiguration";

    /**
     * Needs no setup, as nothing here depends on the context or base object.
     */
    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj)
    {
        
    }


    /**
     * Multi-valued string attribute whose choices are every object status string and whose default
     * is the statuses tied to the LoginAccount object class.
     */
    public static final IAttributeDefinition DEF_UsableLoginAccountStatus = new AttributeDefinition("UsableLoginAccountStatus", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true)
            .setChoiceList(EnumConstant.ObjectStatus.allStringValues()).setDefaultValue(EnumConstant.ObjectStatus.stringValues(EnumConstant.ObjectClass.LoginAccount));
    

    
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
        DEF_UsableLoginAccountStatus
    };

    /**
     * Built once from the array; both getters return these same shared static instances.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
    {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

   
    @Override
    public IAttributeDefinition[] getAttributeDefinitions()
    {
        return ATTRIBUTE_DEFINITIONS;
    }


}
