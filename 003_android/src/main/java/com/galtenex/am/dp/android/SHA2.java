package com.galtenex.am.dp.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-2 digest named by its JCE name, e.g. "SHA-256".
 */
public class SHA2 {

	private final MessageDigest md;

	public SHA2(String algorithm) throws NoSuchAlgorithmException {
		md = MessageDigest.getInstance(algorithm);
	}

	/**
	 * Digest size in bits, e.g. 256 for SHA-256.
	 */
	public int getDigestSize() {
		// getDigestLength is in bytes: 32 for SHA-256 gives 256.
		return md.getDigestLength() * 8;
	}

	public byte[] digest(byte[] msg) {
		// digest(msg) resets the state after each call. The instance must not be shared between
		// threads.
		return md.digest(msg);
	}
}
