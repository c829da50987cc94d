/*
 * Exposes a type's attribute definitions as an array and as a String-keyed map.
 */
package com.galtenex.am.core;

import java.util.Map;

public interface IHasAttributeDefinitions {

	Map<String, IAttributeDefinition> getAttributeDefinitionMap();

	IAttributeDefinition[] getAttributeDefinitions();

}
