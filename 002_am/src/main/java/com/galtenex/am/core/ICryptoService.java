package com.galtenex.am.core;

import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfoTO;

import java.util.Map;

/**
 * Encrypts and decrypts values, and manages keys identified by key id or by purpose.
 */
public interface ICryptoService {


	/**
	 * Encrypt the specified String value and return as Base64/CSV String.
	 * @param valueStr according to the key attribute, either a plain String or String in hex format
	 */
	public String encryptValue(KeyInfo.Purpose keyPurpose, String valueStr, String iv, Map<String, String> parameters);

	/**
	 * Encrypt the specified String value and return as Base64/CSV String.
	 * @param value according to the key attribute, either a plain String or String in hex format
	 */
	public String encryptValue(KeyInfo.Purpose keyPurpose, byte[] value, String iv, Map<String, String> parameters);

	/**
	 * Encrypt the specified byte array value using the specified key and return as Base64/CSV String.
	 * @param keyId specifies which key to use
	 */
	public String encryptValue(String keyId, byte[] value, String iv, Map<String, String> parameters);

	/**
	 * Encrypt the specified byte array value using the specified key and return as Base64/CSV String.
	 * @param keyId specifies which key to use
	 * @param keyIndex allows to choose one from several keys in the case of SessionKeySet
	 */
	public String encryptValue(String keyId, int keyIndex, byte[] value, String iv, Map<String, String> parameters);

	/**
	 * Encrypt the specified byte array value using the specified key and return as binary byte array.
	 * @param keyId specifies which key to use
	 */
	public byte[] encryptValueAsBinary(String keyId, byte[] value, String iv, Map<String, String> parameters);

	/**
	 * Decrypt the specified Base64 String value and return the result as plain String.
	 */
	public String decryptValue(String keyId, String valueStr, Map<String, String> parameters);

	/**
	 * Decrypt the specified Base64 String value and return the result as byte array.
	 */
	public byte[] decryptValueAsBinary(String keyId, String valueStr, Map<String, String> parameters);

	/**
	 * Decrypt the specified byte array value and return the result as byte array.
	 */
	public byte[] decryptValueAsBinary(String keyId, byte[] value, String iv, Map<String, String> parameters);

	/**
	 * Fills the given editable key info with newly generated key material.
	 */
	public void generateKey(IEditableKeyInfo keyInfo, Map<String, String> parameters);

	/**
	 * encodeKey and decodeKey convert raw key bytes to and from the stored form described by the
	 * key info.
	 */
	public byte[] encodeKey(IKeyInfo keyInfo, byte[] keyBytes);

	public byte[] decodeKey(IKeyInfo keyInfo, byte[] encodedKey);

	/**
	 * Returns the id of the key that is currently active for the given purpose.
	 */
	public String getActiveKeyIdFor(KeyInfo.Purpose keyUsage);

	/**
	 * Makes the given key the active one for that purpose, which changes what getActiveKeyIdFor
	 * returns.
	 */
	public void setActiveKey(KeyInfo.Purpose keyPurpose, IKeyInfo keyInfo);

	public KeyInfoTO.PublicKeyInfo getPublicKey(String keyId, Map<String, String> parameters);

	/**
	 * Returns key check values for the key. It may return more than one, such as one for each key
	 * in a set.
	 */
	public String[] getKCV(String keyId, Map<String, String> parameters);

	public void testKey(String keyId, Map<String, String> parameters);

	/**
	 * Index of the active key inside a session key set, as used by the keyIndex overload of
	 * encryptValue.
	 */
	public int getActiveSessionKeyIndex();

	/**
	 * Returns length random bytes made with the named algorithm.
	 */
	public byte[] getSecureRandom(String secureRandomAlgorithm, int length, Map<String, String> parameters);

	public KeyInfoTO.SymmetricKeyInfo getSymmetricKey(String keyId);

	public KeyInfoTO.PublicKeyInfo getPrivateKeyForDPModule(String moduleName);

	/**
	 * Returns an HMAC-SHA256 of value keyed by keyId, as a String.
	 */
	public String hmacSHA256(String keyId, byte[] value, Map<String, String> parameters);
}
