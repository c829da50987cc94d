/*
 * Declares a biometric vendor as a base object with a handler class and one attribute,
 * BiometricPolicy, which references a policy object. The static definition array and map are
 * shared by all implementations, and getCachedBiometricPolicy resolves that reference.
 */
package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasHandlerClass;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

public interface IBiometricVendor extends IBaseObject, IHasHandlerClass {
	public static final String ATTR_BiometricPolicy = "BiometricPolicy"; 

	/**
	 * As a BASEOBJECT attribute it stores a reference, and the choice list restricts it to
	 * BiometricPolicy objects. The final false argument is passed as given.
	 */
	public static final AttributeDefinition _DEF_BiometricPolicy = new AttributeDefinition(ATTR_BiometricPolicy, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.BiometricPolicy);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { 
			_DEF_BiometricPolicy
			};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public IBiometricPolicy getCachedBiometricPolicy();
}
