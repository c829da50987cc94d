package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.HashMap;
import java.util.Map;

/**
 * To hold information about a key
 */
public class KeyInfoTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;

	/**
	 * Make new KeyInfoTO
	 */
	public KeyInfoTO() {
	}

	/**
	 * Make a new KeyInfoTO from BaseObjectTO
	 * @param b BaseObjectTO
	 */
	public KeyInfoTO(BaseObjectTO b) {
		super(b);
	}
	
	/**
	 * Get AlgoName
	 * @return Type of Algorithm
	 */
	public KeyInfo.Algorithm getAlgorithm() {
		// Enum.valueOf throws IllegalArgumentException when the stored name matches no constant,
		// and NullPointerException when the lookup yields null, so an attribute that was never set
		// does not come back as null here.
		return KeyInfo.Algorithm.valueOf(getAttributeStringValueWithDefault("Algorithm"));
	}
	/**
	 * Set Algorithm
	 * @param algorithm Type of Algorithm
	 */
	public void setAlgorithm(KeyInfo.Algorithm algorithm) {
		// Stores the constant's name, the same form getAlgorithm parses back with valueOf; a null
		// argument throws NullPointerException before anything is stored.
		setAttributeValue("Algorithm", algorithm.name());  
	}

	/**
	 * Get Encoding Format 
	 * @return EncodingFormat
	 */
	public KeyInfo.EncodingFormat getEncodingFormat() {
		// Like the other enum getters, an unknown or absent stored name makes valueOf throw rather
		// than return null.
		return KeyInfo.EncodingFormat.valueOf(getAttributeStringValueWithDefault("EncodingFormat"));
	}
	/**
	 * Set EncodingFormat 
	 * @param encodingFormat
	 */
	public void setEncodingFormat(KeyInfo.EncodingFormat encodingFormat) {
		setAttributeValue("EncodingFormat", encodingFormat.name());
	}

	/**
	 * Get Provider
	 * @return JCEProvider
	 */
	public String getJCEProvider() {
		return getAttributeStringValueWithDefault("JceProvider");
	}
	/**
	 * Set Provider
	 * @param JCEProvider
	 */
	public void setJCEProvider(String JCEProvider) {
		setAttributeValue("JceProvider", JCEProvider);
	}

	/**
	 * Get Length of Key
	 * @return Length of Key
	 */
	public int getKeyLength() {
		// Read back as an integer; the setter below stores the int itself rather than its text.
		return getAttributeIntegerValueWithDefault("KeyLength");
	}
	/**
	 * Set Length of Key
	 * @param keyLength Length of Key
	 */
	public void setKeyLength(int keyLength) {
		setAttributeValue("KeyLength", keyLength);
	}

	/**
	 * Get Mode
	 * @return Mode
	 */
	public KeyInfo.Mode getMode() {
		return KeyInfo.Mode.valueOf(getAttributeStringValueWithDefault("Mode"));
	}
	/**
	 * Set Mode
	 * @param mode Mode
	 */
	public void setMode(KeyInfo.Mode mode) {
		setAttributeValue("Mode", mode.name());
	}

	/**
	 * Get Padding
	 * @return Padding
	 */
	public KeyInfo.Padding getPadding() {
		return KeyInfo.Padding.valueOf(getAttributeStringValueWithDefault("Padding"));
	}
	/**
	 * Set Padding 
	 * @param padding Padding
	 */
	public void setPadding(KeyInfo.Padding padding) {
		setAttributeValue("Padding", padding.name());
	}

	/**
	 * Get CompleteAlgorithm
	 * @return Combine encryption Algorithm, Mode, Padding
	 */
	public String getCompleteAlgorithm() {
		// Mode and Padding are each parsed twice in this condition, and enum names are never
		// empty, so any parsed value passes the length test.
		if ((getMode() != null && getMode().name().length() != 0) ||
				(getPadding() != null && getPadding().name().length() !=0)) {
			// Gives the "Algorithm/Mode/Padding" form, e.g. Algorithm AES, Mode CBC, Padding
			// PKCS5Padding gives "AES/CBC/PKCS5Padding"; getMode and getPadding are both called
			// again, so a Padding that fails to parse throws even when Mode alone satisfied the
			// condition.
			return getAlgorithm().name()+'/'+getMode().name()+'/'+getPadding().name();
		} else {
			// Reached only when neither getMode nor getPadding returned a value, in which case the
			// bare algorithm name is returned.
			return getAlgorithm().name();
		}
	}

	/**
	 * Get KeyProviderId
	 * @return KeyProviderId
	 */
	public String getKeyProviderId() {
		return getAttributeStringValueWithDefault("KeyProviderId");
	}
	/**
	 * Set KeyProviderId
	 * @param keyProviderId KeyProviderId
	 */
	public void setKeyProviderId(String keyProviderId) {
		setAttributeValue("KeyProviderId", keyProviderId);
	}

	/**
	 * Get Generated or not
	 * @return true if Generated, false otherwise
	 */
	public boolean isGenerated() {
		return getAttributeBooleanValueWithDefault("Generated");
	}
	/**
	 * Set Generated or not
	 * @param isGenerated
	 */
	public void setGenerated(boolean isGenerated) {
		// The boolean is stored as is and read back by isGenerated through the boolean accessor.
		setAttributeValue("Generated", isGenerated);
	}

	/**
	 * Get key type
	 * @return KeyType
	 */
	public KeyInfo.KeyType getKeyType() {
		return KeyInfo.KeyType.valueOf(getAttributeStringValueWithDefault("KeyType"));	
	}
	/**
	 * Set Key Type
	 * @param type KeyType
	 */
	public void setKeyType(KeyInfo.KeyType type) {
		setAttributeValue("KeyType", type.name());	
	}

	/**
	 * Get SaltingScheme
	 * @return SaltingScheme
	 */
	public KeyInfo.SaltingScheme getSaltingScheme() {
		return KeyInfo.SaltingScheme.valueOf(getAttributeStringValueWithDefault("SaltingScheme"));
	}
	/**
	 * Set SaltingScheme
	 * @param saltingScheme SaltingScheme
	 */
	public void setSaltingScheme(KeyInfo.SaltingScheme saltingScheme) {
		setAttributeValue("SaltingScheme", saltingScheme.name());
	}

	/**
	 * Get SecureRandomAlgorithm
	 * @return SecureRandomAlgorithm
	 */
	public String getSecureRandomAlgorithm() {
		return getAttributeStringValueWithDefault("SecureRandomAlgorithm");
	}
	/**
	 * Set SecureRandomAlgorithm
	 * @param secureRandomAlgorithm SecureRandomAlgorithm
	 */
	public void setSecureRandomAlgorithm(String secureRandomAlgorithm) {
		setAttributeValue("SecureRandomAlgorithm", secureRandomAlgorithm);
	}

	/**
	 * Get Purpose
	 * @return KeyInfo.Purpose
	 */
	public KeyInfo.Purpose getPurpose() {
		return KeyInfo.Purpose.valueOf(getAttributeStringValueWithDefault("Purpose"));
	}
	/**
	 * Set Purpose
	 * @param purpose KeyInfo.Purpose
	 */
	public void setPurpose(KeyInfo.Purpose purpose) {
		setAttributeValue("Purpose", purpose.name());
	}

	/**
	 * Get KeyCheckValue 
	 * @return KeyCheckValue
	 */
	public String getKeyCheckValue() {
		return getAttributeStringValueWithDefault("KeyCheckValue");
	}
	/**
	 * Set KeyCheckValue
	 * @param keyCheckValue KeyCheckValue
	 */
	public void setKeyCheckValue(String keyCheckValue) {
		setAttributeValue("KeyCheckValue", keyCheckValue);
	}

	/**
	 * Get WrapperKeyId
	 * @return WrapperKeyId
	 */
	public String getEncoderWrapperKeyId() {
		return getAttributeStringValueWithDefault("EncoderWrapperKeyId");
	}
	/**
	 * Set WrapperKeyId
	 * @param keyId WrapperKeyId
	 */
	public void setEncoderWrapperKeyId(String keyId) {
		setAttributeValue("EncoderWrapperKeyId", keyId);
	}
	
	/**
	 * The stored KeyStoreType name is parsed with valueOf and throws if it matches no constant.
	 */
	public KeyInfo.KeyStoreType getKeyStoreType() {
		return KeyInfo.KeyStoreType.valueOf(getAttributeStringValueWithDefault("KeyStoreType"));
	}
	public void setKeyStoreType(KeyInfo.KeyStoreType keyStoreType) {
		// Stores the constant's name; a null argument throws NullPointerException.
		setAttributeValue("KeyStoreType", keyStoreType.name());
	}
	
	/**
	 * The attribute key is spelled "Pkcs11ConfigPath", which differs from the method name, so
	 * anything reading the attribute directly must use that spelling.
	 */
	public String getPKCS11ConfigPath(){
		return getAttributeStringValueWithDefault("Pkcs11ConfigPath");
	}
	public void setPKCS11ConfigPath(String pkcs11ConfigPath) {
		setAttributeValue("Pkcs11ConfigPath", pkcs11ConfigPath);
	}

	/**
	 * To hold Public Key and the information about it
	 */
	public static final class PublicKeyInfo implements ITransferObject {
		private static final long serialVersionUID = 1L;
		/**
		 * Key - PublicKey
		 */
		public static final String KEY_PK = "pk";
		/**
		 * Key - PublicKeyIndex
		 */
		public static final String KEY_PKI = "pki";
		/**
		 * Key - Modulus
		 */
		public static final String KEY_MODULUS = "mod";
		/**
		 * Key - Exponent
		 */
		public static final String KEY_EXPONENT = "exp";

		private String pk;
		private int pki;
		private String mod;
		private String exp;
		
		/**
		 * Make a new PublicKeyInfo
		 */
		public PublicKeyInfo() {
		}
		/**
		 * Make a new PublicKeyInfo
		 * @param pk PublicKey
		 * @param pki PublicKeyIndex
		 * @param modulus Modulus
		 * @param exponent Exponent
		 */
		public PublicKeyInfo(String pk, int pki, String modulus, String exponent) {
			this.pk = pk;
			this.pki = pki;
			this.mod = modulus;
			this.exp = exponent;
		}
		/**
		 * Get PublicKey
		 * @return PublicKey
		 */
		public String getPk() {
			return pk;
		}
		/**
		 * get PublicKeyIndex
		 * @return PublicKeyIndex
		 */
		public int getPki() {
			return pki;
		}
		/**
		 * Get Modulus
		 * @return Modulus
		 */
		public String getModulus() {
			return mod;
		}
		/**
		 * Get Exponent
		 * @return Exponent
		 */
		public String getExponent() {
			return exp;
		}
		
		/**
		 * Create a new map of this PublicKeyInfo
		 * @return HashMap that inclued all information about the PublicKey
		 */
		public Map<String,String> toMap() {
			// Builds a new map on every call, so changes to it do not touch this object; the index
			// is turned into text, e.g. pki 3 is stored as "3".
			Map<String,String> m = new HashMap<String,String>();
			m.put(KEY_PK,pk);
			m.put(KEY_PKI,String.valueOf(pki));
			m.put(KEY_MODULUS,mod);
			m.put(KEY_EXPONENT,exp);
			return m;
		}
	}

	/**
	 * To hold Symmetric Key and the information about it
	 */
	public static final class SymmetricKeyInfo implements ITransferObject {
		private static final long serialVersionUID = 1L;

		private String encodedKey;
		private String keyId;
		private int keyIndex;
		private String algo;
		private String completeAlgo;
		private String jceProvider;
		
		/**
		 * Make a new Symmetric Key Info
		 */
		public SymmetricKeyInfo() {
		}
		/**
		 * Make a new Symmetric Key Info
		 * @param keyId
		 * @param keyIndex
		 * @param encodedKey
		 * @param algo
		 * @param completeAlgo
		 * @param jceProvider
		 */
		public SymmetricKeyInfo(String keyId, int keyIndex, String encodedKey, String algo, String completeAlgo,
				String jceProvider) {
			this.keyId = keyId;
			this.keyIndex = keyIndex;
			this.encodedKey = encodedKey;
			this.algo = algo;
			this.completeAlgo = completeAlgo;
			this.jceProvider = jceProvider;
		}
		/**
		 * Get Encoded Key
		 * @return Encoded Key
		 */
		public String getEncodedKey() {
			return encodedKey;
		}
		/**
		 * Get Key Id
		 * @return keyId
		 */
		public String getKeyId() {
			return keyId;
		}
		/**
		 * get KeyIndex
		 * @return KeyIndex
		 */
		public int getKeyIndex() {
			return keyIndex;
		}
		/**
		 * Get Algorithm
		 * @return Algorithm
		 */
		public String getAlgorithm() {
			return algo;
		}
		/**
		 * Get Complete Algorithm
		 * @return Complete Algorithm
		 */
		public String getCompleteAlgorithm() {
			return completeAlgo;
		}
		/**
		 * Get Jce Provider
		 * @return Jce Provider
		 */
		public String getJceProvider() {
			return jceProvider;
		}
	}
}
