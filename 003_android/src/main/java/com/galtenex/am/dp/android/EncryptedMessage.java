package com.galtenex.am.dp.android;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Raw RSA encryption of an OAEP encoded message with a public key given as hex exponent and
 * modulus.
 * <p>
 * Failures are thrown with a message "Error no : NN ...", which OBMUtil.getErrorCode reads.
 */
public class EncryptedMessage {

	private static final int ERR_INVALID_RSA_KEY = 42;

	private final byte[] encryptedMessage;

	/**
	 * @param oaepEncodedMessage the encoded message, no longer than the modulus
	 * @param modulusSizeInBytes length of the result
	 * @param publicExponent public exponent in hex
	 * @param modulus modulus in hex
	 */
	public EncryptedMessage(OAEPEncodedMessage oaepEncodedMessage, int modulusSizeInBytes,
			String publicExponent, String modulus) throws EncryptedMessageException {
		byte[] c;
		try {
			// Radix 16 reads either case but takes no "0x" prefix. A malformed string throws
			// NumberFormatException, reported below as an invalid key.
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
					new BigInteger(modulus, 16),
					new BigInteger(publicExponent, 16));
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(keySpec);
			// NoPadding because the input is already OAEP-encoded; the cipher must do raw RSA
			// only.
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			c = cipher.doFinal(oaepEncodedMessage.getBytes());
		} catch (Exception e) {
			throw new EncryptedMessageException("Error no : " + ERR_INVALID_RSA_KEY
					+ " Invalid RSA key, " + e.getMessage());
		}
		// left-pad with zeros to the modulus size
		if (c.length < modulusSizeInBytes) {
			c = BinUtil.join(new byte[modulusSizeInBytes - c.length], c);
		}
		this.encryptedMessage = c;
	}

	public byte[] getBytes() {
		return encryptedMessage;
	}
}
