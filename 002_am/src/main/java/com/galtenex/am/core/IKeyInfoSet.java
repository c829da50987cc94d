/*
 * Describes a set of key records as a base object with a handler class. ATTR_KeyProviderId and
 * ATTR_Purpose reuse IKeyInfo's attribute names, and the set's three definitions go into
 * ATTRIBUTE_DEFINITIONS_MAP. The getters expose the active key indexes and convert between an
 * index within the set and a key id.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfoSetTO;

import java.util.Arrays;
import java.util.Map;

public interface IKeyInfoSet extends IBaseObject, IHasHandlerClass {

    public static final String ATTR_KeyProviderId           = IKeyInfo.ATTR_KeyProviderId;
    public static final String ATTR_Purpose                 = IKeyInfo.ATTR_Purpose;
    public static final String _ATTR_ActiveKeyIndexes       = "_ActiveKeyIndexes";

    public static final AttributeDefinition DEF_KeyProviderId = new AttributeDefinition(ATTR_KeyProviderId, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                .setDefaultValue(IKeyProvider.DEFAULT_KEY_PROVIDER_ID);
    /**
     * A multi-string attribute, while getActiveKeyIndexes returns int[].
     */
    public static final AttributeDefinition _DEF_ActiveKeyIndexes = new AttributeDefinition(_ATTR_ActiveKeyIndexes, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * Narrower than IKeyInfo.DEF_Purpose: it offers only three of those six purposes and sets no
     * default.
     */
    public static final AttributeDefinition DEF_Purpose = new AttributeDefinition(ATTR_Purpose, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                .setChoiceList(Arrays.asList(new KeyInfo.Purpose[] {
                KeyInfo.Purpose.AttributeEncryption,
                KeyInfo.Purpose.KeyWrapping,
                KeyInfo.Purpose.General }));

    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
                DEF_KeyProviderId,
                DEF_Purpose,
                _DEF_ActiveKeyIndexes
        };
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public String getKeyProviderId();
    public KeyInfo.Purpose getPurpose();
    public int[] getActiveKeyIndexes();
    public String getFirstAttrTemplateId();
    /**
     * toKeyInfoId and getKeyInfoIndex map between an index and a key id. The boxed Integer return
     * lets getKeyInfoIndex return null.
     */
    public String toKeyInfoId(int index);
    public Integer getKeyInfoIndex(String keyId);
    public KeyInfoSetTO toKeyInfoSetTO();
}
