/*
 * Describes the attributes of a secret key object of class KeyInfo and offers static helpers that
 * write and read those attributes on a key info object. The static block builds one
 * AttributeDefinition per attribute, fixing its data type, encryption flag, allowed choices and,
 * for most of them, a default value. These definitions are gathered into an ordered array and a
 * name-keyed map, which the IAttributeTemplate methods hand out unchanged. The setters all route
 * through setAttribute using the ATTR_ name constants. The getters read the same names back and
 * turn stored strings into enums where needed.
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
import com.galtenex.am.dto.bean.KeyInfo.Algorithm;
import com.galtenex.am.dto.bean.KeyInfo.EncodingFormat;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;
import com.galtenex.am.dto.bean.KeyInfo.Mode;
import com.galtenex.am.dto.bean.KeyInfo.Padding;
import com.galtenex.am.dto.bean.KeyInfo.SaltingScheme;

import java.util.Arrays;
import java.util.Map;

public class Pkcs11SymmetricKeyTemplate implements IAttributeTemplate {
	public static final String ATTR_KeyType = "KeyType";
	public static final String ATTR_Purpose = "Purpose";
	public static final String ATTR_Algorithm = "Algorithm";
	public static final String ATTR_Mode = "Mode";
	public static final String ATTR_Padding = "Padding";
	public static final String ATTR_EncodingFormat = "EncodingFormat";
	public static final String ATTR_SecureRandomAlgorithm = "SecureRandomAlgorithm";
	public static final String ATTR_KeyLength = "KeyLength";
	public static final String ATTR_SaltingScheme = "SaltingScheme";
	public static final String ATTR_KeyAlias = "KeyAlias";

	public static final AttributeDefinition DEF_KeyType;
	public static final AttributeDefinition DEF_Algorithm;
	public static final AttributeDefinition DEF_Mode;
	public static final AttributeDefinition DEF_Padding;

	public static final AttributeDefinition DEF_SecureRandomAlgorithm;
	public static final AttributeDefinition DEF_KeyLength;

	public static final AttributeDefinition DEF_SaltingScheme;// 算法加盐方式
	public static final AttributeDefinition DEF_EncodingFormat;
	public static final AttributeDefinition DEF_KeyAlias;

	static {
		// KeyType and SaltingScheme use the enum name as a string for choice and default, while
		// Algorithm, Mode, Padding and EncodingFormat pass the enum constants themselves.
		DEF_KeyType = new AttributeDefinition(ATTR_KeyType, DataType.STRING, EncryptionFlag.NO, true).setChoiceList(KeyType.SecretKey).setDefaultValue(
		    KeyType.SecretKey.name());

		// AES and DESede are the two allowed algorithms, with AES as default; mode, padding and
		// encoding format each allow exactly one value.
		DEF_Algorithm = new AttributeDefinition(ATTR_Algorithm, DataType.STRING, EncryptionFlag.NO, true).setChoiceList(
		    new Enum[] {Algorithm.AES, Algorithm.DESede}).setDefaultValue(Algorithm.AES);

		DEF_Mode = new AttributeDefinition(ATTR_Mode, DataType.STRING, EncryptionFlag.NO, true).setChoiceList(Mode.CBC).setDefaultValue(Mode.CBC);

		DEF_Padding = new AttributeDefinition(ATTR_Padding, DataType.STRING, EncryptionFlag.NO, true).setChoiceList(Padding.NoPadding).setDefaultValue(
		    Padding.NoPadding);

		// SecureRandomAlgorithm and KeyAlias are free strings with no choice list or default;
		// KeyLength is limited to 128, 192 or 256 but also has no default.
		DEF_SecureRandomAlgorithm = new AttributeDefinition(ATTR_SecureRandomAlgorithm, DataType.STRING, EncryptionFlag.NO, false);

		DEF_KeyLength = new AttributeDefinition(ATTR_KeyLength, DataType.INTEGER, EncryptionFlag.NO, false).setChoiceList(Arrays.asList(128, 192, 256));

		DEF_SaltingScheme = new AttributeDefinition(ATTR_SaltingScheme, DataType.STRING, EncryptionFlag.NO, true).setChoiceList(
		    SaltingScheme.SHA1_IV.name()).setDefaultValue(SaltingScheme.SHA1_IV.name());

		DEF_EncodingFormat = new AttributeDefinition(ATTR_EncodingFormat, DataType.STRING, EncryptionFlag.NO, true).setChoiceList(EncodingFormat.RAW)
		    .setDefaultValue(EncodingFormat.RAW);

		DEF_KeyAlias = new AttributeDefinition(ATTR_KeyAlias, DataType.STRING, EncryptionFlag.NO, false);
	}

	/**
	 * Static initialisers run in source order, so this array must stay below the static block;
	 * placed above it, every entry would be null. The map on the next line is built from this
	 * array and must follow it for the same reason.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {DEF_KeyType, DEF_Algorithm, DEF_Mode, DEF_Padding, DEF_KeyLength,
	        DEF_SecureRandomAlgorithm, DEF_SaltingScheme, DEF_EncodingFormat, DEF_KeyAlias};

	/**
	 * Keyed by attribute name through arrayAsDefinitionMap; getAttributeDefinitionMap returns this
	 * same instance on every call.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public Pkcs11SymmetricKeyTemplate() {
	}

	@Override
	public String getId() {
		// The id is the simple class name, "Pkcs11SymmetricKeyTemplate", so it does not include
		// the package.
		return Pkcs11SymmetricKeyTemplate.class.getSimpleName();
	}

	@Override
	public ObjectClass getObjectClass() {
		return ObjectClass.KeyInfo;
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Every setter below forwards through here, and nothing here compares the value with the
	 * definition's choice list.
	 */
	protected static void setAttribute(IEditableKeyInfo keyInfo, String name, Object value) {
		keyInfo.setAttribute(name, value);
	}

	public static void setAlgorithm(IEditableKeyInfo keyInfo, Algorithm algo) {
		setAttribute(keyInfo, ATTR_Algorithm, algo);
	}

	public static void setKeyLength(IEditableKeyInfo keyInfo, int keyLength) {
		// The int is boxed before it is stored, so the attribute holds an Integer, matching the
		// INTEGER data type of DEF_KeyLength.
		setAttribute(keyInfo, ATTR_KeyLength, new Integer(keyLength));
	}

	public static void setMode(IEditableKeyInfo keyInfo, Mode mode) {
		setAttribute(keyInfo, ATTR_Mode, mode);
	}

	public static void setPadding(IEditableKeyInfo keyInfo, Padding padding) {
		setAttribute(keyInfo, ATTR_Padding, padding);
	}

	public static void setSaltingScheme(IEditableKeyInfo keyInfo, SaltingScheme saltingScheme) {
		setAttribute(keyInfo, ATTR_SaltingScheme, saltingScheme);
	}

	public static void setSecureRandomAlgorithm(IEditableKeyInfo keyInfo, String secureRandomAlgo) {
		setAttribute(keyInfo, ATTR_SecureRandomAlgorithm, secureRandomAlgo);
	}

	public static void setKeyAlias(IEditableKeyInfo keyInfo, String keyAlias) {
		setAttribute(keyInfo, ATTR_KeyAlias, keyAlias);
	}

	public static Algorithm getAlgorithm(IKeyInfo keyInfo) {
		// The stored text goes straight to Algorithm.valueOf without trimming, so it must match an
		// enum name exactly; anything else makes valueOf throw IllegalArgumentException.
		return Algorithm.valueOf(keyInfo.getAttributeStringValueWithDefault(ATTR_Algorithm));
	}

	public static int getKeyLength(IKeyInfo keyInfo) {
		return keyInfo.getAttributeIntegerValueWithDefault(ATTR_KeyLength);
	}

	public static Mode getMode(IKeyInfo keyInfo) {
		// Unlike getAlgorithm, a value that TypeUtil.stringEmpty reports as empty yields null
		// instead of an exception, and the text is trimmed before lookup, so " CBC " resolves to
		// Mode.CBC.
		String modeValue = keyInfo.getAttributeStringValueWithDefault(ATTR_Mode);
		if (TypeUtil.stringEmpty(modeValue, true)) {
			return null;
		}

		return Mode.valueOf(modeValue.trim());
	}

	public static SaltingScheme getSaltingScheme(IKeyInfo keyInfo) {
		// Same handling as getMode: an empty value gives null, otherwise the trimmed text must
		// name a SaltingScheme constant, e.g. "SHA1_IV".
		String schemeValue = keyInfo.getAttributeStringValueWithDefault(ATTR_SaltingScheme);
		if (TypeUtil.stringEmpty(schemeValue, true)) {
			return null;
		}

		return SaltingScheme.valueOf(schemeValue.trim());
	}

	public static String getSecureRandomAlgorithm(IKeyInfo keyInfo) {
		// Returned as stored, since this attribute has no choice list to check it against.
		return keyInfo.getAttributeStringValueWithDefault(ATTR_SecureRandomAlgorithm);
	}

	public static String getKeyAlias(IKeyInfo keyInfo) {
		return keyInfo.getAttributeStringValueWithDefault(ATTR_KeyAlias);
	}
}
