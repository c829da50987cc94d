package com.galtenex.am.dp.android;

import java.security.NoSuchAlgorithmException;

/**
 * EME-OAEP encoding (PKCS #1) of a message for an RSA modulus of a given size, with a random
 * encoding parameter P. The hash (for P and for MGF1) is chosen by a SHAx algorithm id, e.g. 0x12
 * for SHA-1.
 * <p>
 * Failures are thrown with a message "Error no : NN ...", which OBMUtil.getErrorCode reads.
 */
public class OAEPEncodedMessage {

	/**
	 * The OAEP scheme of PKCS #1 v2.0. Its encoded message is one byte shorter than the modulus;
	 * with the leading zero byte written here it is the same number as the v2.1 encoding.
	 */
	public static final byte OAEP_PKCS1_V20 = 20;

	private static final int ERR_MESSAGE_TOO_LONG = 44;
	private static final int ERR_INVALID_ALGORITHM = 45;

	private final byte[] encodingParameter;
	private final byte[] encodedMessage;

	/**
	 * @param msg message to encode, at most modulus size - 2 * digest length - 2 bytes
	 * @param modulusSizeInBytes size of the RSA modulus, which is also the size of the encoding
	 * @param oaepAlgorithm OAEP scheme, only OAEP_PKCS1_V20
	 * @param algorithmId SHAx algorithm id of the hash
	 */
	public OAEPEncodedMessage(byte[] msg, int modulusSizeInBytes, byte oaepAlgorithm, byte algorithmId)
			throws OAEPEncodedMsgException {

		if (oaepAlgorithm != OAEP_PKCS1_V20) {
			throw new OAEPEncodedMsgException("Error no : " + ERR_INVALID_ALGORITHM
					+ " OAEP algorithm " + oaepAlgorithm + " is not supported");
		}
		SHAx sha;
		try {
			sha = new SHAx(algorithmId);
		} catch (NoSuchAlgorithmException e) {
			throw new OAEPEncodedMsgException("Error no : " + ERR_INVALID_ALGORITHM
					+ " Hash algorithm is not supported, " + e.getMessage());
		}
		int hLen = sha.getDigestLen();
		// For SHA-1 (20 bytes) and a 128-byte modulus, the longest message is 128 - 40 - 2 = 86
		// bytes.
		if (msg.length > modulusSizeInBytes - 2 * hLen - 2) {
			throw new OAEPEncodedMsgException("Error no : " + ERR_MESSAGE_TOO_LONG
					+ " The message to be encrypted is too long");
		}

		// P is random for each message, so the receiver can decode only with the value from
		// getEncodingParameter.
		this.encodingParameter = CryptoUtil.getSecureRandomBytes(hLen);

		// DB = Hash(P) || zeros || 0x01 || M
		int dbLen = modulusSizeInBytes - hLen - 1;
		byte[] db = new byte[dbLen];
		System.arraycopy(sha.digest(encodingParameter, encodingParameter.length), 0, db, 0, hLen);
		// The bytes between Hash(P) and this 0x01 keep their initial zeros; at the longest message
		// there are none.
		db[dbLen - msg.length - 1] = 0x01;
		System.arraycopy(msg, 0, db, dbLen - msg.length, msg.length);

		// A fresh seed on each call makes two encodings of the same message differ.
		byte[] seed = CryptoUtil.getSecureRandomBytes(hLen);
		// The order is fixed: mask DB with MGF1(seed), then mask the seed with MGF1(maskedDB). The
		// receiver undoes the steps in reverse.
		byte[] maskedDB = BinUtil.xor(db, 0, mgf1(sha, seed, dbLen), 0, dbLen);
		byte[] maskedSeed = BinUtil.xor(seed, 0, mgf1(sha, maskedDB, hLen), 0, hLen);

		// 1 + hLen + dbLen = modulusSizeInBytes.
		this.encodedMessage = BinUtil.join(new byte[]{ 0x00 }, maskedSeed, maskedDB);
	}

	/**
	 * MGF1: the hashes of seed || 4-byte big-endian counter, counting from 0, cut to length.
	 */
	private static byte[] mgf1(SHAx sha, byte[] seed, int length) {
		byte[] mask = new byte[length];
		int done = 0;
		// For a 107-byte mask with 20-byte hashes, counters 0 to 5 run and the last hash supplies
		// 7 bytes.
		for (int counter = 0; done < length; counter++) {
			byte[] in = BinUtil.join(seed, BinUtil.intToByteArray(counter, 4));
			byte[] hash = sha.digest(in, in.length);
			int n = Math.min(hash.length, length - done);
			System.arraycopy(hash, 0, mask, done, n);
			done += n;
		}
		return mask;
	}

	/**
	 * The encoding parameter P in upper-case hex; the receiver needs it to decode.
	 */
	public String getEncodingParameter() {
		return EncodingUtil.hexBinEncodeAsString(encodingParameter);
	}

	/**
	 * The encoded message, as long as the modulus, starting with a zero byte.
	 */
	public byte[] getBytes() {
		return encodedMessage;
	}
}
