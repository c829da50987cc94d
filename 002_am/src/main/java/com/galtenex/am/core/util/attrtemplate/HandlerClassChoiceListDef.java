/*
 * Collects the value of each nested choice element as a class name, in the order the element
 * lookup returns them. The reader loads each name with Class.forName, so each must be fully
 * qualified.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.ui.AbstractDefinition;

import java.util.ArrayList;
import java.util.List;

public class HandlerClassChoiceListDef extends AbstractDefinition {
	 
	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "handlerclass-choice-list";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String[] getHandlerClassNames() {
		List<String> result = new ArrayList<String>();   
		List<ChoiceDef> choices = getElementsByElName(ChoiceDef.EL_NAME);		
		for (ChoiceDef i: choices) {
			result.add(i.getValue());				
		}
		return result.toArray(new String[result.size()]);
	}


}
