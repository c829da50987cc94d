/*
 * Defines the delivery-channel object type: it reports a fixed object class and shared
 * attribute-definition tables, and gets an editable copy of itself from the update service, using
 * the session of the singleton J2SE server context.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableDeliveryChannel;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

public class DeliveryChannel extends BaseObject implements IEditableDeliveryChannel {

    private static final long serialVersionUID = 1L;

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.DeliveryChannel;
    }

	public IEditableDeliveryChannel edit() {
	    BaseServerContext cx=J2seServerContext.getInstance();
		// The update service's result is cast, so a non-delivery-channel result throws
		// ClassCastException here.
		return (IEditableDeliveryChannel)getUpdateService().edit(cx.getServerSession(), this, null);
	}

}
