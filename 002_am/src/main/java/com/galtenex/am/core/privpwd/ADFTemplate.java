package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

/**
 * ESSO application definition file (ADF) template, referred to by a target resource through its
 * "_ADFTemplate" attribute. Its XML is filled with the resource's values to build a dynamic ESSO
 * application.
 */
public class ADFTemplate extends BaseObject implements IBaseObject {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_XML = "xml";

    /**
     * The ADF XML is held as a plain, unencrypted string.
     */
    public static final AttributeDefinition DEF_XML = new AttributeDefinition(ATTR_XML, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] { DEF_XML };

    /**
     * The map is built once from the array. Both are static and returned as they are, so a change
     * made through either affects every template.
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

    /**
     * ADF templates are UCM objects, so they are authorized as such.
     */
    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        // Authorization checks use this class rather than one specific to templates.
        return EnumConstant.ObjectClass.UCMObject;
    }

    /**
     * The ADF XML of the template.
     */
    public String getXml() {
        return this.getAttributeStringValue(ATTR_XML);
    }
}
