/*
 * Defines the attribute set for an asymmetric key-pair record kept in a PKCS11 store. Each
 * attribute name constant is paired with an AttributeDefinition that fixes its data type, a
 * required flag, and any allowed choices and default. The definitions are gathered into one array
 * and a name-keyed map, and the template accessors hand these out as they are. Static helpers read
 * and write the certificate and private-key alias attributes on a key info object.
 * Pkcs11KeyProvider reads these aliases and uses the key id when either one is empty.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo.Algorithm;
import com.galtenex.am.dto.bean.KeyInfo.EncodingFormat;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;
import com.galtenex.am.dto.bean.KeyInfo.Mode;
import com.galtenex.am.dto.bean.KeyInfo.Padding;
import com.galtenex.am.dto.bean.KeyInfo.Purpose;

import java.util.Arrays;
import java.util.Map;

public class Pkcs11AsymmetricKeyTemplate implements IAttributeTemplate {
	public final static String ATTR_KeyType = "KeyType";
	public final static String ATTR_Purpose = "Purpose";
	public final static String ATTR_Algorithm = "Algorithm";
	public final static String ATTR_Mode = "Mode";
	public final static String ATTR_Padding = "Padding";
	public final static String ATTR_EncodingFormat = "EncodingFormat";
	public final static String ATTR_SecureRandomAlgorithm = "SecureRandomAlgorithm";
	public final static String ATTR_KeyLength = "KeyLength";
    public final static String ATTR_SaltingScheme = "SaltingScheme";
	
	// ATTR - Pkcs11AsymmetricKeyTemplate
	public final static String ATTR_PrivKeyAlias = "PrivKeyAlias";
	/**
	 * This name and PrivKeyAlias are the token entry names the key pair is looked up under; they
	 * are read only through the static helpers at the end of the class.
	 */
	public final static String ATTR_CertAlias = "CertAlias";
	
	/**
	 * @hide
	 */
	public final static AttributeDefinition DEF_KeyType = new AttributeDefinition(ATTR_KeyType, DataType.STRING, EncryptionFlag.NO, true)
														.setChoiceList(KeyType.KeyPair).setDefaultValue(KeyType.KeyPair.name());
	/**
	 * @hide
	 */
	public final static AttributeDefinition DEF_Purpose = new AttributeDefinition(ATTR_Purpose, DataType.STRING, EncryptionFlag.NO, true)
														.setChoiceList(Arrays.asList(Purpose.General, Purpose.KeyWrapping));
	/**
	 * @hide
	 */
	public final static AttributeDefinition DEF_Algorithm = new AttributeDefinition(ATTR_Algorithm, DataType.STRING, EncryptionFlag.NO, true)
														.setChoiceList(Algorithm.RSA)
														.setDefaultValue(Algorithm.RSA);
	/**
	 * @hide
	 */
	public final static AttributeDefinition DEF_Mode = new AttributeDefinition(ATTR_Mode, DataType.STRING, EncryptionFlag.NO, true)
														.setChoiceList(Mode.NONE, Mode.ECB, Mode.SSL)
														.setDefaultValue(Mode.ECB);
	/**
	 * @hide
	 */
	public final static AttributeDefinition DEF_Padding = new AttributeDefinition(ATTR_Padding, DataType.STRING, EncryptionFlag.NO, true)
														.setChoiceList(Padding.NoPadding, Padding.OAEPWithSHA1AndMGF1Padding, Padding.PKCS1Padding)
														.setDefaultValue(Padding.PKCS1Padding);
	/**
	 * No choice list or default is set, so any string is accepted for this attribute.
	 */
	public final static AttributeDefinition DEF_SecureRandomAlgorithm = new AttributeDefinition(ATTR_SecureRandomAlgorithm, DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * The key length is an INTEGER limited to three sizes, and unlike most definitions above it
	 * has no default value.
	 */
	public final static AttributeDefinition DEF_KeyLength = new AttributeDefinition(ATTR_KeyLength, DataType.INTEGER, EncryptionFlag.NO, false)
															.setChoiceList(Arrays.asList(1024, 2048, 4096));
	/**
	 * @hide
	 */
	public final static AttributeDefinition DEF_EncodingFormat = new AttributeDefinition(ATTR_EncodingFormat, DataType.STRING, EncryptionFlag.NO, true)
														.setChoiceList(EncodingFormat.RAW)
														.setDefaultValue(EncodingFormat.RAW);

	/**
	 * @hide
	 */
	public final static AttributeDefinition DEF_PrivKeyAlias = new AttributeDefinition(ATTR_PrivKeyAlias, DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Neither alias definition sets a default, so an unset alias reaches the provider empty, and
	 * the provider then uses the key id.
	 */
	public final static AttributeDefinition DEF_CertAlias = new AttributeDefinition(ATTR_CertAlias, DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * @hide
	 */
	public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_KeyType, 
		DEF_Purpose, 
		DEF_Algorithm, 
		DEF_Mode, 
		DEF_Padding, 
		DEF_KeyLength, 
		DEF_SecureRandomAlgorithm, 
		DEF_EncodingFormat, 
		DEF_PrivKeyAlias, 
		DEF_CertAlias, 
	};
	/**
	 * @hide
	 */
	public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Pkcs11KeyProvider.getSupportedKeyInfoTemplateIds lists this same simple class name, so
	 * renaming the class changes the id on both sides together.
	 */
	public String getId() {
		// Return the class name of the template.
		return Pkcs11AsymmetricKeyTemplate.class.getSimpleName(); 
	}

	/**
	 * Marks the records this template describes as KeyInfo objects.
	 */
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.KeyInfo;
	}

	/**
	 * Returns the shared static map built from ATTRIBUTE_DEFINITIONS, so it holds the same
	 * definition instances as the array.
	 */
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * The array is a shared static instance, so a change a caller makes to its elements is seen by
	 * every user of the template.
	 */
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	/**
	 * All the setters write through this one path to the editable key info.
	 */
	private static void setAttribute(IEditableKeyInfo keyInfo, String name, Object value) {
		keyInfo.setAttribute(name, value);
	}

	/**
	 * Stores the certificate alias under ATTR_CertAlias; an empty value makes the provider look
	 * the certificate up by key id instead.
	 */
	public static void setCertificateAlias(IEditableKeyInfo keyInfo, String certAlias) {
		setAttribute(keyInfo, ATTR_CertAlias, certAlias);
	}
	
	public static void setPrivateKeyAlias(IEditableKeyInfo keyInfo, String keyAlias) {
		setAttribute(keyInfo, ATTR_PrivKeyAlias, keyAlias);
	}
	
	/**
	 * Reads through the key info's defaulting accessor; the alias definition itself supplies no
	 * default.
	 */
	public static String getCertificateAlias(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_CertAlias);
	}
	
	public static String getPrivateKeyAlias(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_PrivKeyAlias);
	}
}
