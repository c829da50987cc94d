/*
 * Describes the attributes of an asymmetric KeyInfo and offers static accessors for them. Seven
 * AttributeDefinitions fix each attribute's name, data type and encryption flag, plus a boolean
 * that is true for all of them except the two encoded key data ones. Most of them also carry a
 * list of allowed values. The definitions are gathered into an array and a map, which the instance
 * methods return. The static setters write through IEditableKeyInfo.setAttribute and the getters
 * read through IKeyInfo's WithDefault methods, both keyed by the same name constants.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;

import java.util.Arrays;
import java.util.Map;

public class BsafeAsymmetricKeyTemplate implements IAttributeTemplate {

	public static final String ATTR_KeyType = "KeyType";
	public static final String ATTR_Purpose = "Purpose";	
	public static final String ATTR_Transformation = "Transformation";

	public static final String ATTR_KeyLength = "KeyLength";
	public static final String ATTR_SecureRandom = "SRandom";	
	public static final String ATTR_EncodedPublicKeyData = "EncodedPublicKeyData";
	public static final String ATTR_EncodedPrivateKeyData = "EncodedPrivateKeyData";

	/**
	 * KeyPair is the only allowed key type and is also the default; the default is stored as the
	 * enum name, not the enum constant.
	 */
	public static final AttributeDefinition DEF_KeyType = 
		new AttributeDefinition(ATTR_KeyType, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new Enum[] { KeyType.KeyPair })
			.setDefaultValue(KeyType.KeyPair.name());

	public static final AttributeDefinition DEF_Purpose = 
		new AttributeDefinition(ATTR_Purpose, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(Arrays.asList(new KeyInfo.Purpose[] { KeyInfo.Purpose.KeyWrapping, KeyInfo.Purpose.General }));

	public static final AttributeDefinition DEF_Transformation = 
		new AttributeDefinition(ATTR_Transformation, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new String[] { "RSA/PKCS1Block02Pad"});

	/**
	 * The allowed lengths are 1024, 2048 and 4096; unlike KeyType, no default is set here.
	 */
	public static final AttributeDefinition DEF_KeyLength = 
		new AttributeDefinition(ATTR_KeyLength, DataType.INTEGER, EncryptionFlag.NO, true)
			.setChoiceList(Arrays.asList(new Integer[] { 1024, 2048, 4096 }));

	public static final AttributeDefinition DEF_SecureRandom = 
		new AttributeDefinition(ATTR_SecureRandom, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new String[] { "X931Random-6", "HWRandom/SHA1"});

	public static final AttributeDefinition DEF_EncodedPublicKeyData = 
		new AttributeDefinition(ATTR_EncodedPublicKeyData, DataType.STRING, EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_EncodedPrivateKeyData = 
		new AttributeDefinition(ATTR_EncodedPrivateKeyData, DataType.STRING, EncryptionFlag.NO, false);

	/**
	 * Callers of getAttributeDefinitions see the definitions in this order. The map is built from
	 * this same array, so a definition left out of the array appears in neither.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_KeyType,
		DEF_Purpose,
		DEF_Transformation,
		DEF_KeyLength,
		DEF_SecureRandom,
		DEF_EncodedPublicKeyData,
		DEF_EncodedPrivateKeyData
	};
	
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP 
		= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS); 

	/**
	 * The template id is the simple class name, so renaming the class changes the id.
	 */
	public String getId() {
		return BsafeAsymmetricKeyTemplate.class.getSimpleName();
	}

	public ObjectClass getObjectClass() {
		return ObjectClass.KeyInfo;
	}	
	
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	/**
	 * Every static setter writes through this one method; it is protected, so subclasses can use
	 * it too.
	 */
	protected static void setAttribute(IEditableKeyInfo keyInfo, String name, Object value) {
		keyInfo.setAttribute(name, value);
	}

	public static void setTransformation(IEditableKeyInfo keyInfo, String transformation) {
		setAttribute(keyInfo, ATTR_Transformation, transformation);
	}

	public static void setSecureRandom(IEditableKeyInfo keyInfo, String secureRandomForIV) {
		setAttribute(keyInfo, ATTR_SecureRandom, secureRandomForIV);
	}

	/**
	 * Both key encodings are plain STRING attributes whose definitions use EncryptionFlag.NO.
	 */
	public static void setEncodedPublicKeyData(IEditableKeyInfo keyInfo, String keyData) {
		setAttribute(keyInfo, ATTR_EncodedPublicKeyData, keyData);
	}

	public static void setEncodedPrivateKeyData(IEditableKeyInfo keyInfo, String keyData) {
		setAttribute(keyInfo, ATTR_EncodedPrivateKeyData, keyData);
	}

	public static String getTransformation(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_Transformation);
	}

	/**
	 * This class has no setter for key length; callers write it through
	 * IEditableKeyInfo.setAttribute with ATTR_KeyLength.
	 */
	public static int getKeyLength(IKeyInfo keyInfo) {
		return keyInfo.getAttributeIntegerValueWithDefault(ATTR_KeyLength);
	}

	public static String getSecureRandom(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_SecureRandom);
	}

	public static String getEncodedPublicKeyData(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_EncodedPublicKeyData);
	}

	public static String getEncodedPrivateKeyData(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_EncodedPrivateKeyData);
	}
}
