// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.e2ee): the native
// module that encrypts data under the data protection keys a security module holds by index, done
// here with the JDK's JCE. The key of an index is 32 random bytes, made on first use and kept in the
// file dpk-<index>.key of the key directory: the system property axmx.e2ee.keyDir, else
// ACMATRIX_HOME/e2ee, else ~/.axmx/e2ee. From it are derived (HMAC-SHA256 over "enc" and "mac") an
// AES-256 key and a MAC key. Encryption is deterministic, as callers need (the key check value is
// the start of the encryption of zeros): IV = first 16 bytes of HMAC-SHA256(MAC key, data), output
// = IV || AES/CBC/PKCS5Padding(data); decryption checks the IV against the data it gives back.
// Status: "0", or "1:..." for a bad argument, "2:..." for a key store failure, "3:..." for data
// that do not decrypt under the key.
package com.galtenex.accessmatrix.base.e2ee;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AxMxE2EENative implements IAxMxE2EE {

	public static final String RC_OK = "0";
	public static final String RC_BAD_ARGUMENT = "1";
	public static final String RC_KEY_STORE = "2";
	public static final String RC_CRYPTO = "3";

	private static final int KEY_LENGTH = 32;
	private static final int IV_LENGTH = 16;

	/** index to {AES key, MAC key} */
	private static final Map<Integer, byte[][]> KEYS = new HashMap<Integer, byte[][]>();

	public String encrypt(byte[] input, Object[] output, String keyIndex, String otherParams) {
		if (input == null || output == null || output.length < 1) {
			return RC_BAD_ARGUMENT + ":No input or no output slot";
		}
		byte[][] keys;
		try {
			keys = keys(keyIndex);
		} catch (IllegalArgumentException e) {
			return RC_BAD_ARGUMENT + ":" + e.getMessage();
		} catch (IOException e) {
			return RC_KEY_STORE + ":" + e.getMessage();
		}
		try {
			byte[] iv = Arrays.copyOf(mac(keys[1], input), IV_LENGTH);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
			byte[] c = cipher.doFinal(input);
			byte[] out = new byte[IV_LENGTH + c.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(c, 0, out, IV_LENGTH, c.length);
			output[0] = out;
			return RC_OK;
		} catch (GeneralSecurityException e) {
			return RC_CRYPTO + ":" + e.getMessage();
		}
	}

	public String decrypt(byte[] input, Object[] output, String keyIndex, String otherParams) {
		if (input == null || output == null || output.length < 1) {
			return RC_BAD_ARGUMENT + ":No input or no output slot";
		}
		if (input.length < 2 * IV_LENGTH || input.length % IV_LENGTH != 0) {
			return RC_CRYPTO + ":Not data encrypted by this module, length=" + input.length;
		}
		byte[][] keys;
		try {
			keys = keys(keyIndex);
		} catch (IllegalArgumentException e) {
			return RC_BAD_ARGUMENT + ":" + e.getMessage();
		} catch (IOException e) {
			return RC_KEY_STORE + ":" + e.getMessage();
		}
		try {
			byte[] iv = Arrays.copyOf(input, IV_LENGTH);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
			if (!MessageDigest.isEqual(iv, Arrays.copyOf(mac(keys[1], data), IV_LENGTH))) {
				return RC_CRYPTO + ":Data do not decrypt under key index " + keyIndex;
			}
			output[0] = data;
			return RC_OK;
		} catch (GeneralSecurityException e) {
			return RC_CRYPTO + ":Data do not decrypt under key index " + keyIndex + ", " + e.getMessage();
		}
	}

	private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	/**
	 * The AES and MAC keys of the index, reading or making its key file.
	 */
	private static byte[][] keys(String keyIndex) throws IOException {
		int index;
		try {
			index = Integer.parseInt(keyIndex == null ? "" : keyIndex.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid key index: " + keyIndex);
		}
		if (index < 0) {
			throw new IllegalArgumentException("Invalid key index: " + keyIndex);
		}
		synchronized (KEYS) {
			byte[][] keys = KEYS.get(index);
			if (keys == null) {
				byte[] master = readOrCreate(new File(keyDirectory(), "dpk-" + index + ".key").toPath());
				try {
					keys = new byte[][] { mac(master, "enc".getBytes(StandardCharsets.US_ASCII)),
							mac(master, "mac".getBytes(StandardCharsets.US_ASCII)) };
				} catch (GeneralSecurityException e) {
					throw new IOException("HmacSHA256 is not available", e);
				} finally {
					Arrays.fill(master, (byte) 0);
				}
				KEYS.put(index, keys);
			}
			return keys;
		}
	}

	private static File keyDirectory() {
		String dir = System.getProperty("axmx.e2ee.keyDir");
		if (dir != null && dir.length() > 0) {
			return new File(dir);
		}
		String home = System.getProperty("ACMATRIX_HOME");
		if (home != null && home.length() > 0) {
			return new File(home, "e2ee");
		}
		return new File(new File(System.getProperty("user.home"), ".axmx"), "e2ee");
	}

	/**
	 * Reads the key file, or writes a new random key to it; when another process writes the same
	 * file at once, the file that was there first is read.
	 */
	private static byte[] readOrCreate(Path file) throws IOException {
		if (!Files.exists(file)) {
			Files.createDirectories(file.getParent());
			byte[] key = new byte[KEY_LENGTH];
			new SecureRandom().nextBytes(key);
			Path tmp = Files.createTempFile(file.getParent(), "dpk", ".tmp");
			try {
				try {
					Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
				} catch (UnsupportedOperationException e) {
					// not a POSIX file system
				}
				Files.write(tmp, key);
				try {
					// a link is made only where no file is, so a key in use is never replaced
					Files.createLink(file, tmp);
				} catch (UnsupportedOperationException e) {
					Files.move(tmp, file);
				}
			} catch (FileAlreadyExistsException e) {
				// made meanwhile by another process
			} finally {
				Arrays.fill(key, (byte) 0);
				Files.deleteIfExists(tmp);
			}
		}
		byte[] key = Files.readAllBytes(file);
		if (key.length != KEY_LENGTH) {
			throw new IOException("Invalid key file " + file + ", length=" + key.length);
		}
		return key;
	}
}
