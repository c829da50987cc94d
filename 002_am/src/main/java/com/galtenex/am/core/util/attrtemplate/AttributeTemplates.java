/*
 * Root of a parsed attribute-templates document. It holds class elements, each looked up by its
 * name parameter. It also supplies the factory that turns element names into the matching
 * definition classes, both during parsing and when two documents are joined.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.dto.ui.AbstractDefinition;
import com.galtenex.am.dto.ui.JoinAction;

import java.util.Set;

public class AttributeTemplates extends AbstractDefinition {
	
	private static final long serialVersionUID = 1L;
	public static final String EL_NAME = "attribute-templates";
	
	public static final Factory factory = new Factory();
			
	/**
	 * Maps each element name to a new, empty definition object. A name with no branch yields null,
	 * so a new element type needs its own branch here.
	 */
	public static class Factory implements AbstractDefinition.Factory {
		/**
		 * Package-private, so code outside the package uses the shared static factory instance.
		 */
		Factory() {}

		public AbstractDefinition createDefinitionInstance(String elementName) {
			AbstractDefinition result = null;
			if (AttributeDef.EL_NAME.equals(elementName)) {
				result = new AttributeDef();
			} else if (AttributeTemplates.EL_NAME.equals(elementName)) {
				result = new AttributeTemplates();
			} else if (ChoiceDef.EL_NAME.equals(elementName)) {
				result = new ChoiceDef();
			} else if (ClassDef.EL_NAME.equals(elementName)) {
				result = new ClassDef();
			} else if (EnumChoiceListDef.EL_NAME.equals(elementName)) {
				result = new EnumChoiceListDef();
			} else if (HandlerClassChoiceListDef.EL_NAME.equals(elementName)) {
				result = new HandlerClassChoiceListDef();
			} else if (ObjectClassChoiceListDef.EL_NAME.equals(elementName)) {
				result = new ObjectClassChoiceListDef();
			} else if (StringChoiceListDef.EL_NAME.equals(elementName)) {
				result = new StringChoiceListDef();
			} else if (TemplateDef.EL_NAME.equals(elementName)) {
				result = new TemplateDef();
			}
			return result;
		}	
	}
	
	public String getElementName() {
		return EL_NAME;
	}
	
	public ClassDef getClass(String name) {
 		return (ClassDef) getElementByName(ClassDef.EL_NAME, name);
	}
	
	public Set<String> getClassNames() {
		return getNamesByElName(ClassDef.EL_NAME);
	}
	
	public <E extends AbstractDefinition> E join(E def, JoinAction joinAction) {
		// Joining always passes this package's factory, so merged elements are created as the
		// types listed above.
		return join(factory, def, joinAction);
	}
	
}
