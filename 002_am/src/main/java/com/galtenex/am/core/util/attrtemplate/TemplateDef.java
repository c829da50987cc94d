/*
 * Describes one named, labelled template as a list of attribute elements. The reader builds one
 * AttributeDefinition per element, in list order.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.ui.AbstractDefinition;

import java.util.List;

public class TemplateDef extends AbstractDefinition {
	
	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "template";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String getName() {
		return getParam("name");
	}
	
	public String getLabel() {
		return getParam("label");
	}
	
	public List<AttributeDef> getAttributeDefs() {
 		return getElementsByElName(AttributeDef.EL_NAME);
	}
}
