/*
 * Defines the attribute template for a single JCE symmetric key, identified by its simple class
 * name. Each DEF_ field fixes one attribute's data type, choice list and default, and the
 * definitions are gathered into an array and a name-keyed map. JceSymmetricKeySet.createKeyInfo
 * requests new KeyInfo objects under this template's id and fills them through the static setters
 * here. The static getters convert the stored strings back into enums or ints.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfo.JceProvider;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfo.Algorithm;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;
import com.galtenex.am.dto.bean.KeyInfo.Mode;
import com.galtenex.am.dto.bean.KeyInfo.Padding;

import java.util.Arrays;
import java.util.Map;

/**
 * Attribute template for JCE (Java Crypto Engine) symmetric keys.
 */
public class JceSymmetricKeyTemplate implements IAttributeTemplate {
	public static final String ATTR_Purpose             = "Purpose";
	public static final String ATTR_Algorithm           = "Algorithm";
	public static final String ATTR_Mode                = "Mode";
	public static final String ATTR_Padding             = "Padding";
	public static final String ATTR_JceProvider         = "JceProvider";
	public static final String ATTR_SecureRandomAlgorithm = "SecureRandomAlgorithm";
	public static final String ATTR_KeyLength           = "KeyLength";
	public static final String ATTR_SaltingScheme       = "SaltingScheme";

	/**
	 * KeyType allows only SecretKey. Its default is given as the name string, whereas the other
	 * enum attributes below use the enum constant itself.
	 */
	public static final AttributeDefinition DEF_KeyType = new AttributeDefinition("KeyType",
			DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new Enum[]{KeyType.SecretKey}).setDefaultValue(KeyType.SecretKey.name());
	/**
	 * AES is the only algorithm choice and also the default.
	 */
	public static final AttributeDefinition DEF_Algorithm = new AttributeDefinition(ATTR_Algorithm,
			DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new Enum[]{Algorithm.AES}).setDefaultValue(Algorithm.AES);
	/**
	 * Mode can be CBC, CFB, OFB or PCBC, and defaults to CBC.
	 */
	public static final AttributeDefinition DEF_Mode = new AttributeDefinition(ATTR_Mode,
			DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new Enum[]{Mode.CBC, Mode.CFB, Mode.OFB, Mode.PCBC}).setDefaultValue(Mode.CBC);
	/**
	 * Padding can be NoPadding or PKCS5Padding, and defaults to PKCS5Padding.
	 */
	public static final AttributeDefinition DEF_Padding = new AttributeDefinition(ATTR_Padding,
			DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new Enum[]{Padding.NoPadding, Padding.PKCS5Padding}).setDefaultValue(Padding.PKCS5Padding);
	/**
	 * Declared with no choice list and no default, so any string value is accepted as defined
	 * here.
	 */
	public static final AttributeDefinition DEF_SecureRandomAlgorithm = new AttributeDefinition(ATTR_SecureRandomAlgorithm,
			DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Choices are the autoboxed Integers 128, 192 and 256, with 128 as the default. getKeyLength
	 * reads the value back as an int.
	 */
	public static final AttributeDefinition DEF_KeyLength = new AttributeDefinition(ATTR_KeyLength,
			DataType.INTEGER, EncryptionFlag.NO, true)
			.setChoiceList(Arrays.asList(128, 192, 256)).setDefaultValue(128);
	/**
	 * Choices come from JceProvider.getAllValues() and no default is set.
	 */
	public static final AttributeDefinition DEF_JceProvider = new AttributeDefinition(ATTR_JceProvider,
			DataType.STRING, EncryptionFlag.NO, false)
			.setChoiceList(JceProvider.getAllValues());
	/**
	 * SHA1_IV is the single choice and the default.
	 */
	public static final AttributeDefinition DEF_SaltingScheme = new AttributeDefinition(ATTR_SaltingScheme,
			DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(Arrays.asList(KeyInfo.SaltingScheme.SHA1_IV)).setDefaultValue(KeyInfo.SaltingScheme.SHA1_IV);

	/**
	 * Lists the eight definitions above. It must follow them and precede the map, because static
	 * fields initialise in textual order.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{
		JceSymmetricKeyTemplate.DEF_KeyType,
		JceSymmetricKeyTemplate.DEF_Algorithm,
		JceSymmetricKeyTemplate.DEF_Mode,
		JceSymmetricKeyTemplate.DEF_Padding,
		JceSymmetricKeyTemplate.DEF_KeyLength,
		JceSymmetricKeyTemplate.DEF_SecureRandomAlgorithm,
		JceSymmetricKeyTemplate.DEF_JceProvider,
		JceSymmetricKeyTemplate.DEF_SaltingScheme};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public JceSymmetricKeyTemplate() {}

	/**
	 * Returns "JceSymmetricKeyTemplate", which JceSymmetricKeySet passes as "_AttrTemplateId".
	 * Renaming the class therefore changes the template id that new keys reference.
	 */
	@Override
	public String getId() { return JceSymmetricKeyTemplate.class.getSimpleName(); }
	@Override
	public EnumConstant.ObjectClass getObjectClass() { return EnumConstant.ObjectClass.KeyInfo; }

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() { return ATTRIBUTE_DEFINITIONS_MAP; }
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() { return ATTRIBUTE_DEFINITIONS; }

	/**
	 * Single write path for the typed setters below. The value is stored as an Object, so enums
	 * and boxed integers arrive as given.
	 */
	protected static void setAttribute(IEditableKeyInfo keyInfo, String attrName, Object value) {
		keyInfo.setAttribute(attrName, value);
	}
	/** Sets Algorithm. */
	public static void setAlgorithm(IEditableKeyInfo keyInfo, Algorithm algo) {
		setAttribute(keyInfo, ATTR_Algorithm, algo);
	}
	/** Sets JCE (Java Crypto Engine) provider. */
	public static void setJceProvider(IEditableKeyInfo keyInfo, String jceProvider) {
		setAttribute(keyInfo, ATTR_JceProvider, jceProvider);
	}
	/** Sets key length. */
	public static void setKeyLength(IEditableKeyInfo keyInfo, int keyLength) {
		// Boxes the int so it passes through the Object-typed setAttribute.
		setAttribute(keyInfo, ATTR_KeyLength, new Integer(keyLength));
	}
	/** Sets Mode. */
	public static void setMode(IEditableKeyInfo keyInfo, Mode mode) {
		setAttribute(keyInfo, ATTR_Mode, mode);
	}
	/** Sets Padding. */
	public static void setPadding(IEditableKeyInfo keyInfo, Padding padding) {
		setAttribute(keyInfo, ATTR_Padding, padding);
	}
	/** Sets salting scheme - defines what algorithm is used to salt the key. */
	public static void setSaltingScheme(IEditableKeyInfo keyInfo, KeyInfo.SaltingScheme saltingScheme) {
		setAttribute(keyInfo, ATTR_SaltingScheme, saltingScheme);
	}
	/** Sets SecureRandomAlgorithm. */
	public static void setSecureRandomAlgorithm(IEditableKeyInfo keyInfo, String secureRandomAlgorithm) {
		setAttribute(keyInfo, ATTR_SecureRandomAlgorithm, secureRandomAlgorithm);
	}
	/** Returns this object's algorithm. */
	public static Algorithm getAlgorithm(IKeyInfo keyInfo) { return Algorithm.valueOf(keyInfo.getAttributeStringValueWithDefault(ATTR_Algorithm)); }
	/** Gets JCE (Java Crypto Engine) provider. */
	public static String getJceProvider(IKeyInfo keyInfo) { return keyInfo.getAttributeStringValueWithDefault(ATTR_JceProvider); }
	/** Gets key length. */
	public static int getKeyLength(IKeyInfo keyInfo) { return keyInfo.getAttributeIntegerValueWithDefault(ATTR_KeyLength); }
	/** Gets Mode, or null if not set. */
	public static Mode getMode(IKeyInfo keyInfo) {
		String modeStr= keyInfo.getAttributeStringValueWithDefault(ATTR_Mode);
		return TypeUtil.stringEmpty(modeStr, true)? null : Mode.valueOf(modeStr.trim());
	}
	/** Gets SaltingScheme */
	public static KeyInfo.SaltingScheme getSaltingScheme(IKeyInfo keyInfo) {
		String saltingSchemeStr= keyInfo.getAttributeStringValueWithDefault(ATTR_SaltingScheme);
		return TypeUtil.stringEmpty(saltingSchemeStr, true)? null : KeyInfo.SaltingScheme.valueOf(saltingSchemeStr.trim());
	}
	/** Gets SecureRandomAlgorithm. */
	public static String getSecureRandomAlgorithm(IKeyInfo keyInfo) { return keyInfo.getAttributeStringValueWithDefault(ATTR_SecureRandomAlgorithm); }
}
