/*
 * Describes a resource object with three attributes: target server addresses, a connector
 * reference and launchers. The definitions array, and a name-keyed map built from it, are returned
 * by the BaseObject overrides. The three getters read their values through the same attribute
 * names.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class UCMResource extends BaseObject {
	
	private static final long serialVersionUID = 1L;
	
	public final String ATTR_TARGET_SERVER = "Address";
	public final String ATTR_CONNECTOR = "Connector";
	public final String ATTR_LAUNCHER = "Launcher";

    /**
     * Address and Launcher hold multiple strings, while Connector holds a reference limited to
     * PasswordTargetResource objects; none of the three is encrypted.
     */
    public final AttributeDefinition DEF_TARGET_SERVER = new AttributeDefinition(ATTR_TARGET_SERVER, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true);
    public final AttributeDefinition DEF_CONNECTOR = new AttributeDefinition(ATTR_CONNECTOR, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordTargetResource);
    public final AttributeDefinition DEF_LAUNCHER = new AttributeDefinition(ATTR_LAUNCHER, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true);
    
    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.UCMResource;
    }
    
    /**
     * Instance fields initialize in declaration order, so this array must stay below the
     * definitions it lists, and the map below the array; moving either one up would leave null
     * entries.
     */
    public final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { 
    		DEF_TARGET_SERVER, DEF_CONNECTOR, DEF_LAUNCHER};
    
    public final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = 
            AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
    
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
    
    public String[] getTargetServer () { return getAttributeStringMultiValuesWithDefault(ATTR_TARGET_SERVER); }
    /**
     * Returns the UUID of the referenced connector rather than the connector object itself.
     */
    public String getConnectorUuid () {return getAttributeBaseObjectValueUUID(ATTR_CONNECTOR); }
    public String[] getLauncher () { return getAttributeStringMultiValues(ATTR_LAUNCHER); }
}
