package com.galtenex.am.core.impl;

import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ConditionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

/**
 * It is a wrapper class around {@link BaseObject} corresponding to the object class
 * {@link EnumConstant.ObjectClass#Condition}.
 */
public class Condition extends BaseObject {
	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Condition;
	}
	
	@Override
	public BaseObjectTO toBaseObjectTO() {
		// toBaseObjectTO and toTO build the same ConditionTO from base data only.
		BaseObjectTO bto = super.toBaseObjectTO();
		return new ConditionTO(bto);
	}

	@Override
	public ConditionTO toTO() {
		// Calls the superclass directly, so the result matches toBaseObjectTO.
		BaseObjectTO bto = super.toBaseObjectTO();
		return new ConditionTO(bto);
	}
}
