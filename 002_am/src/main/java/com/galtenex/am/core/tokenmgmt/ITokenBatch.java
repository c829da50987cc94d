/*
 * Describes a batch of tokens by its expiry and manufacture times, its token policy, a static
 * vector and a token attribute template id. Each of these is declared as an attribute definition,
 * and getters are declared for some of them. ATTRIBUTE_DEFINITIONS lists all five definitions, and
 * ATTRIBUTE_DEFINITIONS_MAP is built from that same array. A new attribute must therefore be added
 * to the array for it to appear in the map.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IHasHandlerClass;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;
import java.util.Map;

/**
 * Token batch.
 */
public interface ITokenBatch extends IBaseObject, IEditableBaseObject, IHasHandlerClass {

    public static final String _ATTR_ExpiryTime = "ExpiryTime";

    public static final String _ATTR_ManufactureTime = "ManufactureTime";

    public static final String _ATTR_TokenPolicy = "TokenPolicy";

    public static final String ATTR_StaticVector = "StaticVector";

    /**
     * The stored attribute name is the shortened TokenAttrTmplId, not the constant's own name.
     */
    public static final String ATTR_TokenAttrTemplateId = "TokenAttrTmplId";

    public static final AttributeDefinition _DEF_ExpiryTime =
        new AttributeDefinition(_ATTR_ExpiryTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false);

    public static final AttributeDefinition _DEF_ManufactureTime =
        new AttributeDefinition(_ATTR_ManufactureTime, AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false);

    /**
     * TokenPolicy is a base-object reference restricted to the TokenPolicy object class. It is the
     * only definition here whose fourth argument is true.
     */
    public static final AttributeDefinition _DEF_TokenPolicy =
        new AttributeDefinition(_ATTR_TokenPolicy, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true).
        setObjectClassChoiceList(EnumConstant.ObjectClass.TokenPolicy);

    public static final AttributeDefinition DEF_StaticVector =
        new AttributeDefinition(ATTR_StaticVector, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    public static final AttributeDefinition     DEF_TokenAttrTemplateId =
        new AttributeDefinition(ATTR_TokenAttrTemplateId, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * List of attribute definitions.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS= {
        _DEF_ExpiryTime,
        _DEF_ManufactureTime,
        _DEF_TokenPolicy,
        DEF_StaticVector,
        DEF_TokenAttrTemplateId
    };

    /**
     * Built from ATTRIBUTE_DEFINITIONS when the interface initialises, so it reflects exactly the
     * definitions in that array.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
        AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public Date getExpiryTime();

    /**
     * Get manufacture time
     *
     * @return  The manufacture time.
     */
    public Date getManufactureTime();

    /**
     * Get token policy
     *
     * @return  The token policy.
     */
    public ITokenPolicy getPolicy();

    public String getStaticVector();

}
