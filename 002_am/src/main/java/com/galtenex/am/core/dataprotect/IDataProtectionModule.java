/*
 * Declares the one attribute a data protection module carries, PreloadKeys, an unencrypted boolean
 * defaulting to false, and publishes it both as an array and as a name-keyed map;
 * DataProtectionService preloads keys for modules that have it set.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

public interface IDataProtectionModule extends IBaseObject {

	public static final String ATTR_PreloadKeys = "PreloadKeys";
	static final AttributeDefinition DEF_PreloadKeys = new AttributeDefinition(ATTR_PreloadKeys, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(Boolean.FALSE);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = 
			new IAttributeDefinition[] { DEF_PreloadKeys };
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = 
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

}
