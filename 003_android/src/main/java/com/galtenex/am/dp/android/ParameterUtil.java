/*
 * Holds fixed cipher-parameter presets in two forms, as JSON strings and as interfaces of
 * constants, together with one-byte algorithm IDs. The IDs are the same values that the SHAx
 * constructor switches on to pick a hash.
 */
package com.galtenex.am.dp.android;

public class ParameterUtil {
	
	/**
	 * The no-hash JSON string carries only the hash flag, whereas CipherParamsNoHash also fixes
	 * the hash algorithm and the symmetric fields.
	 */
	public static final String CIPHERPARAMS_NOHASH = "{\"hash\":false}";
	public static final String CIPHERPARAMS_HASH = "{\"hash\":true,\"hashAlgo\":\"SHA-256\"}";
	public static final String CIPHERPARAMS_SYM_HASH = "{\"symmetric\":true,\"symmetricKeyLength\":128,\"symmetricAlgo\":\"AES\",\"hash\":true,\"hashAlgo\":\"SHA-256\"}";
	public static final String CIPHERPARAMS_SYM_HMAC = "{\"symmetric\":true,\"symmetricKeyLength\":128,\"symmetricAlgo\":\"AES\",\"hash\":true,\"hashAlgo\":\"HmacSHA256\"}";
	
	public interface CipherParamsNoHash {
		Boolean HASH = false;
		String  HASHALGO = "SHA-256";
		Boolean SYMMETRIC = false;
		int SYMMETRICKEYLENGTH = 128;
		String SYMMETRICALGO = "AES";
	}
	public interface CipherParamsHash {
		Boolean HASH = true;
		String  HASHALGO = "SHA-256";
		Boolean SYMMETRIC = false;
		int SYMMETRICKEYLENGTH = 128;
		String SYMMETRICALGO = "AES";
	}
	public interface CipherParamsSymHash {
		Boolean HASH = true;
		String  HASHALGO = "SHA-256";
		Boolean SYMMETRIC = true;
		int SYMMETRICKEYLENGTH = 128;
		String SYMMETRICALGO = "AES";
	}
	/**
	 * This differs from CipherParamsSymHash only in HASHALGO, which names HmacSHA256 instead of
	 * plain SHA-256, matching CIPHERPARAMS_SYM_HMAC.
	 */
	public interface CipherParamsSymHmac {
		Boolean HASH = true;
		String  HASHALGO = "HmacSHA256";
		Boolean SYMMETRIC = true;
		int SYMMETRICKEYLENGTH = 128;
		String SYMMETRICALGO = "AES";
	}
	/**
	 * SHAx maps 0x12 to SHA-1 and maps 0x13 through 0x16 to SHA-224, SHA-256, SHA-384 and SHA-512.
	 */
	public static final byte ALGO_ID_3DES_SHA1   = 0x12;
	public static final byte ALGO_ID_3DES_SHA224 = 0x13;
	public static final byte ALGO_ID_3DES_SHA256 = 0x14;
	public static final byte ALGO_ID_3DES_SHA384 = 0x15;
	public static final byte ALGO_ID_3DES_SHA512 = 0x16;
	
}
