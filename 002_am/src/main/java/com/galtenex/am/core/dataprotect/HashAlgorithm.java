package com.galtenex.am.core.dataprotect;

/**
 * The MAC variants need a key; digestLength is the expected output size in bytes.
 */
public enum HashAlgorithm {

	/** SHA-256. */
	SHA256("SHA-256", 32, false),
	
	HMACSHA256("HmacSHA256", 32, true),
	
	/**
	 * Digest length is recorded here as 48.
	 */
	HMACSHA384("HmacSHA384", 48, true),
	;

	/** Algorithm. */
	public final String algorithm;
	
	/** Expected output digest length (in bytes, i.e. 8-bits). */
	public final int digestLength;
	
	/** Is it MAC, e.g. HMAC. */ 
	public final boolean isMac;
	
	
	HashAlgorithm(String algorithm, int digestLength, boolean isMac) {
		this.algorithm = algorithm;
		this.digestLength = digestLength;
		this.isMac = isMac;
	}
}
