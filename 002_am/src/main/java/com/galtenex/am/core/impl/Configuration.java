/*
 * Wraps a base object of the Configuration object class. It only overrides getObjectClass;
 * everything else is inherited from BaseObject.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IHasHandlerClass;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

/**
 * Wrapper of the configuration objects.
 * 
 * @see IEditableConfiguration
 */
public class Configuration extends BaseObject implements IEditableConfiguration, IHasHandlerClass, IHasTO {
	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Configuration;
	}
}
