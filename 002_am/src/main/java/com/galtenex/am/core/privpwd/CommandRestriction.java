/*
 * Stores two multi-valued string attributes, allowed commands and denied commands, as a base
 * object of class CommandRestriction. The static definitions, neither of them encrypted, make up
 * the array and map returned to the framework. The getters read the values back by attribute name.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class CommandRestriction extends BaseObject implements IBaseObject {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_ALLOWED_COMMANDS = "AllowedCommands";
    public static final String ATTR_DENIED_COMMANDS = "DeniedCommands";

    /**
     * Both definitions use MULTISTRING with EncryptionFlag.NO, so each attribute holds several
     * plain strings.
     */
    public static final AttributeDefinition DEF_ALLOWED_COMMANDS = new AttributeDefinition(ATTR_ALLOWED_COMMANDS, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_DENIED_COMMANDS = new AttributeDefinition(ATTR_DENIED_COMMANDS, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);

    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]
            { DEF_ALLOWED_COMMANDS, DEF_DENIED_COMMANDS };
    /**
     * The map is built once from the array, so the two stay in step and a new attribute only needs
     * adding to the array.
     */
    public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.CommandRestriction;
    }

    /**
     * Nothing here compares the two lists, so one command may appear in both the allowed and the
     * denied values.
     */
    public String[] getAllowedCommands() {
        return this.getAttributeStringMultiValues(ATTR_ALLOWED_COMMANDS);
    }

    public String[] getDeniedCommands() {
        return this.getAttributeStringMultiValues(ATTR_DENIED_COMMANDS);
    }
}
