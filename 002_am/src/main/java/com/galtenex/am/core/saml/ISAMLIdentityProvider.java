package com.galtenex.am.core.saml;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * SAML Identity Provider definition: this server as the identity provider of the service
 * providers (DefaultIdentityProvider), or an identity provider this server relies on, with its
 * endpoints and signing key.
 */
public interface ISAMLIdentityProvider extends IBaseObject {

	/**
	 * Attribute key names under which each setting is stored on the provider object (the same
	 * names as AttributeConstant.SAMLIdentityProvider).
	 */
	public static final String ATTR_Issuer = "Issuer";
	//digital signature key, from a JKS key store
	public static final String ATTR_DigitalSignatureKeyStore = "KeyStore";
	/**
	 * Unlocks the JKS key store above. It is the only setting stored encrypted.
	 */
	public static final String ATTR_DigitalSignatureKeyStorePassphrase = "KeyStorePass";
	public static final String ATTR_DigitalSignatureKeyAlias = "KeyAlias";
	//certificate of the identity provider, to verify its signatures
	public static final String ATTR_PublicKeyString = "PublicKeyString";
	public static final String ATTR_AuthnRequestAcceptanceTimeInSecs = "AuthnRequestAcceptanceTime";
	public static final String ATTR_AuthnReqRequiredSigning = "AuthnReqRequiredSigning";
	public static final String ATTR_AuthnAssertionValidityInSecs = "AuthnAssertValidity";
	public static final String ATTR_AuthnSessionLifetimeInSecs = "AuthnSessionLifetime";
	//service end points
	public static final String ATTR_ArtifactResolutionSvc = "ArtifactResolveURLs";
	/**
	 * Each service holds a list of URLs. SAMLService only ever uses the first one, as the
	 * Destination of its requests.
	 */
	public static final String ATTR_AttrQuerySvc = "AttrQuerySvcURLs";
	public static final String ATTR_SSOSvc = "SSOSvcURLs";

	//definitions
	public static final IAttributeDefinition DEF_Issuer = new AttributeDefinition(
			ATTR_Issuer, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

	public static final IAttributeDefinition DEF_DigitalSignatureKeyStore = new AttributeDefinition(
			ATTR_DigitalSignatureKeyStore, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * EncryptionFlag.YES: the passphrase is the one definition of this provider stored encrypted.
	 */
	public static final IAttributeDefinition DEF_DigitalSignatureKeyStorePassphrase = new AttributeDefinition(
			ATTR_DigitalSignatureKeyStorePassphrase, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
	public static final IAttributeDefinition DEF_DigitalSignatureKeyAlias = new AttributeDefinition(
			ATTR_DigitalSignatureKeyAlias, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * A CLOB, because it holds a whole Base64 encoded certificate, as written from metadata by
	 * getSAMLIdentityProviderByMetadata.
	 */
	public static final IAttributeDefinition DEF_PublicKeyString = new AttributeDefinition(
			ATTR_PublicKeyString, AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * How long, in seconds, after its issue instant an authentication request is accepted.
	 */
	public static final IAttributeDefinition DEF_AuthnRequestAcceptanceTime = new AttributeDefinition(
			ATTR_AuthnRequestAcceptanceTimeInSecs, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(new Integer(300));//seconds
	/**
	 * When true, every service provider's AuthnRequest must be signed, whatever that provider's
	 * own signature setting is. Only true can tighten the check.
	 */
	public static final IAttributeDefinition DEF_AuthnReqRequiredSigning = new AttributeDefinition(
			ATTR_AuthnReqRequiredSigning, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(Boolean.FALSE);
	/**
	 * How long, in seconds, an assertion issued is valid (its NotOnOrAfter).
	 */
	public static final IAttributeDefinition DEF_AuthnAssertValidity = new AttributeDefinition(
			ATTR_AuthnAssertionValidityInSecs, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(new Integer(300));//seconds
	/**
	 * How long, in seconds, the authentication session told to the service provider lasts
	 * (SessionNotOnOrAfter).
	 */
	public static final IAttributeDefinition DEF_AuthnSessionLifetime = new AttributeDefinition(
			ATTR_AuthnSessionLifetimeInSecs, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(new Integer(28800));//seconds

	public static final IAttributeDefinition DEF_ArtifactResolutionSvc = new AttributeDefinition(
			ATTR_ArtifactResolutionSvc, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_AttrQuerySvc = new AttributeDefinition(
			ATTR_AttrQuerySvc, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_SSOSvc = new AttributeDefinition(
			ATTR_SSOSvc, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * A definition that is missing here is also missing from ATTRIBUTE_DEFINITIONS_MAP.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_Issuer,
		DEF_DigitalSignatureKeyStore,
		DEF_DigitalSignatureKeyStorePassphrase,
		DEF_DigitalSignatureKeyAlias,
		DEF_PublicKeyString,
		DEF_AuthnRequestAcceptanceTime,
		DEF_AuthnReqRequiredSigning,
		DEF_AuthnAssertValidity,
		DEF_AuthnSessionLifetime,
		DEF_ArtifactResolutionSvc,
		DEF_AttrQuerySvc,
		DEF_SSOSvc
	};

	/**
	 * Built from ATTRIBUTE_DEFINITIONS once, when the interface is initialized, so keep both in
	 * step by editing only the array.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * IdP Issuer
	 */
	public String getIssuer();

	/**
	 * The signing key pair from the key store; its private key is null when the key store holds
	 * only a certificate under the alias.
	 */
	public KeyPair getDigitalSignatureKeyPair();
	/**
	 * The certificate under the key alias. SAMLService casts it to X509Certificate to build the
	 * signing credential.
	 */
	public Certificate getDigitalSignatureCertificate();

	/**
	 * Certificate built from the PublicKeyString attribute, null when none is set.
	 */
	public Certificate getDigitalSignatureX509Certificate();

	/**
	 * The window works in both directions. With the default of 300, a request stamped up to 5
	 * minutes before or after now is accepted.
	 */
	public int getAuthnRequestAcceptanceTimeInSecs();
	/**
	 * With the default of 300, an assertion issued at 10:00:00 carries NotOnOrAfter 10:05:00 in
	 * both its Conditions and its SubjectConfirmationData.
	 */
	public int getAuthnAssertionValidityTimeInSecs();
	/**
	 * The default of 28800 seconds is 8 hours, counted from the moment the response is generated.
	 */
	public int getAuthnSessionLifetimeInSecs();

	/**
	 * A Boolean that may be null. Callers treat null as false through Boolean.TRUE.equals.
	 */
	public Boolean isAuthnReqRequiredSigning();

	/**
	 * Artifact resolution service URLs.
	 */
	public String[] getArtifactResolutionSvc();
	/**
	 * Single sign on service URLs.
	 */
	public String[] getSSOSvc();
	/**
	 * Attribute query service URLs.
	 */
	public String[] getAttributeQuerySvc();
}
