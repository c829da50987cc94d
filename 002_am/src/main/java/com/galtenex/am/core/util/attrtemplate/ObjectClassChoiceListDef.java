/*
 * Describes a choice list whose options are objects of one ObjectClass, optionally with handler
 * classes listed in a nested handler-class choice list. Like the other choice lists, it is
 * identified by its element name alone.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.ui.AbstractDefinition;

public class ObjectClassChoiceListDef extends AbstractDefinition {
	
	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "objectclass-choice-list";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String getElementIdentifier() {
		return getElementName();
	}
	
	public HandlerClassChoiceListDef getHandlerClassChoiceList() {
 		return (HandlerClassChoiceListDef)getElementByElName(HandlerClassChoiceListDef.EL_NAME);
	}
	
	public EnumConstant.ObjectClass getObjectClass() {
		String string = getParam("objectclass");
		// The objectclass parameter must match a constant name exactly, with no case folding as in
		// AttributeDef's data type; otherwise valueOf throws.
		return EnumConstant.ObjectClass.valueOf(string);
	}
	
	public String[] getHandlerClassNames() {	
		HandlerClassChoiceListDef def = getHandlerClassChoiceList();	
		if (def != null) {
			return def.getHandlerClassNames();
		}
		return new String[0];
	}
}
