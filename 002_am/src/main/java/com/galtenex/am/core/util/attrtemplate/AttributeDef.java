/*
 * Exposes one attribute element of an attribute-template document as typed values. Its parameters
 * are read through the inherited parameter helpers, and its nested choice-list elements through
 * getElementByElName. The array getters return an empty array, and the object getters return null,
 * when the child element is absent.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.ui.AbstractDefinition;

public class AttributeDef extends AbstractDefinition {

	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "attribute";
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public String getName() {
		return getParam("name");
	}
	
	public AttributeTO.DataType getDataType() {
		String dataTypeString = getParam("data-type");
		
		// The text is upper-cased before valueOf, so lower-case text in the file still matches an
		// upper-case constant name. Text that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return AttributeTO.DataType.valueOf(dataTypeString.toUpperCase());
	}
	
	public String getDefaultValue() {
		String value = getParam("default-value");
		// An empty default-value is folded into null, so callers see a single "no default" case.
		if (value != null && value.length() > 0) {
			return value;
		}
		return null;
	}
	
	public Integer getCeiling() {		
		return getParamAsInteger("ceiling");
	}
	
	public boolean isAuditChangeLog() {		
		// Change-log auditing defaults to on when the parameter is missing, unlike encrypted and
		// required, which default to off.
		return getParamAsBoolean("change-log-audit", true);
	}
	
 
	public boolean isEncrypted() {	
		return getParamAsBoolean("encrypted", false);
	}
	
	
	public Integer getFloor() {		 
		return getParamAsInteger("floor");
	}
	
	
 	
	public boolean isRequired() {	
		return getParamAsBoolean("required", false);
	}
	
 	
	public String getEnumClassName() {
		EnumChoiceListDef def = getEnumChoiceListDef();
		if (def != null) {
			return def.getEnum();
		}		
		return null;
	}
	
	
	
	public EnumConstant.ObjectClass getObjectClassForChoiceList() {	 
		ObjectClassChoiceListDef def = getObjectClassChoiceListDef();
		if (def != null) {
			return def.getObjectClass();
		}		
		return null;
	}
	
	public String[] getHandlerClassNames() {
		ObjectClassChoiceListDef def = getObjectClassChoiceListDef();
		if (def != null) {
			return def.getHandlerClassNames();
		}
		return new String[0];
 	}

	public String[] getStringChoiceList() {
		StringChoiceListDef def = getStringChoiceListDef();
		if (def != null) {
			return def.getChoices();
		}
		return new String[0];
	}
	
	public EnumChoiceListDef getEnumChoiceListDef() {
 		return (EnumChoiceListDef) getElementByElName(EnumChoiceListDef.EL_NAME);
	}
	
	public ObjectClassChoiceListDef getObjectClassChoiceListDef() {
 		return (ObjectClassChoiceListDef) getElementByElName(ObjectClassChoiceListDef.EL_NAME);
	}
	
	public StringChoiceListDef getStringChoiceListDef() {
 		return (StringChoiceListDef) getElementByElName(StringChoiceListDef.EL_NAME);
	}
	
}
