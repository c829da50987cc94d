/*
 * Supplies JCE-based cryptography for a key provider object: value encryption and decryption, key
 * and key-pair generation, RSA key unpacking, key check values, HMAC-SHA256 and secure random
 * bytes. initialize must run first, because it stores the server context and the provider object
 * that the instance methods read. Keys live in encoded form on KeyInfo objects. On first use they
 * are decoded through the crypto service into JCE keys, which are then cached on the same KeyInfo
 * under a lock on that object. The active key for each purpose, the session key rollover settings,
 * the encoding format and the wrapper key are attributes of the provider object, declared by the
 * definitions here and read or written by the static helpers. Encrypted strings are a crypto
 * descriptor prefix followed by Base64 ciphertext; encryptValue writes that layout and
 * decryptValue strips it.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableKeyProvider;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.KeyMaintainer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo.EncodingFormat;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;
import com.galtenex.am.dto.bean.KeyInfo.Padding;
import com.galtenex.am.dto.bean.KeyInfo.Purpose;
import com.galtenex.am.dto.bean.KeyInfo.SaltingScheme;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.bean.KeyInfoTO.PublicKeyInfo;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.EncodingUtil;

import static com.galtenex.am.core.util.TypeUtil.stringEmpty;
import static com.galtenex.am.core.util.TypeUtil.stringEqual;
import static com.galtenex.am.util.EncodingUtil.base64Decode;
import static com.galtenex.am.util.EncodingUtil.base64Encode;
import static com.galtenex.am.util.EncodingUtil.hexBinDecode;
import static com.galtenex.am.util.EncodingUtil.toBytes;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * System key provider -- Provides general crypto services based on JCE library: en/decryption, key generation, KCV calculation, HMAC and
 * management of the active keys for each key purpose.
 */
public class SystemKeyProvider implements IModuleFeature.IProvideAsymmetricKeys, IKeyProviderHandler, IModuleFeature.IHasAttributeDefinitions,
                               IModuleFeature.IUniqueInstance, IModuleFeature.ISecureRandom, IModuleFeature.IExternalizedCrypto,
                               IModuleFeature.IHmac {

	private static final Logger log = LogManager.getLogger(SystemKeyProvider.class);

	/**
	 * Set by initialize; it supplies the crypto service that encodes and decodes key material, the
	 * query and update services, the cached object repository and the server session.
	 */
	protected IServerContext serverContext;
	/**
	 * Provider object whose attributes hold the active keys and settings; getKeyInfoByPurpose
	 * replaces it with the edited copy it saves.
	 */
	protected IKeyProvider keyProvider;
	protected KeyRepository kr = KeyRepository.getInstance();


	/**
	 * Guarded by synchronizing on the map itself; stop stops every maintainer in it and then
	 * empties it.
	 */
	protected final Map<String, KeyMaintainer> keyMaintainersById = new HashMap<String, KeyMaintainer>();

	// ---------------------------------------------------------------------
	// ========== Predefined IAttributeDefinition associated with KeyProvider ===========
	// ---------------------------------------------------------------------

	public static final String ATTR_ActiveKeyForAttributeEncryption = "ActiveKeyForAttributeEncryption";
	public static final String ATTR_ActiveKeyForSessionEncryption = "ActiveKeyForSessionEncryption";
	public static final String ATTR_ActiveKeyForPinEncryption = "ActiveKeyForPinEncryption";

	public static final String ATTR_SEK_KeyLength = "SEKKeyLength";

	public static final String ATTR_SEK_Rollover_Enabled = "SEKRolloverEnabled";
	public static final String ATTR_SEK_Rollover_Interval = "SEKRolloverInterval";
	public static final String ATTR_SEK_Rollover_Server = "SEKRolloverServer";
	public static final String ATTR_SEK_Rollover_NumOfKeysToKeep = "SEKRolloverKeysToKeep";

	public static final String ATTR_SEK_EncodingFormat = "EncodingFormat";
	public static final String ATTR_SEK_EncoderWrapperKey = "EncoderWrapperKey";


	/**
	 * Each criterion limits one active-key attribute's choice list to KeyInfo objects whose
	 * attr_Purpose equals that purpose's enum name.
	 */
	private static final Criterion CRITERIA_AEK = Restrictions.eq("attr_Purpose", Purpose.AttributeEncryption.name());

	private static final Criterion CRITERIA_SEK = Restrictions.eq("attr_Purpose", Purpose.SessionEncryption.name());

	private static final Criterion CRITERIA_PEK = Restrictions.eq("attr_Purpose", Purpose.PINEncryption.name());


	/**
	 * Active-key attributes hold a reference to a KeyInfo object; getActiveKeyIdFor reads the
	 * referenced object's UUID and maps it to an id.
	 */
	public static final AttributeDefinition DEF_ActiveKeyForAttributeEncryption = new AttributeDefinition(
	    ATTR_ActiveKeyForAttributeEncryption, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
	                                	.setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
	                                	.setCriteriaChoiceList(CRITERIA_AEK);

	public static final AttributeDefinition DEF_ActiveKeyForPinEncryption = new AttributeDefinition(
		    ATTR_ActiveKeyForPinEncryption, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
		                                .setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
		                                .setCriteriaChoiceList(CRITERIA_PEK);
	public static final AttributeDefinition DEF_ActiveKeyForSessionEncryption = new AttributeDefinition(
	    ATTR_ActiveKeyForSessionEncryption, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
	                                .setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
	                                .setCriteriaChoiceList(CRITERIA_SEK);

	/**
	 * Rollover stays off unless this attribute is set to true, since its default is false.
	 */
	public static final AttributeDefinition DEF_SEK_Rollover_Enabled = new AttributeDefinition(
	        ATTR_SEK_Rollover_Enabled, AttributeTO.DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);

	/**
	 * Session key length in bits, offered as 128, 192 or 256, with 128 as the default.
	 */
	public static final AttributeDefinition DEF_SEK_KeyLength = new AttributeDefinition(ATTR_SEK_KeyLength,
	        AttributeTO.DataType.INTEGER, EncryptionFlag.NO, false).setChoiceList((Arrays.asList(128, 192, 256))).setDefaultValue(128);

	/**
	 * The interval is in minutes: getSEKRolloverIntervalInMillis multiplies it by 60,000, so the
	 * default of 120 becomes 7,200,000 ms.
	 */
	public static final AttributeDefinition DEF_SEK_Rollover_Interval = new AttributeDefinition(ATTR_SEK_Rollover_Interval,
	        AttributeTO.DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(120L).setFloor(60);

	public static final AttributeDefinition DEF_SEK_Rollover_Server = new AttributeDefinition(ATTR_SEK_Rollover_Server,
	        AttributeTO.DataType.BASEOBJECT, EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.Server);

	/**
	 * Number of session keys to keep, defaulting to 10 with a floor of 5.
	 */
	public static final AttributeDefinition DEF_SEK_Rollover_NumOfKeysToKeep = new AttributeDefinition(
	        ATTR_SEK_Rollover_NumOfKeysToKeep, AttributeTO.DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(10).setFloor(5);

	/**
	 * Stored as a string; getEncodingFormat turns it back into the enum with valueOf, so the
	 * stored text must match a constant name exactly.
	 */
	public static final AttributeDefinition DEF_EncodingFormat = new AttributeDefinition(ATTR_SEK_EncodingFormat, AttributeTO.DataType.STRING,
	        EncryptionFlag.NO, true).setChoiceList(new Enum[]{
	        com.galtenex.am.dto.bean.KeyInfo.EncodingFormat.DOMAIN_MASTERKEY_PBKDF2, com.galtenex.am.dto.bean.KeyInfo.EncodingFormat.JCEKEY_WRAPPED_2,
	        com.galtenex.am.dto.bean.KeyInfo.EncodingFormat.RAW}).setDefaultValue(com.galtenex.am.dto.bean.KeyInfo.EncodingFormat.DOMAIN_MASTERKEY_PBKDF2);

	/**
	 * Choices are limited to KeyInfo objects whose purpose is KeyWrapping.
	 */
	public static final AttributeDefinition DEF_EncoderWrapperKey = new AttributeDefinition(ATTR_SEK_EncoderWrapperKey,
	        AttributeTO.DataType.BASEOBJECT, EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
	        .setCriteriaChoiceList(Restrictions.eq("attr_Purpose", Purpose.KeyWrapping.name()));

	/**
	 * This order is what getAttributeDefinitions returns; the map below is built from this same
	 * array once, when the class loads.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {DEF_ActiveKeyForAttributeEncryption,
		DEF_ActiveKeyForSessionEncryption, DEF_ActiveKeyForPinEncryption, DEF_SEK_Rollover_Enabled, DEF_SEK_Rollover_Interval,
		DEF_SEK_Rollover_Server, DEF_SEK_Rollover_NumOfKeysToKeep, DEF_SEK_KeyLength, DEF_EncodingFormat, DEF_EncoderWrapperKey,
	};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
	        .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Reverses encryptValue: the descriptor prefix is located and skipped, the rest is
	 * Base64-decoded, and the raw ciphertext goes to decryptValueWithoutDescriptor. Null or empty
	 * input yields null rather than an error.
	 */
	@Override
	public byte[] decryptValue(IKeyInfo keyInfo, String encryptedText, String saltingFactor, Map<String, String> params) {
		try {
			if (encryptedText == null || encryptedText.length() == 0) {
				return null;
			}

			// locate the index of base64 string, where algorithm descriptor is located
			IKeyInfo.CryptoDescriptor descriptor = CryptoUtilEx.parseCryptoDescriptor(encryptedText);
			if (descriptor == null) {
				throw new SystemException.SecurityException("Crypto descriptor is NULL"); // sanity check
			}
			// getIndexEnd marks where the descriptor stops, so with a 10-character descriptor the
			// substring from index 10 is the Base64 ciphertext.
			String encryptedValueBase64Encoded = encryptedText.substring(descriptor.getIndexEnd());
			byte[] encryptedValue = base64Decode(toBytes(encryptedValueBase64Encoded));
			return decryptValueWithoutDescriptor(keyInfo, encryptedValue, saltingFactor, params);

		}
		catch (BaseRuntimeException ex) {
			// Exceptions from the project's own hierarchy pass through unchanged; any other
			// exception, java.lang.SecurityException from the helpers included, is wrapped in
			// JavaRuntimeException with the original as cause.
			throw ex;
		}
		catch (Exception ex) {
			throw new SystemException.JavaRuntimeException("Failed to decrypt value, msg=" + ex.getMessage(), ex);
		}
	}

	/**
	 * Uses the JCE provider named on the key info; the protected overload below lets subclasses
	 * pass a different provider name.
	 */
	@Override
	public byte[] decryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] encryptedValue, String saltingFactor,
	                                            Map<String, String> params) {
		return decryptValueWithoutDescriptor(keyInfo, encryptedValue, saltingFactor, keyInfo.getJceProvider(), params);
	}

	/**
	 * Chooses the key by type, derives an IV from the salting factor when one is given, then
	 * decrypts through CryptoUtil with the key info's complete algorithm string.
	 */
	protected byte[] decryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] encryptedValue, String saltingFactor, String jceProviderOverride,
	                                               Map<String, String> params) {
		try {
			Key key;
			KeyType type = keyInfo.getKeyType();
			if (type == KeyType.SecretKey) {
				// A secret key decrypts with itself; a key pair decrypts with its private half,
				// the counterpart of encryption with the public half.
				key = getJceKey(keyInfo, params);
			}
			else if (type == KeyType.KeyPair) {
				KeyPair kp = getJceKeyPair(keyInfo, params);
				key = kp.getPrivate();
			}
			else {
				throw new SecurityException("KeyType is not supported, keyInfo=" + keyInfo);
			}

			// The IV stays null when the salting factor is empty, or when the key has neither OAEP
			// padding nor a salting scheme.
			byte[] iv = null;
			if (!TypeUtil.stringEmpty(saltingFactor, false)) {
				if (Padding.OAEPWithSHA1AndMGF1Padding.equals(keyInfo.getPadding())) {
					// Under OAEP padding the salting factor is read as hex text, so "0A1B" becomes
					// the two bytes 0x0A and 0x1B.
					iv = hexBinDecode(toBytes(saltingFactor));
				}
				else if (null != keyInfo.getSaltingScheme()) {
					// the IV is derived from the SHA-1 digest of the salt
					if (SaltingScheme.SHA1_IV.equals(keyInfo.getSaltingScheme())) {
						// A SHA-1 digest is 20 bytes whatever the salt length, so every salt gives
						// an IV of that size.
						iv = CryptoUtil.sha1Digest(saltingFactor);
					}
					else {
						throw new SystemException.JavaRuntimeException("Unsupported salting scheme, saltingScheme=" + keyInfo.getSaltingScheme());
					}
				}
			}
			// The final argument is true only when the key's padding is NoPadding.
			return CryptoUtil.decrypt(key, encryptedValue, keyInfo.getCompleteAlgorithm(), jceProviderOverride, iv,
			        Padding.NoPadding.equals(keyInfo.getPadding()));

		}
		catch (BaseRuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new SystemException.JavaRuntimeException("Failed to decrypt value, msg=" + ex.getMessage(), ex);
		}
	}

	/**
	 * The output is the formatted crypto descriptor followed by the Base64 ciphertext, which is
	 * the layout decryptValue parses.
	 */
	@Override
	public String encryptValue(IKeyInfo keyInfo, byte[] clearTextAsByte, String saltingFactor, Map<String, String> params) {
		try {
			byte[] encryptedValue = encryptValueWithoutDescriptor(keyInfo, clearTextAsByte, saltingFactor, params);

			String encryptedValueBase64Encoded = EncodingUtil.toString(base64Encode(encryptedValue));
			String descriptor = CryptoUtilEx.getCryptoDescriptor(keyInfo, params).getFormatted();
			return descriptor + encryptedValueBase64Encoded;

		}
		catch (BaseRuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new SystemException.JavaRuntimeException("Failed to encrypt value, msg=" + ex.getMessage(), ex);
		}
	}

	@Override
	public String encryptValue(IKeyInfoSet keyInfoSpec, int keySetIndex, byte[] clearTextAsByte, String saltingFactor,
	                           Map<String, String> params) {
		// do nothing
		return null;
	}
	@Override
	public byte[] encryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] clearTextAsByte, String saltingFactor,
	                                            Map<String, String> params) {
		return encryptValueWithoutDescriptor(keyInfo, clearTextAsByte, saltingFactor, keyInfo.getJceProvider(), params);
	}

	/**
	 * Mirrors the decryption overload, with the same key choice by type and the same IV
	 * derivation, so a value encrypted with a given salting factor decrypts only with that same
	 * factor.
	 */
	protected byte[] encryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] clearTextAsByte, String saltingFactor, String jceProviderOverride,
	                                               Map<String, String> params) {
		try {
			Key key;
			KeyType type = keyInfo.getKeyType();
			if (type == KeyType.SecretKey) {
				key = getJceKey(keyInfo, params);
			}
			else if (type == KeyType.KeyPair) {
				KeyPair kp = getJceKeyPair(keyInfo, params);
				// The public half encrypts; decryptValueWithoutDescriptor uses the private half.
				key = kp.getPublic();
			}
			else {
				throw new SecurityException("KeyType is not supported, keyInfo=" + keyInfo);
			}

			byte[] iv = null;
			if (!TypeUtil.stringEmpty(saltingFactor, false)) {
				if (Padding.OAEPWithSHA1AndMGF1Padding.equals(keyInfo.getPadding())) {
					iv = hexBinDecode(toBytes(saltingFactor));
				}
				else if (null != keyInfo.getSaltingScheme()) {
					// the IV is derived from the SHA-1 digest of the salt
					if (SaltingScheme.SHA1_IV.equals(keyInfo.getSaltingScheme())) {
						iv = CryptoUtil.sha1Digest(saltingFactor);
					}
					else {
						throw new SystemException.JavaRuntimeException("Unsupported salting scheme, saltingScheme=" + keyInfo.getSaltingScheme());
					}
				}
			}
			return CryptoUtil.encrypt(key, clearTextAsByte, keyInfo.getCompleteAlgorithm(), jceProviderOverride, iv,
			        Padding.NoPadding.equals(keyInfo.getPadding()));

		}
		catch (BaseRuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new SystemException.JavaRuntimeException("Failed to encrypt value, msg=" + ex.getMessage(), ex);
		}
	}

	/**
	 * Dispatches on key type; a type other than SecretKey or KeyPair raises
	 * java.lang.SecurityException.
	 */
	@Override
	public void generateKey(IKeyInfo keyInfo, Map<String, String> params) {
		KeyType type = keyInfo.getKeyType();
		if (type == KeyType.SecretKey) {
			generateSecretKey(keyInfo, params);
		}
		else if (type == KeyType.KeyPair) {

			generateKeyPair(keyInfo, params);
		}
		else {
			throw new SecurityException("KeyType is not supported, keyInfo=" + keyInfo);
		}
	}

	/**
	 * Creates fresh key material from the key info's algorithm, length, random algorithm and
	 * provider. It stores the encoded form through the crypto service and attaches the JCE key, so
	 * getJceKey does not need to decode it again.
	 */
	private void generateSecretKey(IKeyInfo keyInfo, Map<String, String> params) {
		log.info("Generating key material for " + keyInfo.getId());

		Key jceKey = CryptoUtil.generateSecretKey(keyInfo.getAlgorithm().name(), keyInfo.getKeyLength(), keyInfo.getSecureRandomAlgorithm(),
		        keyInfo.getJceProvider());

		// Locking keyInfo uses the same monitor as getJceKey, so a reader cannot see the new
		// encoded bytes before the cached JCE key is attached, or the reverse.
		synchronized (keyInfo) {
			// The cast needs the concrete KeyInfo class; any other IKeyInfo implementation raises
			// ClassCastException.
			KeyInfo eKeyInfo = (KeyInfo) keyInfo;
			byte[] encoded = jceKey.getEncoded();
			eKeyInfo.setEncoded(serverContext.getCryptoService().encodeKey(keyInfo, encoded));
			eKeyInfo.associateJceKey(jceKey);

			// log KCV for inspection
			try {
				// A KCV failure is only logged; the generated key is still kept.
				String kcv = CryptoUtil.getKCV(jceKey, keyInfo.getCompleteAlgorithm(), keyInfo.getJceProvider());
				log.info("KCV for generated key, jceKey=" + jceKey + ", algo=" + keyInfo.getAlgorithm() + ", jceProvider=" + keyInfo.getJceProvider() + ", KCV=" + kcv);
			}
			catch (Exception ex) {
				log.info("Failed to calculate KCV, keyId=" + keyInfo.getId(), ex);
			}
		}
	}

	/**
	 * Rebuilds an RSA public or private key from a packed string whose first element is the hex
	 * modulus and whose second is the hex exponent. The spec class decides which kind is built.
	 * The KeyFactory comes from the key info's JCE provider, or from the default provider when
	 * that name is empty.
	 */
	public static Key unpackRSAKey(IKeyInfo keyInfo, Class<? extends KeySpec> keySpecClass, String packed) {
		if (keySpecClass == null) {
			throw new NullPointerException("keySpecClass should not be NULL");
		}
		Key result;
		try {
			// Dispatch checks whether RSAPublicKeySpec or RSAPrivateKeySpec is assignable from the class
			// passed in. Any other class is rejected.
			if (RSAPublicKeySpec.class.isAssignableFrom(keySpecClass)) {
				List<String> list = TypeUtil.stringSplit(packed);
				// At least two elements are required; any further elements are ignored for public
				// keys.
				if (list.size() < 2) {
					throw new SystemException.SecurityException("Failed to unpack RSA public key string, expect two elements, found " + list.size());
				}
				byte[] bMod = EncodingUtil.hexBinDecode(EncodingUtil.toBytes(list.get(0)));
				byte[] bExp = EncodingUtil.hexBinDecode(EncodingUtil.toBytes(list.get(1)));
				// Modulus first and exponent second, the same order getPublicKey uses in its
				// packed form.
				KeySpec ks = new RSAPublicKeySpec(new BigInteger(bMod), new BigInteger(bExp));
				java.security.KeyFactory kf;
				if (stringEmpty(keyInfo.getJceProvider(), true)) {
					kf = java.security.KeyFactory.getInstance("RSA");
				}
				else {
					kf = java.security.KeyFactory.getInstance("RSA", keyInfo.getJceProvider());
				}
				result = kf.generatePublic(ks);
			}
			else if (RSAPrivateKeySpec.class.isAssignableFrom(keySpecClass)) {
				List<String> list = TypeUtil.stringSplit(packed);
				// A private key needs exactly two elements.
				if (list.size() != 2) {
					throw new SecurityException("Failed to unpack RSA private key string, expect two elements, found " + list.size());
				}
				byte[] bMod = EncodingUtil.hexBinDecode(EncodingUtil.toBytes(list.get(0)));
				byte[] bExp = EncodingUtil.hexBinDecode(EncodingUtil.toBytes(list.get(1)));
				KeySpec ks = new RSAPrivateKeySpec(new BigInteger(bMod), new BigInteger(bExp));
				java.security.KeyFactory kf;
				if (stringEmpty(keyInfo.getJceProvider(), true)) {
					kf = java.security.KeyFactory.getInstance("RSA");
				}
				else {
					kf = java.security.KeyFactory.getInstance("RSA", keyInfo.getJceProvider());
				}
				result = kf.generatePrivate(ks);
				// KCV check is optional
				if (list.size() >= 3) {
					String kcv = list.get(2);
					String kcv2 = CryptoUtil.getKCV(result, keyInfo.getCompleteAlgorithm(), keyInfo.getJceProvider());
					if (!stringEqual(kcv, kcv2)) {
						throw new SystemException.SecurityException("Failed to unpack RSA public key string, KCV does not match, reference KCV=" + kcv + ", recalculated KCV=" + kcv2);
					}
				}
			}
			else {
				throw new SecurityException("Failed to unpack RSA key, keyspec class is not recognized, key.class=" + keySpecClass.getName());
			}
		}
		catch (BaseRuntimeException ex) {
			throw ex;
		}
		catch (Throwable ex) {
			throw new SecurityException("Failed to unpack RSA key, msg=" + ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Key-pair counterpart of generateSecretKey: the public key's encoding goes into encoded and
	 * the private key's into encoded2, both through the crypto service. getJceKeyPair later needs
	 * both to rebuild the pair.
	 */
	@Override
	public void generateKeyPair(IKeyInfo keyInfo, Map<String, String> params) {
		log.info("Generating key material for " + keyInfo.getId());

		KeyPair jceKey = CryptoUtil.generateKeyPair(keyInfo.getAlgorithm().name(), keyInfo.getKeyLength(), keyInfo.getSecureRandomAlgorithm(),
		        keyInfo.getJceProvider());
		synchronized (keyInfo) {
			KeyInfo eKeyInfo = (KeyInfo) keyInfo;
			eKeyInfo.setEncoded(serverContext.getCryptoService().encodeKey(keyInfo, jceKey.getPublic().getEncoded()));
			eKeyInfo.setEncoded2(serverContext.getCryptoService().encodeKey(keyInfo, jceKey.getPrivate().getEncoded()));
			eKeyInfo.associateJceKey(jceKey);
			// log KCV for inspection
			try {
				// Only the public key's KCV is logged.
				String kcv = CryptoUtil.getKCV(jceKey.getPublic(), keyInfo.getCompleteAlgorithm(), keyInfo.getJceProvider());
				log.info("KCV for generated public key, jceKey=" + jceKey.getPublic() + ", algo=" + keyInfo.getAlgorithm() + ", jceProvider=" + keyInfo.getJceProvider() + ", KCV=" + kcv);
			}
			catch (Exception ex) {
				log.info("Failed to calculate KCV, keyId=" + keyInfo.getId(), ex);
			}
		}
	}

	/**
	 * Exports an RSA public key as uppercase hex modulus and exponent, together with a packed
	 * "modulus,exponent" string. It returns null when getJceKeyPair yields no pair.
	 */
	@Override
	public PublicKeyInfo getPublicKey(IKeyInfo keyInfo, Map<String, String> params) {
		KeyPair kp = getJceKeyPair(keyInfo, params);
		if (kp == null) {
			return null;
		}

		// common log for public packed form, modulus exp
		if (kp.getPublic() instanceof RSAPublicKey) {

			BigInteger mod = ((RSAPublicKey) kp.getPublic()).getModulus();
			BigInteger exp = ((RSAPublicKey) kp.getPublic()).getPublicExponent();
			String hexMod = mod.toString(16).toUpperCase();
			String hexExp = exp.toString(16).toUpperCase();
			// The packed form is built before zero-padding, so it keeps the raw hex lengths; only
			// the separate modulus and exponent fields are padded to whole bytes.
			String pubPacked = hexMod + "," + hexExp;

			if ((hexMod.length() % 2) == 1) {
				hexMod = "0" + hexMod; //for example: 035F212014E2EC3E09FCF11211DE26DCF8041E069330E0CC400302FB4C1B98811026A-> 0035F212014E2EC3E09FCF11211DE26DCF8041E069330E0CC400302FB4C1B98811026A
			}
			// An odd hex length gets one leading zero so the text splits into whole bytes;
			// exponent 65537 is hex "10001", which becomes "010001".
			if ((hexExp.length() % 2) == 1) {
				hexExp = "0" + hexExp;
			}
			return new KeyInfoTO.PublicKeyInfo(pubPacked, -1, hexMod, hexExp);
		}
		else {
			// Public keys that are not RSA are rejected.
			throw new SystemException.SecurityException("Public key instance is not supported, instance=" + kp.getPublic());
		}
	}

	/**
	 * The same export as getPublicKey, but for the private half: the modulus and the private
	 * exponent are returned in a PublicKeyInfo, in the same packed and padded forms.
	 */
	@Override
	public PublicKeyInfo getPrivateKey(IKeyInfo keyInfo) {
		KeyPair kp = getJceKeyPair(keyInfo, null);
		if (kp == null) {
			return null;
		}

		// common log for public packed form, modulus exp
		if (kp.getPrivate() instanceof RSAPrivateKey) {
			BigInteger mod = ((RSAPrivateKey) kp.getPrivate()).getModulus();
			BigInteger exp = ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent();
			String hexMod = mod.toString(16).toUpperCase();
			String hexExp = exp.toString(16).toUpperCase();
			String pubPacked = hexMod + "," + hexExp;

			if ((hexMod.length() % 2) == 1) {
				hexMod = "0" + hexMod;
			}
			if ((hexExp.length() % 2) == 1) {
				hexExp = "0" + hexExp;
			}
			return new KeyInfoTO.PublicKeyInfo(pubPacked, -1, hexMod, hexExp);
		}
		else {
			// A null private key gets its own message, separate from an unsupported key class.
			if (kp.getPrivate() == null) {
				throw new SystemException.SecurityException("Private key instance is null");
			}
			throw new SystemException.SecurityException("Private key instance is not supported, class=" + kp.getPrivate().getClass());
		}
	}

	@Override
	public KeyInfoTO.SymmetricKeyInfo getSymmetricKeyInfo(IKeyInfo keyInfo) {
		return null;
	}

	@Override
	public PublicKeyInfo getPublicKey(IKeyInfoSet keyInfoSet, int keySetIndex, Map<String, String> params) {
		return null;
	}

	/**
	 * Returns one KCV for a secret key, two for a key pair (public first, then private), and an
	 * empty array for any other key type. Every exception, including the project's own, is
	 * rewrapped as SystemException.SecurityException.
	 */
	@Override
	public String[] getKCV(IKeyInfo keyInfo, Map<String, String> params) {
		try {
			if (keyInfo.getKeyType() == KeyType.SecretKey) {
				Key key = getJceKey(keyInfo, null);
				return new String[]{CryptoUtil.getKCV(key, keyInfo.getCompleteAlgorithm(), keyInfo.getJceProvider())};
			}
			else if (keyInfo.getKeyType() == KeyType.KeyPair) {
				KeyPair kp = getJceKeyPair(keyInfo, null);
				return new String[]{CryptoUtil.getKCV(kp.getPublic(), keyInfo.getCompleteAlgorithm(), keyInfo.getJceProvider()), CryptoUtil.getKCV(kp.getPrivate(), keyInfo.getCompleteAlgorithm(), keyInfo.getJceProvider())};
			}
			else {
				return new String[]{};
			}

		}
		catch (Exception ex) {
			throw new SystemException.SecurityException("Failed to get KCV, msg=" + ex.getMessage(), ex);
		}
	}

	/**
	 * Get from cache the active key to encrypt or decrypt data (as a JCE Key, not base64-encoded secret key)
	 * 
	 * @param keyInfo
	 *            key info
	 * @param params
	 *            params
	 * @return a Key object
	 * @throws com.galtenex.am.dto.exception.SystemException.JavaRuntimeException
	 *             exception
	 */
	public Key getJceKey(IKeyInfo keyInfo, Map<String, String> params) throws JavaRuntimeException {
		if (keyInfo == null) {
			throw new JavaRuntimeException("Cannot provide key, keyInfo is null");
		}

		if (keyInfo.getKeyType() != KeyType.SecretKey) {
			throw new JavaRuntimeException("Cannot provide key, reason=Key type is not " + KeyType.SecretKey + ", keyId=" + keyInfo.getKeyId());
		}

		// The cached key is read first without the lock. Only when it is missing does the thread
		// lock keyInfo and read again, so concurrent callers decode the key only once.
		Key jceKey = (Key) keyInfo.getRawKey();
		if (jceKey == null) {

			// no JCE key associated with this KeyInfo yet, build it from the encoded form
			synchronized (keyInfo) {
				jceKey = (Key) keyInfo.getRawKey();
				if (jceKey == null) {
					// Without encoded bytes there is nothing to decode, meaning the key was never
					// generated or stored.
					if (keyInfo.getEncoded() == null) {
						throw new JavaRuntimeException("Cannot provide key, reason=Not yet generated, keyId=" + keyInfo.getKeyId());
					}

					// decode using crypto service
					byte[] decoded = serverContext.getCryptoService().decodeKey(keyInfo, keyInfo.getEncoded());

					// build secret key from encoded secret key
					jceKey = getSecretKey(keyInfo, decoded);

					// associate jce key to KeyInfo instance
					((KeyInfo) keyInfo).associateJceKey(jceKey);
				}
			}
		}
		return jceKey;
	}

	/**
	 * Key-pair counterpart of getJceKey, using the same lock-and-recheck caching. Both encoded
	 * (public) and encoded2 (private) must be present before the pair is rebuilt.
	 */
	public KeyPair getJceKeyPair(IKeyInfo keyInfo, Map<String, String> params) throws JavaRuntimeException {
		if (keyInfo == null) {
			throw new JavaRuntimeException("Cannot provide key, keyInfo is null");
		}

		if (keyInfo.getKeyType() != KeyType.KeyPair) {
			throw new JavaRuntimeException("Cannot provide key, reason=Key type is not " + KeyType.KeyPair + ", keyId=" + keyInfo.getKeyId());
		}

		KeyPair jceKey = (KeyPair) keyInfo.getRawKey();
		if (jceKey == null) {

			// no JCE key pair associated with this KeyInfo yet, build it from the encoded form
			synchronized (keyInfo) {
				jceKey = (KeyPair) keyInfo.getRawKey();
				if (jceKey == null) {
					if (keyInfo.getEncoded() == null || keyInfo.getEncoded2() == null) {
						throw new JavaRuntimeException("Cannot provide key, reason=Not yet generated, keyId=" + keyInfo.getKeyId());
					}

					// decode using crypto service
					byte[] decodedPublic = serverContext.getCryptoService().decodeKey(keyInfo, keyInfo.getEncoded());
					byte[] decodedPrivate = serverContext.getCryptoService().decodeKey(keyInfo, keyInfo.getEncoded2());

					jceKey = CryptoUtil.rsaKeyFromTemplate(decodedPublic, decodedPrivate, keyInfo.getAlgorithm().name(), keyInfo.getJceProvider());

					// associate jce key to KeyInfo instance
					((KeyInfo) keyInfo).associateJceKey(jceKey);
				}
			}
		}
		return jceKey;
	}


	/**
	 * Any failure while building the secret key is wrapped in JavaRuntimeException naming the
	 * algorithm and the provider.
	 */
	private Key getSecretKey(IKeyInfo keyInfo, byte[] decoded) {
		try {
			return CryptoUtil.secretKeyFromTemplate(decoded, keyInfo.getAlgorithm().name(), keyInfo.getJceProvider());
		}
		catch (Exception ex) {
			throw new JavaRuntimeException("Failed to get JCE Key, algorithm=" + keyInfo.getCompleteAlgorithm() + ", jceProvider=" + keyInfo.getJceProvider(), ex);
		}
	}

	/**
	 * Get the id of the active key for the specified purpose
	 * 
	 * @param purpose
	 *            purpose
	 * @return key id
	 */
	public String getActiveKeyIdFor(Purpose purpose) {
		// The active-key attribute holds a reference whose UUID is mapped to the object id through
		// the cached object repository; when no reference is set, the result is null.
		String keyUUID = keyProvider.getAttributeBaseObjectValueUUID(ATTR_NAME_ActiveKeyIdFor(purpose));
		return keyUUID == null ? null : serverContext.getCachedObjectRepository().getId(keyUUID);
	}

	/**
	 * Same attribute lookup as getActiveKeyIdFor, but it returns the UUID without mapping it to an
	 * id.
	 */
	public String getActiveKeyUUIDFor(Purpose purpose) {
		return keyProvider.getAttributeBaseObjectValueUUID(ATTR_NAME_ActiveKeyIdFor(purpose));
	}

	/**
	 * Returns the active key for a purpose. When none is set, it queries for KeyInfo objects whose
	 * Purpose attribute equals the purpose text, takes the first match, saves it as the active key
	 * on the provider and returns it. With no active key and no match, it throws
	 * SystemException.SecurityException.
	 */
	public IKeyInfo getKeyInfoByPurpose(Purpose purpose, Map<String, String> params) throws QueryException {
		String keyId = getActiveKeyIdFor(purpose);

		if (keyId == null || keyId.length() == 0) {
			// The query has no ordering clause, so when several keys share the purpose, the one
			// chosen is whichever the query service returns first.
			List<KeyInfo> l = serverContext.getQueryService().findByQuery(serverContext.getServerSession(), "select k from KeyInfo k, Attribute a where k.UUID=a.UUID and a.name='Purpose' and a.stringValueForPersistence=? ", Arrays.asList(new Object[] {purpose.toString()}), null);
			if (l.size() > 0) {
				KeyInfo ki = l.get(0);
				ki = (KeyInfo) serverContext.getQueryService().getCompleteObject(serverContext.getServerSession(), ki, null, null);
				keyId = ki.getId();
				// The provider is edited and saved so the fallback choice becomes the persistent
				// active key for later calls.
				IEditableKeyProvider ed = (IEditableKeyProvider) serverContext.getUpdateService().edit(serverContext.getServerSession(), keyProvider, null);
				ed.setAttribute(ATTR_NAME_ActiveKeyIdFor(purpose), ki, AttributeTO.DataType.BASEOBJECT);
				serverContext.getUpdateService().save(serverContext.getServerSession(), ed, null);
				// Keeping the saved copy lets later getActiveKeyIdFor calls on this instance read
				// the new attribute.
				this.keyProvider = ed;
				return ki;
			}
		}

		if ((keyId != null) && (keyId.length() != 0)) {
			// The id-based lookup is reached only when an active key was already set; the query
			// branch above returns early.
			return KeyRepository.getInstance().findKeyById(keyId);
		}
		else {
			throw new SystemException.SecurityException("No suitable key for that purpose, purpose=" + purpose);
		}
	}

	/**
	 * Persistently change the active key for specified purpose
	 * 
	 * @param purpose
	 *            purpose
	 * @param keyInfo
	 *            key info
	 * @param params
	 *            params
	 */
	public synchronized void setActiveKey(Purpose purpose, IKeyInfo keyInfo, Map<String, String> params) {
		try {
			// Read before saving so the log can show both the old and the new key id.
			String previousKeyId = getActiveKeyIdFor(purpose);

			// look up the key provider again instead of editing the cached instance
			IKeyProvider kp = KeyRepository.getInstance().findKeyProviderByUUID(serverContext.getServerSession(), keyProvider.getUUID(), false, null);

			// The edit yields an editable copy; the change is persisted only when save completes.
			IEditableKeyProvider ed = (IEditableKeyProvider) serverContext.getUpdateService().edit(serverContext.getServerSession(), kp, null);
			ed.setAttribute(ATTR_NAME_ActiveKeyIdFor(purpose), keyInfo, AttributeTO.DataType.BASEOBJECT);
			serverContext.getUpdateService().save(serverContext.getServerSession(), ed, null);
			log.info("Active key changed for purpose=" + purpose + ", previous active key=" + previousKeyId + ", new active key=" + keyInfo.getId());
		}
		catch (Exception ex) {
			// Failures are logged and then rethrown as SystemException.SecurityException with the
			// cause attached.
			log.error("Failed to setActiveKey, purpose=" + purpose + ", keyId=" + keyInfo.getId() + ", msg=" + ex.getMessage(), ex);
			throw new SystemException.SecurityException("Failed to setActiveKey, purpose=" + purpose + ", keyId=" + keyInfo.getId() + ", msg=" + ex.getMessage(), ex);
		}
	}

	/**
	 * Maps a purpose to its active-key attribute name. The three purposes that have predefined
	 * definitions get those names; any other purpose uses its enum name, so KeyWrapping maps to
	 * "KeyWrapping".
	 */
	public static final String ATTR_NAME_ActiveKeyIdFor(Purpose purpose) {
		if (purpose.equals(Purpose.AttributeEncryption)) {
			return ATTR_ActiveKeyForAttributeEncryption;
		}
		else if (purpose.equals(Purpose.SessionEncryption)) {
			return ATTR_ActiveKeyForSessionEncryption;
		}
		else if (purpose.equals(Purpose.PINEncryption)) {
			return ATTR_ActiveKeyForPinEncryption;
		}
		else {
			return purpose.name();
		}
	}

	// =====================================================================
	// ========== Internal methods: IKeyProviderHandler Implementation ============
	// =====================================================================


	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		// Must run before any instance method that reads serverContext or keyProvider.
		serverContext = ctx;
		keyProvider = (IKeyProvider) baseObj;
	}
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public void stop() {
		// Each maintainer is stopped in turn, and a failure in one is logged without blocking the
		// rest. The map is then cleared while the lock is still held.
		synchronized (keyMaintainersById) {
			for (Map.Entry<String, KeyMaintainer> i : keyMaintainersById.entrySet()) {
				try {
					i.getValue().stop();
				}
				catch (Throwable th) {
					log.info("Exception occured when stopping KeyMaintainer for KeyInfoSet=" + i.getKey() + ", keyMaintainer instance=" + i.getValue() + ", msg=" + th.getMessage(), th);
				}
			}
			keyMaintainersById.clear();
		}
	}

	@Override
	public String[] getSupportedKeyInfoTemplateIds() {
		// The simple class names serve as the template ids.
		return new String[]{JceSymmetricKeyTemplate.class.getSimpleName(), JceAsymmetricKeyTemplate.class.getSimpleName()};
	}

	@Override
	public String[] getSupportedKeySetHandlers() {
		return new String[]{JceSymmetricKeySet.class.getSimpleName()};
	}

	/**
	 * Returns a session key as Base64 of its raw JCE encoding, together with its id, index,
	 * algorithm names and provider. Keys with any other purpose yield null.
	 */
	public KeyInfoTO.SymmetricKeyInfo decodeSessionKey(IKeyInfo keyInfo) {
		if (keyInfo.getPurpose() == Purpose.SessionEncryption) {
			// build decoded secret key string
			Key key = getJceKey(keyInfo, null);
			byte[] decoded = key.getEncoded();
			String encoded = EncodingUtil.toString(base64Encode(decoded));
			// The index comes from SEKMaintainer.getKeyIndex applied to the key id.
			return new KeyInfoTO.SymmetricKeyInfo(keyInfo.getId(), SEKMaintainer.getKeyIndex(keyInfo.getKeyId()), encoded, keyInfo.getAlgorithm().name(), keyInfo.getCompleteAlgorithm(), keyInfo.getJceProvider());
		}
		return null;
	}

	/**
	 * Sets the active-key reference on an editable provider without saving it; the caller must
	 * save.
	 */
	public static void setKey(IEditableKeyProvider keyProvider, Purpose purpose, IKeyInfo keyInfo) {
		keyProvider.setAttribute(ATTR_NAME_ActiveKeyIdFor(purpose), keyInfo);
	}


	public static boolean isSEKRolloverEnabled(IKeyProvider keyProvider) {
		return keyProvider.getAttributeBooleanValueWithDefault(ATTR_SEK_Rollover_Enabled);
	}

	/**
	 * The setters in this group change only the editable provider and persist nothing themselves.
	 */
	public static void setSEKRolloverEnabled(IEditableKeyProvider keyProvider, boolean enabled) {
		keyProvider.setAttribute(ATTR_SEK_Rollover_Enabled, enabled);
	}

	public static long getSEKRolloverInterval(IKeyProvider keyProvider) {
		return keyProvider.getAttributeLongValueWithDefault(ATTR_SEK_Rollover_Interval);
	}

	public static long getSEKRolloverIntervalInMillis(IKeyProvider keyProvider) {
		// The stored interval is in minutes, and the multiplication runs in long arithmetic; the
		// default 120 gives 7,200,000.
		return getSEKRolloverInterval(keyProvider) * 60 * 1000;
	}

	public static void setSEKRolloverInterval(IEditableKeyProvider keyProvider, long interval) {
		keyProvider.setAttribute(ATTR_SEK_Rollover_Interval, interval);
	}

	public static IServer getSEKRolloverServer(IKeyProvider keyProvider) {
		return (IServer) keyProvider.getAttributeBaseObjectValueWithDefault(ATTR_SEK_Rollover_Server);
	}

	public static void setSEKRolloverServer(IEditableKeyProvider keyProvider, IServer server) {
		keyProvider.setAttribute(ATTR_SEK_Rollover_Server, server);
	}

	public static int getSEKRolloverNumOfKeysToKeep(IKeyProvider keyProvider) {
		return keyProvider.getAttributeIntegerValueWithDefault(ATTR_SEK_Rollover_NumOfKeysToKeep);
	}

	public static void setSEKRolloverNumOfKeysToKeep(IEditableKeyProvider keyProvider, int numOfKeys) {
		keyProvider.setAttribute(ATTR_SEK_Rollover_NumOfKeysToKeep, numOfKeys);
	}

	public static int getSEKKeyLength(IKeyProvider keyProvider) {
		return keyProvider.getAttributeIntegerValueWithDefault(ATTR_SEK_KeyLength);
	}

	public static void setSEKKeyLength(IEditableKeyProvider keyProvider, int keyLength) {
		keyProvider.setAttribute(ATTR_SEK_KeyLength, keyLength);
	}

	@Override
	public IKeyProvider getKeyProvider() {
		return keyProvider;
	}

	/**
	 * Length is the number of random bytes requested; params are not used.
	 */
	@Override
	public byte[] getSecureRandom(int length, Map<String, String> params) {
			return CryptoUtil.getSecureRandomBytes(length);
	}

	/**
	 * Computes HMAC-SHA256 with the raw bytes of a secret key and returns the MAC in Base64. Only
	 * SecretKey types are accepted. The Mac comes from the default JCE provider, not from the key
	 * info's provider.
	 */
	@Override
	public String hmacSHA256(IKeyInfo keyInfo, byte[] clearTextAsByte, Map<String, String> params) {
		try {
			KeyType type = keyInfo.getKeyType();
			if (type != com.galtenex.am.dto.bean.KeyInfo.KeyType.SecretKey) {
				throw new SecurityException("KeyType is not supported, keyInfo=" + keyInfo);
			}

			Key key = getJceKey(keyInfo, params);

			byte[] keyBytes = key.getEncoded();
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(clearTextAsByte);

			// The 32-byte MAC encodes to 44 characters in standard Base64, and the returned string
			// is interned.
			return EncodingUtil.toString(Base64.encode(rawHmac)).intern();
		}
		catch (BaseRuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new SystemException.JavaRuntimeException("Failed to hmac value, msg=" + ex.getMessage(), ex);
		}
	}

	public static void setEncodingFormat(IEditableKeyProvider keyProvider, EncodingFormat format) {
		keyProvider.setAttribute(ATTR_SEK_EncodingFormat, format);
	}

	public static EncodingFormat getEncodingFormat(IKeyProvider keyProvider) {
		// valueOf throws IllegalArgumentException when the stored text names no EncodingFormat
		// constant.
		return EncodingFormat.valueOf(keyProvider.getAttributeStringValueWithDefault(ATTR_SEK_EncodingFormat));
	}

	public static IKeyInfo getEncoderWrapperKey(IKeyProvider keyProvider) {
		return (IKeyInfo) keyProvider.getAttributeBaseObjectValue(ATTR_SEK_EncoderWrapperKey);
	}

	public static String getEncoderWrapperKeyId(IKeyProvider keyProvider) {
		// A null wrapper key becomes a null id instead of an exception.
		IKeyInfo keyInfo = getEncoderWrapperKey(keyProvider);
		return keyInfo != null ? keyInfo.getId() : null;
	}

	public static String getEncoderWrapperKeyUUID(IKeyProvider keyProvider) {
		// Returns only the referenced UUID, without loading the key object.
		return keyProvider.getAttributeBaseObjectValueUUID(ATTR_SEK_EncoderWrapperKey);
	}

	public static void setEncoderWrapperKey(IEditableKeyProvider keyProvider, IKeyInfo keyInfo) {
		keyProvider.setAttribute(ATTR_SEK_EncoderWrapperKey, keyInfo);
	}
}
