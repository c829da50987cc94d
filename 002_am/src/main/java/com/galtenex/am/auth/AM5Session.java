package com.galtenex.am.auth;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.EncodingUtil;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session token packing and the byte helpers the session, E2EE session and access token formats
 * share.
 * <p>
 * A session token is, directly concatenated: the server id (1 hex character, the low 4 bits of
 * the server id integer), the session encryption key index (4 hex characters), the IV
 * (12 random bytes, base64url, 16 characters) and the session data encrypted with AES-GCM under
 * the session key (base64url). The first 5 characters are the additional authenticated data.
 */
public class AM5Session {

	private static final Logger logger = Logger.getLogger(AM5Session.class);

	/**
	 * GCM nonce length in bytes; 12 bytes are 96 bits, which base64url writes as 16 characters
	 * with no padding, hence IV_TEXT_LENGTH.
	 */
	private static final int IV_LENGTH = 12;

	/** Length of the base64url text of the IV. */
	private static final int IV_TEXT_LENGTH = 16;

	/**
	 * One hex character of server id plus four of key index.
	 */
	private static final int HEADER_LENGTH = 5;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * The data of a session, as carried in its token.
	 */
	public static class Struct {
		public String internalSessionId;
		/** The packed token; it is not part of the packed data. */
		public String sessionToken;
		public int serverIdInteger;
		public Date createdTime;
		public Date lastAccessTime;
		public Date loginTime;
		public String loginLocation;
		public String loginUserAgent;
		public String realmUUID;
		public String userUUID;
		public String impersonatorUUID;
		public boolean authenticated;
		public boolean userIdentified;
		public boolean persistent;
		public int sessionFlags;
		/** 0 active, other values inactive. */
		public int status;
		public Map<String, String> attributes = new HashMap<String, String>();
		/** One JSON array per login module state. */
		public JSONArray loginModuleStates = new JSONArray();
	}

	/**
	 * Packs the session data into a token under the given session key. Session keys are AES keys;
	 * the algorithm names are not needed by this format.
	 */
	public static String pack(String algorithm, String completeAlgorithm, int keyIndex, byte[] key, Struct data) {
		StringBuilder token = new StringBuilder();
		// Only the low 4 bits fit the single hex digit; e.g. server ids 2 and 18 both give '2'.
		token.append(Character.forDigit(data.serverIdInteger & 0xf, 16));
		// keyIndex must be within 0 to 65535: toHexString only pads and never cuts, and unpack
		// reads a fixed 5-character header.
		token.append(toHexString(keyIndex, 4));
		// The header is the associated data of the GCM tag, so altering the server id or key index
		// in a token makes it fail to decrypt.
		byte[] header = toBytes(token.toString());

		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV for every token, since GCM must not reuse a nonce under the same key.
		random.nextBytes(iv);
		token.append(Base64.encodeBase64URLSafeString(iv));

		try {
			// toJSON leaves sessionToken out, so the token never contains itself.
			byte[] encrypted = encryptAESGCM(getAEADParams(key, header, iv), toBytes(toJSON(data).toString()));
			token.append(Base64.encodeBase64URLSafeString(encrypted));
		} catch (InvalidCipherTextException e) {
			throw new SystemException.SecurityException("Failed to pack session, msg=" + e.getMessage(), e);
		}
		return token.toString();
	}

	/**
	 * Reads the session data back from a token made by pack with the same key. A token that does
	 * not decrypt throws SessionInvalid.
	 */
	public static Struct unpack(String algorithm, String completeAlgorithm, byte[] key, String token) {
		// The shortest token let through is 21 characters, 5 of header and 16 of IV; the rest is
		// checked by decryption.
		if (token == null || token.length() < HEADER_LENGTH + IV_TEXT_LENGTH) {
			throw new SystemException.SecurityException.SessionInvalid("Not a valid session token by length");
		}
		byte[] header = toBytes(token.substring(0, HEADER_LENGTH));
		byte[] iv = Base64.decodeBase64(token.substring(HEADER_LENGTH, HEADER_LENGTH + IV_TEXT_LENGTH));
		byte[] encrypted = Base64.decodeBase64(token.substring(HEADER_LENGTH + IV_TEXT_LENGTH));
		try {
			Struct data = fromJSON(new JSONObject(toUTF8String(decryptAESGCM(getAEADParams(key, header, iv), encrypted))));
			// sessionToken is not in the packed data, so it is set from the token that was read.
			data.sessionToken = token;
			return data;
		} catch (InvalidCipherTextException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Session token does not decrypt, msg=" + e.getMessage());
			}
			throw new SystemException.SecurityException.SessionInvalid("Session token does not decrypt", e);
		}
	}

	private static JSONObject toJSON(Struct s) {
		JSONObject o = new JSONObject();
		// These keys must match those read in fromJSON; a key renamed here reads back as null, 0
		// or false from tokens packed with the old name.
		o.put("iid", s.internalSessionId);
		o.put("sid", s.serverIdInteger);
		// Times are kept as epoch milliseconds and left out when null, so they read back as null.
		putTime(o, "ct", s.createdTime);
		putTime(o, "at", s.lastAccessTime);
		putTime(o, "lt", s.loginTime);
		o.put("loc", s.loginLocation);
		o.put("ua", s.loginUserAgent);
		o.put("realm", s.realmUUID);
		o.put("user", s.userUUID);
		o.put("imp", s.impersonatorUUID);
		o.put("authn", s.authenticated);
		o.put("ident", s.userIdentified);
		o.put("pers", s.persistent);
		o.put("flags", s.sessionFlags);
		o.put("status", s.status);
		o.put("attrs", new JSONObject(s.attributes));
		o.put("lms", s.loginModuleStates);
		return o;
	}

	private static Struct fromJSON(JSONObject o) {
		Struct s = new Struct();
		// org.json drops a key put with a null value, so a missing key must read back as null, not
		// as an empty string.
		s.internalSessionId = o.optString("iid", null);
		// Missing numbers and booleans read back as 0 and false.
		s.serverIdInteger = o.optInt("sid");
		s.createdTime = getTime(o, "ct");
		s.lastAccessTime = getTime(o, "at");
		s.loginTime = getTime(o, "lt");
		s.loginLocation = o.optString("loc", null);
		s.loginUserAgent = o.optString("ua", null);
		s.realmUUID = o.optString("realm", null);
		s.userUUID = o.optString("user", null);
		s.impersonatorUUID = o.optString("imp", null);
		s.authenticated = o.optBoolean("authn");
		s.userIdentified = o.optBoolean("ident");
		s.persistent = o.optBoolean("pers");
		s.sessionFlags = o.optInt("flags");
		s.status = o.optInt("status");
		JSONObject attrs = o.optJSONObject("attrs");
		if (attrs != null) {
			for (Iterator<String> i = attrs.keys(); i.hasNext();) {
				String k = i.next();
				// Attribute values always come back as strings.
				s.attributes.put(k, attrs.optString(k));
			}
		}
		JSONArray lms = o.optJSONArray("lms");
		if (lms != null) {
			// Without the key, the empty array the Struct starts with is kept.
			s.loginModuleStates = lms;
		}
		return s;
	}

	private static void putTime(JSONObject o, String key, Date d) {
		if (d != null) {
			o.put(key, d.getTime());
		}
	}

	private static Date getTime(JSONObject o, String key) {
		// has tells a missing time, read as null, from a time of epoch 0.
		return o.has(key) ? new Date(o.optLong(key)) : null;
	}

	/**
	 * AES-GCM parameters, as CryptoUtilEx.getAEADParams.
	 *
	 * @param key the AES key
	 * @param associatedText data that is authenticated but not encrypted
	 * @param iv the nonce
	 */
	public static AEADParameters getAEADParams(byte[] key, byte[] associatedText, byte[] iv) {
		return CryptoUtilEx.getAEADParams(key, associatedText, iv);
	}

	/**
	 * Returns the ciphertext followed by the tag, as CryptoUtilEx.encryptAESGCM.
	 */
	public static byte[] encryptAESGCM(AEADParameters params, byte[] clear) throws IllegalStateException, InvalidCipherTextException {
		return CryptoUtilEx.encryptAESGCM(params, clear);
	}

	/**
	 * The inverse of encryptAESGCM; throws InvalidCipherTextException when the tag does not
	 * match.
	 */
	public static byte[] decryptAESGCM(AEADParameters params, byte[] encrypted) throws IllegalStateException, InvalidCipherTextException {
		GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
		cipher.init(false, params);
		// The output size is an upper bound; when doFinal writes fewer bytes, the result is copied
		// into an array of the exact length.
		byte[] out = new byte[cipher.getOutputSize(encrypted.length)];
		int n = cipher.processBytes(encrypted, 0, encrypted.length, out, 0);
		// doFinal checks the tag and throws InvalidCipherTextException on mismatch, so a tampered
		// token returns no plaintext.
		n += cipher.doFinal(out, n);
		if (n == out.length) {
			return out;
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	/**
	 * The lower-case hex of the value, padded with zeros to at least the given width; e.g. 31 and
	 * 4 give "001f".
	 */
	public static String toHexString(int value, int width) {
		// Integer.toHexString reads a negative value as unsigned, e.g. -1 gives "ffffffff"; width
		// is only a minimum.
		StringBuilder sb = new StringBuilder(Integer.toHexString(value));
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * The UTF-8 bytes of the text.
	 */
	public static byte[] toBytes(String s) {
		return EncodingUtil.toBytes(s);
	}

	/**
	 * The inverse of toBytes.
	 */
	public static String toUTF8String(byte[] b) {
		return EncodingUtil.toString(b);
	}

	/**
	 * The 8 bytes of the value, as TypeUtil.longToByteArray.
	 */
	public static byte[] longToByteArray(long value) {
		return TypeUtil.longToByteArray(value);
	}

	/**
	 * The inverse of longToByteArray.
	 */
	public static long byteArrayToLong(byte[] b) {
		return TypeUtil.byteArrayToLong(b);
	}
}
