/*
 * Gives a linked-connector object its class constant and attribute definitions. It reads three
 * settings from its stored attributes: connector type from "target.resource.handler", connector
 * ids from the multi-valued "connector", and a password-update flag from
 * "IsUpdateTargetServerPassword".
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class UCMLinkedConnector extends BaseObject implements IUCMLinkedConnector {

	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.UCMLinkedConnector;
	}
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		// Returns the shared ATTRIBUTE_DEFINITIONS_MAP itself, not a copy, so callers see the same
		// instance for every object.
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}


	@Override
	public String getConnectorType() {
		return getAttributeStringValueWithDefault("target.resource.handler");
	}

	@Override
	public String[] getConnectorIds() {
		// Reads a multi-valued attribute, so one linked connector can name several connector ids.
		return getAttributeStringMultiValuesWithDefault("connector");
	}


	@Override
	public boolean isUpdateTargetServerPassword() {
		return getAttributeBooleanValueWithDefault("IsUpdateTargetServerPassword");
	}
}
