/*
 * Groups the template elements defined for one object class, identified by its name parameter,
 * which the reader matches against ObjectClass constants.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.ui.AbstractDefinition;

import java.util.List;

public class ClassDef extends AbstractDefinition {
	
	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "class";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String getName() {
		return getParam("name");
	}
	
	public List<TemplateDef> getTemplates() {
 		return getElementsByElName(TemplateDef.EL_NAME);
	}
}
