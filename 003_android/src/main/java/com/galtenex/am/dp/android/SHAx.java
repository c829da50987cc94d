/*
 * Wraps a SHA-1 or SHA-2 hasher chosen by a one-byte algorithm ID and records its digest length in
 * bytes. The constructor sets exactly one of sha1 or sha2 or else throws, and digest tests which
 * one is non-null.
 */
package com.galtenex.am.dp.android;

import java.security.NoSuchAlgorithmException;

public class SHAx {

	private SHA1 	sha1;
	private SHA2	sha2;
	/**
	 * Digest length in bytes: 20 for SHA-1, otherwise the SHA2 digest size divided by 8, e.g. 256
	 * / 8 = 32.
	 */
	private int		digestLen;
	
	public SHA1 getSha1() {
		return sha1;
	}
	public SHA2 getSha2() {
		return sha2;
	}

	public SHAx(byte AlgorithmID) throws NoSuchAlgorithmException {
		
		switch (AlgorithmID) {
			case 0x12:
				sha1 = new SHA1();
				digestLen = 20;
				break;
			case 0x13:
				sha2 = new SHA2("SHA-224");
				digestLen = sha2.getDigestSize() / 8;
				break;
			case 0x14:
				sha2 = new SHA2("SHA-256");
				digestLen = sha2.getDigestSize() / 8;
				break;
			case 0x15:
				sha2 = new SHA2("SHA-384");
				digestLen = sha2.getDigestSize() / 8;
				break;
			case 0x16:
				sha2 = new SHA2("SHA-512");
				digestLen = sha2.getDigestSize() / 8;
				break;
	
			default:
				// A negative ID is sign-extended, so 0x80 prints as "ffffff80".
				throw new NoSuchAlgorithmException("AlgoID=0x"+ Integer.toHexString((int) AlgorithmID));
		}
	}

	public int getDigestLen() {
		return digestLen;
	}

	/**
	 * For SHA-256 this gives 2 * (32 + 1) = 66.
	 */
	public int getShaOffsetInBytes() {
		return 2 * (getDigestLen() + 1);
	}

	public byte[] digest(byte[] msg, int numBytes) {

		if (sha1 != null) {
			
			// A new SHA1 is built on each call; the field sha1 is only tested for null here.
			SHA1 sha1copy = new SHA1();
			return sha1copy.doHash(msg, numBytes);
			
		} else if (sha2 != null) {
			
			// Only the first numBytes of msg are hashed, and a numBytes larger than msg.length
			// makes arraycopy throw.
			byte[] msg2 = new byte[numBytes];
			System.arraycopy(msg, 0, msg2, 0, numBytes);
			return sha2.digest(msg2);
			
		} else {
			return null;
		}
	}
}
