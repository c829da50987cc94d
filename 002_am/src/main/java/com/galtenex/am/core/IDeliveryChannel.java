package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;

import java.util.Map;

/**
 * Presently IDeliveryChannel is not really used and needed, but is here for the sake of completeness and possible
 * extensions in the future.
 */
public interface IDeliveryChannel extends IBaseObject, IHasHandlerClass {

	/**
	 * The only attribute a delivery channel defines is its handler class.
	 */
	public IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			IDeliveryChannel._DEF_HandlerClass
	};

	/**
	 * Name-keyed view of ATTRIBUTE_DEFINITIONS. It is built once when the interface is loaded.
	 */
	Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

}
