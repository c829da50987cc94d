/*
 * Wraps one choice element, whose value parameter holds either a string choice or a handler class
 * name.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.ui.AbstractDefinition;

public class ChoiceDef extends AbstractDefinition {

	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "choice";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String getValue() {
		return getParam("value");
	}
}
