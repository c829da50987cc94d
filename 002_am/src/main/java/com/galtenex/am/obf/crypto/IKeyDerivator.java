package com.galtenex.am.obf.crypto;

import com.galtenex.am.util.CryptoUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a key from a secret, such as the domain master key from the basic domain's UUID.
 * Derivators are got by name from {@link Factory}.
 */
public interface IKeyDerivator {

	/**
	 * @param secret the secret the key is derived from
	 * @param salt the salt, or null for derivators that take none
	 * @param options settings for the derivator, or null; the derivators of {@link Factory} read
	 *        none
	 * @return the derived key
	 */
	public Key deriveKey(char[] secret, byte[] salt, Map<String, String> options) throws GeneralSecurityException;

	/**
	 * Both derivators are shared, stateless singletons; getDerivator returns the same instance on
	 * every call.
	 */
	public static class Factory {

		/**
		 * Names are "AxMxDerivatorV1" and "AxMxDerivatorV2"; unknown names throw
		 * IllegalArgumentException.
		 */
		public static IKeyDerivator getDerivator(String name) {
			// Names compare case-sensitively, and a null name reaches the exception, since equals
			// is called on the literal.
			if ("AxMxDerivatorV1".equals(name)) {
				return V1;
			} else if ("AxMxDerivatorV2".equals(name)) {
				return V2;
			}
			throw new IllegalArgumentException("Unknown key derivator, name=" + name);
		}

		/**
		 * The password-based encryption key of the secret, for CryptoUtil.pbeEncrypt and
		 * pbeDecrypt, whose cipher derives the actual key with its own salt; the salt given here
		 * is not used.
		 */
		private static final IKeyDerivator V1 = new IKeyDerivator() {
			public Key deriveKey(char[] secret, byte[] salt, Map<String, String> options) throws GeneralSecurityException {
				return CryptoUtil.pbeKeyFromPwd(secret);
			}
		};

		/**
		 * PBKDF2 with HMAC-SHA256 (RFC 8018) over the secret and the salt, giving a 256-bit key.
		 * The salt must not be null or empty.
		 */
		private static final IKeyDerivator V2 = new IKeyDerivator() {
			public Key deriveKey(char[] secret, byte[] salt, Map<String, String> options) throws GeneralSecurityException {
				PBEKeySpec spec = new PBEKeySpec(secret, salt, V2_ITERATIONS, V2_KEY_LENGTH);
				try {
					return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec);
				} finally {
					// PBEKeySpec holds its own copy of the secret, so this clears only that copy;
					// the caller's array is left unchanged.
					spec.clearPassword();
				}
			}
		};

		/**
		 * Changing either value changes every V2 key derived from the same secret and salt.
		 */
		private static final int V2_ITERATIONS = 10000;
		private static final int V2_KEY_LENGTH = 256;
	}
}
