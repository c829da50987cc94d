/*
 * Attribute template for KeyInfo objects that describe an asymmetric key pair. It declares each
 * attribute's type, allowed choices and defaults: RSA only, with a KeyPair type and a choice of
 * key lengths. The template is identified by its simple class name, and definitions are available
 * both as an ordered array and as a map by name.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Arrays;
import java.util.Map;

public class JceAsymmetricKeyTemplate implements IAttributeTemplate {
    public static final String ATTR_Purpose = "Purpose";
    public static final String ATTR_Algorithm = "Algorithm";
    public static final String ATTR_Mode = "Mode";
    public static final String ATTR_Padding = "Padding";
    public static final String ATTR_EncodingFormat = "EncodingFormat";

    public static final String ATTR_JceProvider = "JceProvider";
    public static final String ATTR_SecureRandomAlgorithm = "SecureRandomAlgorithm";
    public static final String ATTR_KeyLength = "KeyLength";

    public static final String ATTR_SaltingScheme = "SaltingScheme";

    /**
     * The only allowed type is KeyPair. Its default is stored as the enum's name string, whereas
     * Algorithm, Mode and Padding below pass the enum constant itself.
     */
    public static final AttributeDefinition DEF_KeyType = new AttributeDefinition("KeyType",
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
            .setChoiceList(new Enum[]{com.galtenex.am.dto.bean.KeyInfo.KeyType.KeyPair})
            .setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.KeyType.KeyPair.name());

    /**
     * Purpose is limited to General or KeyWrapping and has no default.
     */
    public static final AttributeDefinition DEF_Purpose = new AttributeDefinition(ATTR_Purpose,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
            .setChoiceList(Arrays.asList(new com.galtenex.am.dto.bean.KeyInfo.Purpose[]{
                    com.galtenex.am.dto.bean.KeyInfo.Purpose.General,
                    com.galtenex.am.dto.bean.KeyInfo.Purpose.KeyWrapping}));

    public static final AttributeDefinition DEF_Algorithm = new AttributeDefinition(ATTR_Algorithm,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
            .setChoiceList(new Enum[]{com.galtenex.am.dto.bean.KeyInfo.Algorithm.RSA})
            .setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.Algorithm.RSA);

    /**
     * NONE is the default; ECB is the only alternative mode.
     */
    public static final AttributeDefinition DEF_Mode = new AttributeDefinition(ATTR_Mode,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
            .setChoiceList(new Enum[]{com.galtenex.am.dto.bean.KeyInfo.Mode.NONE,
                    com.galtenex.am.dto.bean.KeyInfo.Mode.ECB})
            .setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.Mode.NONE);

    /**
     * Three paddings are allowed, and OAEP with SHA-1 and MGF1 is the default.
     */
    public static final AttributeDefinition DEF_Padding = new AttributeDefinition(ATTR_Padding,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
            .setChoiceList(new Enum[]{com.galtenex.am.dto.bean.KeyInfo.Padding.NoPadding,
                    com.galtenex.am.dto.bean.KeyInfo.Padding.OAEPWithSHA1AndMGF1Padding,
                    com.galtenex.am.dto.bean.KeyInfo.Padding.PKCS1Padding})
            .setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.Padding.OAEPWithSHA1AndMGF1Padding);

    /**
     * Free-form string with no choice list and no default, and its last flag is false, unlike the
     * required-looking KeyLength.
     */
    public static final AttributeDefinition DEF_SecureRandomAlgorithm
            = new AttributeDefinition(ATTR_SecureRandomAlgorithm, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * Length must be 1024, 2048 or 4096; the default is 2048.
     */
    public static final AttributeDefinition DEF_KeyLength = new AttributeDefinition(ATTR_KeyLength,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
            .setChoiceList(Arrays.asList(new Integer[]{Integer.valueOf(1024), Integer.valueOf(2048),
                    Integer.valueOf(4096)}))
            .setDefaultValue(2048);

    /**
     * Choices come from every value IKeyInfo.JceProvider reports. No default is set, and the last
     * flag is false as with SecureRandomAlgorithm.
     */
    public static final AttributeDefinition DEF_JceProvider = new AttributeDefinition(ATTR_JceProvider,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
            .setChoiceList(IKeyInfo.JceProvider.getAllValues());

    /**
     * Only these eight definitions are exposed. ATTR_EncodingFormat and ATTR_SaltingScheme are
     * names without a definition in this template.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
            DEF_KeyType,
            DEF_Purpose,
            DEF_Algorithm,
            DEF_Mode,
            DEF_Padding,
            DEF_KeyLength,
            DEF_SecureRandomAlgorithm,
            DEF_JceProvider,
    };

    /**
     * The map is derived from the array, so adding a definition to the array is enough to make it
     * available by name.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
            .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);


    @Override
    public String getId() {
        // Returns "JceAsymmetricKeyTemplate", which identifies this template.
        return JceAsymmetricKeyTemplate.class.getSimpleName();
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.KeyInfo;
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
}
