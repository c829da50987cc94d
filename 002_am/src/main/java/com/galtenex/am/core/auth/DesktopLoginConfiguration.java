/*
 * Declares a module handler whose only configuration is one unencrypted CLOB attribute named
 * Configuration. It exposes that definition as an array and as a map for the module framework, and
 * initialize does nothing, so the handler keeps no state.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Holds the desktop login configuration as a CLOB attribute.
 */
public class DesktopLoginConfiguration implements IModuleHandler, IModuleFeature.IHasAttributeDefinitions, IModuleFeature {

	/**
	 * Fixed object id under which this configuration object is identified.
	 */
	public final static String OBJECT_ID = "DesktopLoginConfiguration";

	public final static String ATTR_Configuration = "Configuration";
	/**
	 * CLOB data type, so the configuration can be large text rather than a short string; it is not
	 * encrypted.
	 */
	public static final AttributeDefinition DEF_Configuration = new AttributeDefinition(
			ATTR_Configuration, AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_Configuration };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
	.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) { }
}
