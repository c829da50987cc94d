/*
 * Describes the attribute set of a symmetric key record and gives static helpers that write and
 * read those attributes on a key info object. Each attribute definition fixes a name, a string
 * data type, no encryption, a required flag and, where given, the allowed choices and a default.
 * The definitions array feeds the name-keyed map the template returns. The getters parse stored
 * strings back into enum values or fall back to the key id.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.JcprovUtil;

import java.util.Arrays;
import java.util.Map;

public class JcprovSymmetricKeyTemplate implements IAttributeTemplate {

    public final static String MECHANISM_AES_CBC_PKCS5Padding = "AES_CBC_PKCS5Padding";

    public final static String ATTR_KeyType = "KeyType";
    public final static String ATTR_Purpose = "Purpose";
    public final static String ATTR_Mechanism = "Mechanism";
    public final static String ATTR_EncodingFormat = "EncodingFormat";
    public final static String ATTR_SaltingScheme = "SaltingScheme";
    public final static String ATTR_KeyLabel = "KeyLabel";

    /**
     * The only allowed choice is also the default, so a record built from this template can name
     * no other key type.
     */
    public final static AttributeDefinition DEF_KeyType = new AttributeDefinition(ATTR_KeyType, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(new Enum[] { com.galtenex.am.dto.bean.KeyInfo.KeyType.SecretKey }).setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.KeyType.SecretKey.name());
    public final static AttributeDefinition DEF_Purpose = new AttributeDefinition(ATTR_Purpose, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(Arrays.asList(com.galtenex.am.dto.bean.KeyInfo.Purpose.AttributeEncryption, com.galtenex.am.dto.bean.KeyInfo.Purpose.KeyWrapping, com.galtenex.am.dto.bean.KeyInfo.Purpose.General));
    public final static AttributeDefinition DEF_Mechanism = new AttributeDefinition(ATTR_Mechanism, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(new String[] { MECHANISM_AES_CBC_PKCS5Padding }).setDefaultValue(MECHANISM_AES_CBC_PKCS5Padding);
    /**
     * Two salting schemes are offered by name, and the XOR variant is declared as the default.
     */
    public final static AttributeDefinition DEF_SaltingScheme = new AttributeDefinition(ATTR_SaltingScheme, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(new String[] { com.galtenex.am.dto.bean.KeyInfo.SaltingScheme.SHA1_IV.name(), com.galtenex.am.dto.bean.KeyInfo.SaltingScheme.SHA1_IV_XOR.name() }).setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.SaltingScheme.SHA1_IV_XOR.name());
    public final static AttributeDefinition DEF_EncodingFormat = new AttributeDefinition(ATTR_EncodingFormat, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(new Enum[] { com.galtenex.am.dto.bean.KeyInfo.EncodingFormat.RAW }).setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.EncodingFormat.RAW);
    /**
     * The label is the one definition here marked not required, and it has no choices or default;
     * getKeyLabel supplies the fallback instead.
     */
    public final static AttributeDefinition DEF_KeyLabel = new AttributeDefinition(ATTR_KeyLabel, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
    	DEF_KeyType, DEF_Mechanism, DEF_SaltingScheme, DEF_EncodingFormat, DEF_KeyLabel
    };

    /**
     * Built once at class load from the array above, so a definition added to that array reaches
     * the map as well.
     */
    public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public String getId() {
    	// The template id is the simple class name, so renaming the class changes the id.
    	return JcprovSymmetricKeyTemplate.class.getSimpleName();
    }

    public EnumConstant.ObjectClass getObjectClass() {
    	return EnumConstant.ObjectClass.KeyInfo;
    }

    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
    	return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
    	return ATTRIBUTE_DEFINITIONS;
    }

    /**
     * Single write point used by the public setters; values are passed through as given, enum
     * objects included.
     */
    protected static void setAttribute(IEditableKeyInfo keyInfo, String name, Object value) {
    	keyInfo.setAttribute(name, value);
    }

    public static void setMechanism(IEditableKeyInfo keyInfo, JcprovUtil.Mechanism algo) {
    	setAttribute(keyInfo, ATTR_Mechanism, algo);
    }

    public static void setSaltingScheme(IEditableKeyInfo keyInfo, com.galtenex.am.dto.bean.KeyInfo.SaltingScheme saltingScheme) {
    	setAttribute(keyInfo, ATTR_SaltingScheme, saltingScheme);
    }

    public static void setKeyLabel(IEditableKeyInfo keyInfo, String keyAlias) {
    	setAttribute(keyInfo, ATTR_KeyLabel, keyAlias);
    }

    public static JcprovUtil.Mechanism getMechanism(IKeyInfo keyInfo) {
    	// The stored or default string must equal a Mechanism constant name exactly, since valueOf
    	// does no trimming and throws IllegalArgumentException on any other text.
    	return JcprovUtil.Mechanism.valueOf(keyInfo.getAttributeStringValueWithDefault(ATTR_Mechanism));
    }

    public static com.galtenex.am.dto.bean.KeyInfo.SaltingScheme getSaltingScheme(IKeyInfo keyInfo) {
    	String saltingSchemeName = keyInfo.getAttributeStringValueWithDefault(ATTR_SaltingScheme);
    	// An empty name yields null instead of an exception; a non-empty one is trimmed before
    	// parsing, so " SHA1_IV " becomes SHA1_IV.
    	if( TypeUtil.stringEmpty(saltingSchemeName, true) ) return null;
    	return com.galtenex.am.dto.bean.KeyInfo.SaltingScheme.valueOf(saltingSchemeName.trim());
    }

    public static String getKeyLabel(IKeyInfo keyInfo) {
    	String label = keyInfo.getAttributeStringValueWithDefault(ATTR_KeyLabel);
    	// When no label is set, the key's id is returned in its place.
    	if( TypeUtil.stringEmpty(label, true) ) return keyInfo.getId();
    	else return label;
    }

}
