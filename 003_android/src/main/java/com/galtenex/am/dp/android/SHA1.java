package com.galtenex.am.dp.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest (20 bytes).
 */
public class SHA1 {

	private final MessageDigest md;

	public SHA1() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// every JVM has SHA-1
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hashes the first numBytes of msg.
	 */
	public byte[] doHash(byte[] msg, int numBytes) {
		// digest() resets md, so the instance can be reused, but MessageDigest is not for
		// concurrent use.
		md.update(msg, 0, numBytes);
		return md.digest();
	}
}
