/*
 * Names the enum class whose constants form an attribute's choice list. Its identifier is the
 * element name alone, not any parameter value.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.ui.AbstractDefinition;

public class EnumChoiceListDef extends AbstractDefinition {

	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "enum-choice-list";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String getElementIdentifier() {
		return getElementName();
	}
	
	public String getEnum() {
		return getParam("enum");
	}
}
