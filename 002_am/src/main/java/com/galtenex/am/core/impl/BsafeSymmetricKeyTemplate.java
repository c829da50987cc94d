/*
 * Describes the attributes of a symmetric KeyInfo and offers static accessors for them. Six
 * AttributeDefinitions fix each attribute's name, data type and encryption flag, plus a boolean
 * that is false only for the encoded key data. Most also carry an allowed-value list, and key
 * type, salting scheme and IV random source have defaults. The definitions are collected into an
 * array and a map returned by the instance methods. Static setters and getters use the same name
 * constants, and getSaltingScheme turns the stored string back into a KeyInfo.SaltingScheme.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;

import java.util.Arrays;
import java.util.Map;

public class BsafeSymmetricKeyTemplate implements IAttributeTemplate {

	public static final String ATTR_KeyType = "KeyType";
	public static final String ATTR_Purpose = "Purpose";	
	public static final String ATTR_Transformation = "Transformation";
	public static final String ATTR_KeyLength = "KeyLength";
	public static final String ATTR_SaltingScheme = "SaltingScheme";
	public static final String ATTR_SecureRandomForIV = "SRandomIV";	
	public static final String ATTR_EncodedKeyData = "EncodedKeyData";
	
	/**
	 * SecretKey is the only allowed key type and is also the default, stored as its enum name.
	 */
	public static final AttributeDefinition DEF_KeyType = 
		new AttributeDefinition(ATTR_KeyType, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new Enum[] { KeyType.SecretKey })
			.setDefaultValue(KeyType.SecretKey.name());
	
	/**
	 * Four transformations are allowed: AES and 3DES_EDE, each in CBC and CFB mode with the same
	 * padding.
	 */
	public static final AttributeDefinition DEF_Transformation = 
		new AttributeDefinition(ATTR_Transformation, DataType.STRING, EncryptionFlag.NO, true)
		.setChoiceList(new String[] {
			"AES/CBC/PKCS5Padding", 
			"AES/CFB/PKCS5Padding"
			,
			"3DES_EDE/CBC/PKCS5Padding", 
			"3DES_EDE/CFB/PKCS5Padding"
		});
	
	/**
	 * One list of lengths is shared by every transformation; the definition does not pair a
	 * particular length with a particular transformation.
	 */
	public static final AttributeDefinition DEF_KeyLength = 
		new AttributeDefinition(ATTR_KeyLength, DataType.INTEGER, EncryptionFlag.NO, true)
			.setChoiceList(Arrays.asList(new Integer[] { 
					128, 
					168,
					192, 
					256 
			}));
	
	/**
	 * The choices and the default are enum names, which lets getSaltingScheme rebuild the constant
	 * with valueOf; the default is SHA1_IV_XOR.
	 */
	public static final AttributeDefinition DEF_SaltingScheme = 
		new AttributeDefinition(ATTR_SaltingScheme, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new String[] { 
				KeyInfo.SaltingScheme.SHA1_IV.name(),
				KeyInfo.SaltingScheme.SHA1_IV_XOR.name() 
			})
			.setDefaultValue(KeyInfo.SaltingScheme.SHA1_IV_XOR.name());

	
	public static final AttributeDefinition DEF_SecureRandomForIV = 
		new AttributeDefinition(ATTR_SecureRandomForIV, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new String[] { "MD5Random", "SHA1Random", "X931Random-6" })
			.setDefaultValue("SHA1Random");
	
	public static final AttributeDefinition DEF_EncodedKeyData = 
		new AttributeDefinition(ATTR_EncodedKeyData, DataType.STRING, EncryptionFlag.NO, false);
	
	/**
	 * Callers of getAttributeDefinitions see the definitions in this order, and the map below is
	 * built from this same array.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS =  new IAttributeDefinition[] {
		DEF_KeyType,
		DEF_Transformation,
		DEF_KeyLength,
		DEF_SaltingScheme,
		DEF_SecureRandomForIV,
		DEF_EncodedKeyData
	};
	
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP 
		= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS); 

	/**
	 * The template id is the simple class name, so renaming the class changes the id.
	 */
	public String getId() {
		return BsafeSymmetricKeyTemplate.class.getSimpleName();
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
	
	protected static void setAttribute(IEditableKeyInfo keyInfo, String name, Object value) {
		keyInfo.setAttribute(name, value);
	}

	/**
	 * The int is boxed to an Integer when passed as the Object value.
	 */
	public static void setKeyLength(IEditableKeyInfo keyInfo, int keyLength) {
		setAttribute(keyInfo, ATTR_KeyLength, keyLength);
	}

	public static void setTransformation(IEditableKeyInfo keyInfo, String transformation) {
		setAttribute(keyInfo, ATTR_Transformation, transformation);
	}
	
	public static void setSaltingScheme(IEditableKeyInfo keyInfo, KeyInfo.SaltingScheme saltingScheme) {
		setAttribute(keyInfo, ATTR_SaltingScheme, saltingScheme);
	}

	public static void setSecureRandomForIV(IEditableKeyInfo keyInfo, String secureRandomForIV) {
		setAttribute(keyInfo, ATTR_SecureRandomForIV, secureRandomForIV);
	}

	public static void setEncodedKeyData(IEditableKeyInfo keyInfo, String keyData) {
		setAttribute(keyInfo, ATTR_EncodedKeyData, keyData);
	}

	public static String getTransformation(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_Transformation);
	}

	public static int getKeyLength(IKeyInfo keyInfo) {
		return keyInfo.getAttributeIntegerValueWithDefault(ATTR_KeyLength);
	}
	
	/**
	 * For example, a stored " SHA1_IV " is trimmed and gives SaltingScheme.SHA1_IV. A value that
	 * TypeUtil.stringEmpty reports as empty returns null. A name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	public static KeyInfo.SaltingScheme getSaltingScheme(IKeyInfo keyInfo) {
		String val = keyInfo.getAttributeStringValueWithDefault(ATTR_SaltingScheme); 
		if(TypeUtil.stringEmpty(val, true)) 
			return null;
		return KeyInfo.SaltingScheme.valueOf(val.trim());
	}

	public static String getSecureRandomForIV(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_SecureRandomForIV);
	}
	
	/**
	 * Returns the stored encoded string as is; nothing here decodes it.
	 */
	public static String getEncodedKeyData(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_EncodedKeyData);
	}

}
