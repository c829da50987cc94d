/*
 * Declares the configuration of a locally defined SAML service provider as named attributes. Each
 * ATTR_ string is an attribute name, and each DEF_ constant pairs that name with a data type, an
 * encryption flag and a boolean fourth argument, and for some also a default value or a list of
 * allowed choices. The DEF_ constants are gathered into ATTRIBUTE_DEFINITIONS and then into
 * ATTRIBUTE_DEFINITIONS_MAP, so a new attribute needs an ATTR_ name, a DEF_ constant and an entry
 * in the array. Implementations expose the stored values through typed getters returning enums,
 * key pairs and certificates, and NameIdValue.resolve reads getNameIdValue and
 * getNameIdResponseConfigUUID through them.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.criteria.Restrictions;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * SAML Service Provider(local) definition
 */
public interface ISAMLServiceProvider extends IBaseObject {
	
	/**
	 * The string value, not the constant name, is what each AttributeDefinition receives, and some
	 * differ: ATTR_NameIdValue_ResponseConfig is "NameIdValueResponseConfig", the passphrase keys
	 * end in "Pass", and ATTR_AssertionAcceptanceTimeInSec is "AssertionAcceptanceTime". Editing a
	 * value changes the attribute name everywhere its constant is used.
	 */
	public static final String ATTR_Issuer = "Issuer";
	/**
	 * DEF_ACSUrls declares this attribute MULTISTRING, which matches getACSUrls returning an
	 * array.
	 */
	public static final String ATTR_ACSUrls = "ACSUrls";
	public static final String ATTR_AllowAllUsersAccess = "AllowAllUsersAccess";
	public static final String ATTR_NameIdFormat = "NameIdFormat";
	public static final String ATTR_NameIdValue = "NameIdValue";
	//UUID of response configuration decide how to derive NameIdValue from local user profile
	public static final String ATTR_NameIdValue_ResponseConfig = "NameIdValueResponseConfig";
	
	public static final String ATTR_AuthnResponseConfig = "AuthnResponseConfig";
		
	public static final String ATTR_PublicKeyString = "PublicKeyString";
	
	public static final String ATTR_ResponseEncryption = "ResponseEncryption";
	public static final String ATTR_ResponseSignature = "ResponseSignature";
	
	public static final String ATTR_SignatureValidation = "SignatureValidation";
		
	//digital signature key pair
	public static final String ATTR_DigitalSignatureKeyPair = "DigitalSignatureKeyPair";//UUID of key pair
	/**
	 * The store, alias and passphrase constants for signing, XML encryption and SSL client
	 * authentication form three parallel groups, and only the passphrase definition in each group
	 * is marked EncryptionFlag.YES.
	 */
	public static final String ATTR_DigitalSignatureKeyStore = "DigitalSignatureKeyStore";
	public static final String ATTR_DigitalSignatureKeyStorePassphrase = "DigitalSignatureKeyStorePass";
	public static final String ATTR_DigitalSignatureKeyAlias = "DigitalSignatureKeyAlias";
	
	//XML encryption key pair
	public static final String ATTR_XMLEncryptionKeyPair = "XMLEncryptionKeyPair";//UUID of key pair
	public static final String ATTR_XMLEncryptionKeyStore = "XMLEncryptionKeyStore";
	public static final String ATTR_XMLEncryptionKeyStorePassphrase = "XMLEncryptionKeyStorePass";
	public static final String ATTR_XMLEncryptionKeyAlias = "XMLEncryptionKeyAlias";
	//assertion acceptance time period in seconds
	public static final String ATTR_AssertionAcceptanceTimeInSec = "AssertionAcceptanceTime";

	//SSL Client Authentication configuration
	public static final String ATTR_SSLClientAuthnKeyStorePass = "SSLClientAuthnKeyStorePass";
	public static final String ATTR_SSLClientAuthnKeyStoreAlias = "SSLClientAuthnKeyStoreAlias";
	public static final String ATTR_SSLClientAuthnKeyStore = "SSLClientAuthnKeyStore";	
	
	//definitions
	public static final IAttributeDefinition DEF_AllowAllUsersAccess = new AttributeDefinition(
			ATTR_AllowAllUsersAccess, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(Boolean.TRUE);
	
	/**
	 * The fourth AttributeDefinition argument is true only for Issuer, ACSUrls, NameIdFormat and
	 * NameIdValue, and every other definition in this interface passes false.
	 */
	public static final IAttributeDefinition DEF_Issuer = new AttributeDefinition(
			ATTR_Issuer, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	public static final IAttributeDefinition DEF_ACSUrls = new AttributeDefinition(
			ATTR_ACSUrls, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true);
	/**
	 * The allowed values are the three NameIdFormat constants (Email, Persistent, Unspecified),
	 * and the default is Unspecified.
	 */
	public static final IAttributeDefinition DEF_NameIdFormat = new AttributeDefinition(
			ATTR_NameIdFormat, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setChoiceList(NameIdFormat.values())
			.setDefaultValue(NameIdFormat.Unspecified);
	/**
	 * All six NameIdValue constants are offered as choices, but no default is set;
	 * NameIdValue.resolve branches on whichever constant is chosen.
	 */
	public static final IAttributeDefinition DEF_NameIdValue = new AttributeDefinition(
			ATTR_NameIdValue, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setChoiceList(NameIdValue.values());
	
	/**
	 * Holds the UUID of a ResponseConfig object, limited to that object class. NameIdValue.resolve
	 * reads getNameIdResponseConfigUUID only in its ResponseConfig branch.
	 */
	public static final IAttributeDefinition DEF_NameIdValue_ResponseConfig = new AttributeDefinition(
			ATTR_NameIdValue_ResponseConfig, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.ResponseConfig);
	
	/**
	 * Stored as a STRING but chosen from the SignatureValidation constants, with Optional as the
	 * default.
	 */
	public static final IAttributeDefinition DEF_SignatureValidation = new AttributeDefinition(
			ATTR_SignatureValidation, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(SignatureValidation.Optional)
			.setChoiceList(SignatureValidation.values());
	
	/**
	 * Allows the same ResponseConfig object class as DEF_NameIdValue_ResponseConfig but is set
	 * separately, so the two can point at different configurations.
	 */
	public static final IAttributeDefinition DEF_AuthnResponseConfig = new AttributeDefinition(
			ATTR_AuthnResponseConfig, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.ResponseConfig);
	
	public static final IAttributeDefinition DEF_PublicKeyString = new AttributeDefinition(
			ATTR_PublicKeyString, AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_ResponseEncryption = new AttributeDefinition(
			ATTR_ResponseEncryption, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(Boolean.FALSE);
	/**
	 * The choices are None, Response and Assertion, and the default Response picks the whole
	 * response as the signed part rather than the assertion.
	 */
	public static final IAttributeDefinition DEF_ResponseSignature = new AttributeDefinition(
			ATTR_ResponseSignature, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setChoiceList(ResponseSignature.values())
			.setDefaultValue(ResponseSignature.Response);
	
	/**
	 * Offers only KeyInfo objects whose attr_KeyType equals the name of KeyInfo.KeyType.KeyPair,
	 * the same filter DEF_DigitalSignatureKeyPair applies.
	 */
	public static final IAttributeDefinition DEF_XMLEncryptionKeyPair = new AttributeDefinition(
			ATTR_XMLEncryptionKeyPair, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
			.setCriteriaChoiceList(Restrictions.eq("attr_KeyType", KeyInfo.KeyType.KeyPair.name()));
	public static final IAttributeDefinition DEF_XMLEncryptionKeyStore = new AttributeDefinition(
			ATTR_XMLEncryptionKeyStore, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_XMLEncryptionKeyAlias = new AttributeDefinition(
			ATTR_XMLEncryptionKeyAlias, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_XMLEncryptionKeyStorePassphrase = new AttributeDefinition(
			ATTR_XMLEncryptionKeyStorePassphrase, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
	
	public static final IAttributeDefinition DEF_DigitalSignatureKeyPair = new AttributeDefinition(
			ATTR_DigitalSignatureKeyPair, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
			.setCriteriaChoiceList(Restrictions.eq("attr_KeyType", KeyInfo.KeyType.KeyPair.name()));
	public static final IAttributeDefinition DEF_DigitalSignatureKeyStore = new AttributeDefinition(
			ATTR_DigitalSignatureKeyStore, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_DigitalSignatureKeyAlias = new AttributeDefinition(
			ATTR_DigitalSignatureKeyAlias, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_DigitalSignatureKeyStorePassphrase = new AttributeDefinition(
			ATTR_DigitalSignatureKeyStorePassphrase, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
	
	public static final IAttributeDefinition DEF_SSLClientAuthnKeyStore = new AttributeDefinition(
			ATTR_SSLClientAuthnKeyStore, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_SSLClientAuthnKeyStoreAlias = new AttributeDefinition(
			ATTR_SSLClientAuthnKeyStoreAlias, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_SSLClientAuthnKeyStorePass = new AttributeDefinition(
			ATTR_SSLClientAuthnKeyStorePass, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
	
	/**
	 * The default of 240 is a count of seconds, which is a four-minute window.
	 */
	public static final IAttributeDefinition DEF_AssertionAcceptanceTime = new AttributeDefinition(
			ATTR_AssertionAcceptanceTimeInSec, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(new Integer(240));//seconds

	/**
	 * Must stay below every DEF_ constant, because interface fields initialize in textual order
	 * and a forward reference here would not compile. It lists all 23 definitions, and one left
	 * out would also be missing from ATTRIBUTE_DEFINITIONS_MAP.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_Issuer,
		DEF_ACSUrls,
		DEF_NameIdFormat,
		DEF_NameIdValue,
		DEF_NameIdValue_ResponseConfig,
		DEF_SignatureValidation,
		DEF_AuthnResponseConfig,
		DEF_PublicKeyString,
		DEF_ResponseEncryption,
		DEF_ResponseSignature,
		DEF_DigitalSignatureKeyPair,
		DEF_DigitalSignatureKeyAlias,
		DEF_DigitalSignatureKeyStore,
		DEF_DigitalSignatureKeyStorePassphrase,
		DEF_XMLEncryptionKeyPair,
		DEF_XMLEncryptionKeyAlias,
		DEF_XMLEncryptionKeyStore,
		DEF_XMLEncryptionKeyStorePassphrase,
		DEF_AssertionAcceptanceTime,
		DEF_AllowAllUsersAccess,
		DEF_SSLClientAuthnKeyStoreAlias,
		DEF_SSLClientAuthnKeyStore,
		DEF_SSLClientAuthnKeyStorePass
	};
	
	/**
	 * Built from the array, so it holds exactly the definitions listed there, and it must follow
	 * the array for the same initialization-order reason.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/**
	 * if use allow all policies OR applicable policies defined for Principal
	 */
	public boolean getAllowAllUsersAccess();
	/**
	 * SP Issuer
	 */
	public String getIssuer();
	
	public String[] getACSUrls();
	
	public NameIdFormat getNameIdFormat();
	
	/**
	 * Picks which user property NameIdValue.resolve copies into the NameID.
	 */
	public NameIdValue getNameIdValue();

	/**
	 * NameIdValue.resolve reads this only when getNameIdValue returns ResponseConfig, and a null
	 * value there makes it throw.
	 */
	public String getNameIdResponseConfigUUID();
	
	public SignatureValidation getSignatureValidationSetting();
	
	/**
	 * UUID of Response Configuration
	 */
	public String getResponseConfigUUID();

	public Certificate getX509Certificate();
	
	public boolean isResponseEncryptionRequired();
	
	public ResponseSignature getResponseSignatureScope();
	
	public KeyPair getDigitalSignatureKeyPair();
	public Certificate getDigitalSignatureCertificate();
	
	/**
	 * Counted in seconds, with a default of 240 from DEF_AssertionAcceptanceTime.
	 */
	public Integer getAssertionAcceptanceTime();

	public KeyPair getXMLEncryptionKeyPair();
	public Certificate getXMLEncryptionCertificate();
	
	/**
	 * Unlike the other certificate getters, this one is typed X509Certificate rather than
	 * Certificate.
	 */
	public KeyPair getSSLClientAuthnKeyPair();	
	public  X509Certificate getSSLClientAuthnCertificate();

}
