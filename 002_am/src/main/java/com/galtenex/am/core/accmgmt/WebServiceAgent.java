/*
 * Application subclass for web service agents that declares no attributes of its own: its
 * definition array is empty, and so is the map built from it. edit() obtains an editable copy
 * through the J2SE server context's update service and server session.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

public class WebServiceAgent extends Application {
	private static final long serialVersionUID = 1L;
	
	// Only attribute definitions local to WebServiceAgent instances
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
	};
	/**
	 * Built from the array above, so it stays in step with it.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.WebServiceAgent;
	}

	
	public WebServiceAgent edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		return (WebServiceAgent) cx.getUpdateService().edit(cx.getServerSession(), this, null);
	}
}
