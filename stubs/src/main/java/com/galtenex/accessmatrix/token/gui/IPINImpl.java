// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.token.gui): the reader of
// an EPV file, the tokens' serial numbers with their PINs encrypted under a transport key. The file
// read here is UTF-8 text, one token a line, "serialNo,encryptedPin"; blank lines and lines starting
// with '#' are skipped. encryptedPin is hex of IV (16 bytes) || AES/CBC/PKCS5Padding of the PIN's
// UTF-8 bytes. The key is given in hex (16, 24 or 32 bytes): whole to init(), or as the three
// components of split knowledge to initEx(), the key being their XOR.
// Return codes: 0 done, 1 file not readable, 2 invalid key, 3 invalid record, 4 no more tokens.
package com.galtenex.accessmatrix.token.gui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IPINImpl {

	public static final int OK = 0;
	public static final int ERR_FILE = 1;
	public static final int ERR_KEY = 2;
	public static final int ERR_RECORD = 3;
	public static final int ERR_NO_MORE = 4;

	private final List<String[]> tokens = new ArrayList<String[]>();
	private int next;
	private String lastError;

	public int init(String fileName, String initKey, int[] count) {
		byte[] key = decodeKey(initKey);
		if (key == null) {
			return fail(ERR_KEY, "The key is not 16, 24 or 32 bytes in hex");
		}
		return read(fileName, key, count);
	}

	public int initEx(String fileName, String initKey, String operKey, String adminKey, int[] count) {
		byte[] k1 = decodeKey(initKey);
		byte[] k2 = decodeKey(operKey);
		byte[] k3 = decodeKey(adminKey);
		if (k1 == null || k2 == null || k3 == null || k1.length != k2.length || k1.length != k3.length) {
			return fail(ERR_KEY, "The key components are not of one length of 16, 24 or 32 bytes in hex");
		}
		byte[] key = new byte[k1.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (k1[i] ^ k2[i] ^ k3[i]);
		}
		return read(fileName, key, count);
	}

	/**
	 * Gives the next token: buf[0] its serial number, buf[1] its PIN.
	 */
	public int getToken(String[] buf) {
		if (next >= tokens.size()) {
			return fail(ERR_NO_MORE, "No more tokens");
		}
		String[] t = tokens.get(next++);
		buf[0] = t[0];
		buf[1] = t[1];
		return OK;
	}

	public int close() {
		tokens.clear();
		next = 0;
		return OK;
	}

	public String getErrorMsg(int code) {
		switch (code) {
		case OK:
			return "No error";
		case ERR_FILE:
		case ERR_KEY:
		case ERR_RECORD:
		case ERR_NO_MORE:
			return lastError;
		default:
			return "Unknown error " + code;
		}
	}

	private int read(String fileName, byte[] key, int[] count) {
		tokens.clear();
		next = 0;
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return fail(ERR_FILE, "Cannot read " + fileName + ": " + e);
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			int lineNo = 0;
			for (String line : lines) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int comma = line.indexOf(',');
				byte[] enc = comma > 0 ? decodeHex(line.substring(comma + 1).trim()) : null;
				if (enc == null || enc.length < 32 || enc.length % 16 != 0) {
					tokens.clear();
					return fail(ERR_RECORD, "Invalid record at line " + lineNo);
				}
				try {
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
							new IvParameterSpec(Arrays.copyOf(enc, 16)));
					byte[] pin = cipher.doFinal(enc, 16, enc.length - 16);
					tokens.add(new String[] { line.substring(0, comma).trim(), new String(pin, StandardCharsets.UTF_8) });
				} catch (GeneralSecurityException e) {
					tokens.clear();
					return fail(ERR_RECORD, "The PIN at line " + lineNo + " does not decrypt under the key");
				}
			}
		} catch (GeneralSecurityException e) {
			return fail(ERR_KEY, e.getMessage());
		} finally {
			Arrays.fill(key, (byte) 0);
		}
		count[0] = tokens.size();
		return OK;
	}

	private int fail(int code, String message) {
		lastError = message;
		return code;
	}

	private static byte[] decodeKey(String hex) {
		byte[] k = hex != null ? decodeHex(hex.trim()) : null;
		return k != null && (k.length == 16 || k.length == 24 || k.length == 32) ? k : null;
	}

	private static byte[] decodeHex(String hex) {
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
