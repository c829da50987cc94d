package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;

import ietf.params.xml.ns.keyprov.pskc.BinaryDataType;
import ietf.params.xml.ns.keyprov.pskc.IntDataType;
import ietf.params.xml.ns.keyprov.pskc.LongDataType;
import ietf.params.xml.ns.keyprov.pskc.StringDataType;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * The OATHPSKCEncryptor class includes methods for the decryption of the PSKC
 * containing OATH seeds provided. It also has methods within for encrypting and
 * decrypting security data using our secret key.
 * 
 */
public class OATHPSKCEncryptor {
	private static Logger logger = Logger.getLogger(OATHPSKCEncryptor.class);

	/** Algorithm to generate the transport key */
	static final String PBKDF2_HMACSHA1 = "PBKDF2WithHmacSHA1";

	/**
	 * The fields below are grouped by constructor; each constructor fills only its own group, and
	 * a method works only on an instance built by the matching constructor.
	 */
	private byte[] saltToGenerateTransportKey;

	private int transportKeyLength;

	private int iterationCountToGenerateTransportKey;

	private String passphraseToGenerateTransportKey;

	private OATHEncryption encryptionAlgorithm;

	private byte[] tokenSeedCipherTextAndIV;

	private byte[] transportKey;

	/* MAC value and Algorithm used */
	private byte[] MACValue;
	private String MACAlgorithm;
	private byte[] MACKey;

	/*
	 * If value to be MAC checked is encrypted, it is stored in the member
	 * variable tokenSeedCipherTextAndIV instead
	 */
	private byte[] clearValueToApplyMAC;
	
	/* If the value to apply MAC is encrypted, set the isEncryptedValue flag to true */

	private boolean isEncryptedValue;

	private String securityDataToBeEncrypted;

	private String securityDataToBeDecrypted;

	private String storageKeyId;

	private String storageKeySalt;

	/**
	 * Constructor used when generating the transport key.
	 * 
	 * @param salt
	 *            The salt used to generate the transport key
	 * @param keyLength
	 *            The key size for the transport key
	 * @param iterationCount
	 *            The number of iterations required to generate the transport
	 *            key
	 * @param passphrase
	 *            The passphrase used to generate the transport key
	 */
	public OATHPSKCEncryptor(byte[] salt, int keyLength, int iterationCount,
			String passphrase) {
		// The int arguments are boxed for these checks, so the two checks on them can never fail;
		// they do not reject zero or negative values.
		Preconditions.checkNull(salt, "Salt cannot be null");
		Preconditions.checkNull(keyLength, "KeyLength cannot be null");
		Preconditions.checkNull(iterationCount, "iterationCount cannot be null");
		Preconditions.checkNull(passphrase, "passphrase cannot be null");
		this.saltToGenerateTransportKey = salt;
		this.transportKeyLength = keyLength;
		this.iterationCountToGenerateTransportKey = iterationCount;
		this.passphraseToGenerateTransportKey = passphrase;
	}

	/**
	 * Constructor used when decrypting the cipherTextAndIV.
	 * 
	 * @param encryptionAlgorithm
	 *            Encryption algorithm enum
	 * @param tokenSeedCipherTextAndIV
	 *            Data to be decrypted (Key value)
	 * @param derivedKey
	 *            Key used for decryption
	 */
	public OATHPSKCEncryptor(OATHEncryption encryptionAlgorithm,
			byte[] tokenSeedCipherTextAndIV, byte[] derivedKey) {
		Preconditions.checkNull(tokenSeedCipherTextAndIV,
				"cipherTextAndIV cannot be null");
		Preconditions.checkNull(derivedKey, "derivedKey cannot be null");

		this.tokenSeedCipherTextAndIV = tokenSeedCipherTextAndIV;
		this.transportKey = derivedKey;
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	/**
	 * Constructor used when performing MAC integrity check of value
	 * 
	 * @param MACValue
	 *            MAC value to check
	 * @param MACAlgorithm
	 *            String indicating algorithm to use for MAC
	 * @param MACKey
	 *            The MAC key to apply on input field
	 * @param valueToApplyMAC
	 *            Value which needs MAC integrity check
	 * @param isEncryptedValue
	 *            true: If the value to apply MAC is encrypted, else false
	 */
	public OATHPSKCEncryptor(byte[] MACValue, String MACAlgorithm,
			byte[] MACKey, byte[] valueToApplyMAC, boolean isEncryptedValue) {
		Preconditions.checkNull(MACValue, "MACValue cannot be null");
		Preconditions.checkNull(MACAlgorithm, "MACAlgorithm cannot be null");
		Preconditions.checkNull(MACKey, "MACKey cannot be null");
		Preconditions.checkNull(valueToApplyMAC,
				"valueToApplyMAC cannot be null");
		this.MACValue = MACValue;
		this.MACKey = MACKey;
		this.MACAlgorithm = MACAlgorithm;
		this.isEncryptedValue = isEncryptedValue;
		// An encrypted value is kept as cipher text plus IV so that the MAC is computed over the
		// encrypted bytes, not the clear value.
		if (this.isEncryptedValue) {
			this.tokenSeedCipherTextAndIV = valueToApplyMAC;
		} else {
			this.clearValueToApplyMAC = valueToApplyMAC;
		}
	}

	/**
	 * Constructor used when encrypting the security data using our secret key
	 * 
	 * @param storageKeySalt
	 *            Salt used to encrypt the data
	 * @param securityDataToBeEncrypted
	 *            Security data to be encrypted
	 * @param storageKeyId
	 *            Our secret key ID to use for encryption
	 */
	public OATHPSKCEncryptor(String storageKeyId,
			String securityDataToBeEncrypted, String storageKeySalt) {
		// Only argument presence is checked here; whether the key id exists is settled when the
		// crypto service is called.
		Preconditions
				.checkNull(storageKeyId, "Storage key Id cannot be null");
		Preconditions.checkNull(securityDataToBeEncrypted,
				"Security data to be encrypted cannot be null");
		Preconditions.checkNull(storageKeySalt,
				"Salt for security data encryption cannot be null");

		this.storageKeyId = storageKeyId;
		this.securityDataToBeEncrypted = securityDataToBeEncrypted;
		this.storageKeySalt = storageKeySalt;
	}

	/**
	 * Constructor used when decrypting the data
	 * 
	 * @param storageKeySalt
	 *            Salt used to decrypt the data
	 * @param securityDataToBeDecrypted
	 *            Security data to be decrypted
	 */
	public OATHPSKCEncryptor(String securityDataToBeDecrypted,
			String storageKeySalt) {
		Preconditions.checkNull(securityDataToBeDecrypted,
				"Security data to be decrypted cannot be null");
		Preconditions.checkNull(storageKeySalt,
				"Salt for security data decryption cannot be null");

		this.securityDataToBeDecrypted = securityDataToBeDecrypted;
		this.storageKeySalt = storageKeySalt;
	}

	/**
	 * Method which generates the transport key
	 * 
	 */
	public byte[] generateTransportKey() {
		// The key length is given in bytes, while PBEKeySpec wants bits; for example a 16-byte key
		// asks for 128 bits.
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_HMACSHA1);
			KeySpec keySpec = new PBEKeySpec(passphraseToGenerateTransportKey.toCharArray(), saltToGenerateTransportKey,
					iterationCountToGenerateTransportKey, transportKeyLength * 8);
			return factory.generateSecret(keySpec).getEncoded();
		} catch (GeneralSecurityException e) {
			logger.error("Error generating derived key", e);
			// Checked failures are rethrown unchecked, so callers do not see
			// GeneralSecurityException.
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Method to begin the decryption of seed and counter
	 */
	public byte[] getDecryptedTokenImportDataInByteArray() {
		return decryptPSKCData();
	}

	/**
	 * Method to begin the decryption of seed and counter
	 */
	public String getDecryptedTokenImportDataInString() {
		return hexEncodeByteArray(decryptPSKCData());
	}

	/**
	 * Method to hex encode the decrypted data
	 */
	public static String hexEncodeByteArray(byte[] data) {
		return new String(Hex.encodeHex(data));
	}

	/**
	 * Method which provides MAC integrity check functionality
	 */
	public boolean performIntegrityCheck() throws TokenException {
		// The try block only produces the MAC; a key or algorithm failure is reported as a token
		// validation error, not as a false result.
		byte[] generatedMACValue = null;
		try {
			byte[] valueToApply = null;
			if (this.isEncryptedValue)
				valueToApply = this.tokenSeedCipherTextAndIV;
			else
				valueToApply = this.clearValueToApplyMAC;
			generatedMACValue = OATHBasedOTPGenerator.hmac_sha(
					this.MACAlgorithm, this.MACKey, valueToApply);
		} catch (InvalidKeyException e) {
			logger.warn("Integrity check failed due to invalid key ", e);
			throw new TokenException.ContainsAuthenticationException(
					new AuthenticationException.TokenValidationError());
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Integrity check failed due algorithm problem ", e);
			throw new TokenException.ContainsAuthenticationException(
					new AuthenticationException.TokenValidationError());
		}

		// A MAC of the wrong length or value both give false.
		if (Arrays.equals(this.MACValue, generatedMACValue))
			return true;
		else
			return false;
	}

	/**
	 * Method to encrypt the security data using the server's crypto service
	 */
	public String encryptStorageData() {
		// Uses the process-wide server context, so a J2seServerContext with a crypto service must
		// already be set up.
		return J2seServerContext
				.getInstance()
				.getCryptoService()
				.encryptValue(
						this.storageKeyId,
						EncodingUtil
								.toBytes(this.securityDataToBeEncrypted),
						this.storageKeySalt, null);
	}

	/**
	 * Method to decrypt the security data using the server's crypto service
	 */
	public String decryptStorageData() {
		return J2seServerContext.getInstance().getCryptoService()
				.decryptValue(this.securityDataToBeDecrypted,
						this.storageKeySalt, null);
	}

	/**
	 * Method to map between algorithms for MAC
	 * 
	 * @param algo
	 *            String with algorithm to map
	 * @return String with mapped algorithm
	 * @throws TokenException
	 */
	static String mapMAC_Algorithm(String algo) throws TokenException {
		// Both the 2001/04 and the 2000/09 forms of each URI are accepted, in any letter case. A
		// value that is not listed throws, so the input is never passed through unchanged. A null
		// value throws a NullPointerException.
		String MAC_algo = algo;
		if (algo.toLowerCase().equals(
				"http://www.w3.org/2001/04/xmldsig-more#hmac-sha1")
				|| algo.toLowerCase().equals(
						"http://www.w3.org/2000/09/xmldsig#hmac-sha1")) {
			MAC_algo = HMAC_CRYPTO.HmacSHA1.name();
		} else if (algo.toLowerCase().equals(
				"http://www.w3.org/2001/04/xmldsig-more#hmac-sha224")
				|| algo.toLowerCase().equals(
						"http://www.w3.org/2000/09/xmldsig#hmac-sha224")) {
			MAC_algo = HMAC_CRYPTO.HmacSHA224.name();
		} else if (algo.toLowerCase().equals(
				"http://www.w3.org/2001/04/xmldsig-more#hmac-sha256")
				|| algo.toLowerCase().equals(
						"http://www.w3.org/2000/09/xmldsig#hmac-sha256")) {
			MAC_algo = HMAC_CRYPTO.HmacSHA256.name();
		} else if (algo.toLowerCase().equals(
				"http://www.w3.org/2001/04/xmldsig-more#hmac-sha384")
				|| algo.toLowerCase().equals(
						"http://www.w3.org/2000/09/xmldsig#hmac-sha384")) {
			MAC_algo = HMAC_CRYPTO.HmacSHA384.name();
		} else if (algo.toLowerCase().equals(
				"http://www.w3.org/2001/04/xmldsig-more#hmac-sha512")
				|| algo.toLowerCase().equals(
						"http://www.w3.org/2000/09/xmldsig#hmac-sha512")) {
			MAC_algo = HMAC_CRYPTO.HmacSHA512.name();
		} else {
			throw new TokenException.ContainsAuthenticationException(
					new AuthenticationException.NotImplemented("Key algorithm ["
							+ algo + "] not supported"));
		}

		return MAC_algo;
	}

	/** Enum which defines the MAC algorithms with its length */
	public enum HMAC_CRYPTO {
		/**
		 * The number is the MAC output size in bytes, for example 20 bytes for HmacSHA1, which is
		 * 160 bits.
		 */
		HmacSHA1(20), HmacSHA224(28), HmacSHA256(32), HmacSHA384(48), HmacSHA512(
				64);
		public final int macBytesLength;

		HMAC_CRYPTO(int l) {
			macBytesLength = l;
		}
	}

	/**
	 * Enum which defines the name, algorithm and size of symmetric Encryption
	 * algorithms supported.
	 * 
	 */
	public enum OATHEncryption {
		AES_128_CBC("http://www.w3.org/2001/04/xmlenc#aes128-cbc", KeyInfo.Algorithm.AES, 128, KeyInfo.Mode.CBC)
		,AES_256_CBC("http://www.w3.org/2001/04/xmlenc#aes256-cbc", KeyInfo.Algorithm.AES, 256, KeyInfo.Mode.CBC)
		,AES_192_CBC("http://www.w3.org/2001/04/xmlenc#aes192-cbc", KeyInfo.Algorithm.AES, 192, KeyInfo.Mode.CBC)
		;

		private final String algorithmName;

		private final KeyInfo.Algorithm algorithm;

		private final int keysize;

		private final KeyInfo.Mode mode;

		OATHEncryption(String algorithmName, KeyInfo.Algorithm algorithm,
				int keysize, KeyInfo.Mode mode) {
			this.algorithmName = algorithmName;
			this.algorithm = algorithm;
			this.keysize = keysize;
			this.mode = mode;
		};

		public String getAlgorithmName() {
			return this.algorithmName;
		}

		public KeyInfo.Algorithm getAlgorithm() {
			return algorithm;
		}

		public int getKeysize() {
			return keysize;
		}

		public KeyInfo.Mode getMode() {
			return mode;
		}

		/**
		 * Matches on the algorithm family, and all three constants are AES, so "AES" always
		 * returns AES_128_CBC, the first one declared.
		 */
		public static OATHEncryption getAlgorithmString(
				final String algorithm) {
			for (OATHEncryption algo : values()) {
				if (algo.getAlgorithm().name().equals(algorithm)) {
					return algo;
				}
			}
			throw new IllegalArgumentException("Algorithm not found: "
					+ algorithm);
		}

		/**
		 * Matches the full URI with exact case and throws IllegalArgumentException for an unknown
		 * URI, unlike getOATHEncryptionByPSKCDataType, which returns null for plain values.
		 */
		public static OATHEncryption getOathEncryptionByAlgorithmName(
				final String algorithmName) {
			for (OATHEncryption algo : values()) {
				if (algo.getAlgorithmName().equals(algorithmName)) {
					return algo;
				}
			}
			throw new IllegalArgumentException("Algorithm not found: "
					+ algorithmName);
		}

		/**
		 * Method which returns OATHEncryption object based on given PSKC data
		 * type
		 * 
		 * @param dataType
		 *            PSKC data type object holding the encryption method
		 * @return OATHEncryption object
		 */
		public static OATHEncryption getOATHEncryptionByPSKCDataType(
				Object dataType) {
			// Only the four PSKC value types are checked; an encryption method whose algorithm is
			// null throws a NullPointerException here.
			if (dataType instanceof BinaryDataType) {
				BinaryDataType binary = (BinaryDataType) dataType;
				if (binary.getEncryptedValue() != null
						&& binary.getEncryptedValue().getEncryptionMethod() != null)
					return getOathEncryptionByAlgorithmName(binary
							.getEncryptedValue().getEncryptionMethod()
							.getAlgorithm().toString());
			} else if (dataType instanceof StringDataType) {
				StringDataType string = (StringDataType) dataType;
				if (string.getEncryptedValue() != null
						&& string.getEncryptedValue().getEncryptionMethod() != null)
					return getOathEncryptionByAlgorithmName(string
							.getEncryptedValue().getEncryptionMethod()
							.getAlgorithm().toString());
			} else if (dataType instanceof IntDataType) {
				IntDataType integer = (IntDataType) dataType;
				if (integer.getEncryptedValue() != null
						&& integer.getEncryptedValue().getEncryptionMethod() != null)
					return getOathEncryptionByAlgorithmName(integer
							.getEncryptedValue().getEncryptionMethod()
							.getAlgorithm().toString());
			} else if (dataType instanceof LongDataType) {
				LongDataType integer = (LongDataType) dataType;
				if (integer.getEncryptedValue() != null
						&& integer.getEncryptedValue().getEncryptionMethod() != null)
					return getOathEncryptionByAlgorithmName(integer
							.getEncryptedValue().getEncryptionMethod()
							.getAlgorithm().toString());
			}
			// Not encrypted or unsupported data type
			return null;
		}
	}

	/**
	 * The actual logic for decrypting the cipher is done here; the first 16
	 * bytes of the input are the IV
	 * 
	 */
	private byte[] decryptPSKCData() {
		// The input is a 16-byte IV followed by the cipher text. Input shorter than 16 bytes gives
		// a negative array size and throws NegativeArraySizeException.
		byte[] iv = new byte[16];
		byte[] cipherText = new byte[this.tokenSeedCipherTextAndIV.length
				- iv.length];
		System.arraycopy(this.tokenSeedCipherTextAndIV, 0, iv, 0, iv.length);
		System.arraycopy(this.tokenSeedCipherTextAndIV, iv.length, cipherText,
				0, cipherText.length);
		// The transport key length must match the chosen key size, for example 16 bytes for
		// AES_128_CBC, or decryption fails with a GeneralSecurityException.
		SecretKeySpec secretKeySpec = new SecretKeySpec(this.transportKey,
				this.encryptionAlgorithm.getAlgorithm().name());
		try {
			// The transformation string is assembled from the enum, for example
			// "AES/CBC/PKCS5Padding"; a wrong key or damaged data usually shows up as a padding
			// error.
			return CryptoUtil.aesDecrypt(secretKeySpec, cipherText,
					encryptionAlgorithm.getAlgorithm().name()
							+ "/"
							+ encryptionAlgorithm.getMode().name()
							+ "/"
							+ KeyInfo.Padding.PKCS5Padding.name(), null, iv);
		} catch (GeneralSecurityException e) {
			logger.error("Error decrypting secret", e);
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}
}
