package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

/**
 * A named set of attribute definitions for objects of one class; the server adds them to the
 * definitions of that class under the template id.
 */
public interface IAttributeTemplate {

	/**
	 * Together with getObjectClass, says which class's definitions the template's definitions are
	 * added to.
	 */
	public String getId();

	public EnumConstant.ObjectClass getObjectClass();

	/**
	 * The definitions keyed by attribute name.
	 */
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap();

	public IAttributeDefinition[] getAttributeDefinitions();
}
