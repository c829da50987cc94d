/*
 * Describes the attribute schema of a UCM rule object: two object-reference attributes, one
 * limited to Group objects and one to DynamicCredTag objects, exposed both as an ordered array and
 * as a map keyed by name that is built from that array.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class UCMRule extends BaseObject implements IBaseObject {

	private static final long serialVersionUID = 1L;
	
	public static final AttributeDefinition DEF_GROUP_SELECTION =
		new AttributeDefinition( "groupSelection", AttributeTO.DataType.BASEOBJECT,
				AttributeTO.EncryptionFlag.NO, true ).setObjectClassChoiceList(EnumConstant.ObjectClass.Group);

	public static final AttributeDefinition DEF_DYNAMIC_TAG_SELECTION =
		new AttributeDefinition( "dynamicTagSelection", AttributeTO.DataType.BASEOBJECT,
				AttributeTO.EncryptionFlag.NO, true ).setObjectClassChoiceList(EnumConstant.ObjectClass.DynamicCredTag);
	
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { 
    	DEF_GROUP_SELECTION, DEF_DYNAMIC_TAG_SELECTION  
	}; 
	
	/**
	 * Built once at class load from the array, so a definition added to the array also reaches the
	 * map; both getters hand back these shared static instances.
	 */
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
			AttributeDefinition.arrayAsDefinitionMap( ATTRIBUTE_DEFINITIONS );
	

	public UCMRule() {
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.UCMRule;
	}

}
