/*
 * Turns the nested choice elements into a plain array of their values, keeping the order in which
 * the lookup returns them.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.ui.AbstractDefinition;

import java.util.ArrayList;
import java.util.List;

public class StringChoiceListDef extends AbstractDefinition {

	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "string-choice-list";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String getElementIdentifier() {
		return getElementName();
	}
	
	public String[] getChoices() {
		List<ChoiceDef> choices = getElementsByElName(ChoiceDef.EL_NAME);
		
		List<String> result = new ArrayList<String>();
		// A null element list counts as no choices and gives an empty array, which the reader
		// treats as having no string list.
		if (choices != null) {
 			for (ChoiceDef i: choices) {
 				result.add(i.getValue());				
 			}
		}
  		
  		return result.toArray(new String[result.size()]);
	}
}
