// Stand-in for VASCO VACMAN Controller (the AAL2 library behind com.vasco.utils.AAL2Wrap and
// com.vasco.utils.AAL2Hsm): the token logic both wrappers share.
//
// The vendor's algorithms and file formats are its own, so this stand-in is plain but does the
// work on what it is given:
// - A token application is a fixed-size blob (BLOB_LEN bytes) that the caller keeps and passes
//   back; every call that changes state rewrites it in place. Its 20-byte seed is stored
//   AES-128 encrypted under a key derived from kernel parameters 15-18 (StorageDeriveKey1-4),
//   and the blob carries a CRC32 so a damaged blob is refused.
// - Codes are RFC 6238 TOTP (time-based applications) or RFC 4226 HOTP (event-based ones),
//   HMAC-SHA1 over the seed via javax.crypto. Challenge/response, signatures, EMV-CAP, matrix
//   cards and unlock codes feed their input data after the 8-byte counter into the same HMAC.
// - Kernel parameters used: 0 ITimeWindow and 1 STimeWindow (time steps either side),
//   3 GMTAdjust (seconds), 4 CheckChallenge (1 = the response must answer the last challenge
//   generated for the blob), 5 IThreshold and 6 SThreshold (failures before the application is
//   locked, 0 = no limit), 7 ChkInactDays, 9 SyncWindow (hours, used while the application has
//   never been used or was reset), 10 OnLineSG (1 = signatures get a confirmation code),
//   11 EventWindow (look-ahead for event-based applications), 15-18 storage key derivation.
// - The DPX file is a text file, described at readDpx.
//
// Return codes are listed below (0 is success); AAL2DPXGetErrorMsg gives their text.
package com.vasco.utils;

import com.vasco.utils.response.RespDPXGetTokenBlobsEx;
import com.vasco.utils.response.RespGenMessageActivation2;
import com.vasco.utils.response.RespVerifyDeviceCode;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Aal2Engine {

	// return codes; 1 is a plain verification failure, 201-205 are the codes callers treat as code
	// reuse (201), too many failures (202) and token validation errors (203-205)
	static final int OK = 0;
	static final int VERIFICATION_FAILED = 1;
	static final int CHALLENGE_MISMATCH = 2;
	static final int INVALID_PARAMETER = 3;
	static final int NOT_SUPPORTED = 4;
	static final int STATIC_PASSWORD_WRONG = 5;
	static final int STATIC_PASSWORD_INVALID = 6;
	static final int VIRTUAL_TOKEN_UNAVAILABLE = 7;
	static final int DPX_FILE_ERROR = 8;
	static final int DPX_WRONG_KEY = 9;
	static final int DPX_NOT_OPEN = 10;
	static final int DPX_END_OF_FILE = 11;
	static final int DEVICE_CODE_INVALID = 12;
	static final int BUFFER_TOO_SMALL = 13;
	static final int HSM_SEQUENCE_ERROR = 14;
	static final int MESSAGE_ERROR = 15;
	static final int CODE_REPLAYED = 201;
	static final int TOKEN_LOCKED = 202;
	static final int INVALID_BLOB = 203;
	static final int STORAGE_KEY_MISMATCH = 204;
	static final int TOKEN_INACTIVE = 205;

	static String errorMsg(int code) {
		switch (code) {
		case OK: return "Success";
		case VERIFICATION_FAILED: return "Verification failed";
		case CHALLENGE_MISMATCH: return "Challenge does not match the last challenge generated";
		case INVALID_PARAMETER: return "Invalid parameter";
		case NOT_SUPPORTED: return "Function not supported by this application";
		case STATIC_PASSWORD_WRONG: return "Static password is wrong";
		case STATIC_PASSWORD_INVALID: return "New static password not acceptable";
		case VIRTUAL_TOKEN_UNAVAILABLE: return "Virtual token not enabled or no longer usable";
		case DPX_FILE_ERROR: return "DPX file cannot be read";
		case DPX_WRONG_KEY: return "DPX file key is wrong";
		case DPX_NOT_OPEN: return "No DPX file open";
		case DPX_END_OF_FILE: return "No more tokens in the DPX file";
		case DEVICE_CODE_INVALID: return "Device code is not valid";
		case BUFFER_TOO_SMALL: return "Buffer too small";
		case HSM_SEQUENCE_ERROR: return "HSM reply does not belong to the last command";
		case MESSAGE_ERROR: return "Message data cannot be processed";
		case CODE_REPLAYED: return "Code already used";
		case TOKEN_LOCKED: return "Maximum number of failed attempts reached, application locked";
		case INVALID_BLOB: return "Invalid token blob";
		case STORAGE_KEY_MISMATCH: return "Token blob not readable with this storage key";
		case TOKEN_INACTIVE: return "Application not used within the allowed number of days";
		default: return "Unknown error code " + code;
		}
	}

	// ---------------------------------------------------------------- status of the last call

	/** Status of the calling thread's last call, so that threads sharing one wrapper do not mix it up. */
	static final class Status {
		int retCode;
		String lastError = "";
		String stringResponse;
		String stringReturnHostCode;
		String stringConfirmationCode;

		Status copy() {
			Status s = new Status();
			s.retCode = retCode;
			s.lastError = lastError;
			s.stringResponse = stringResponse;
			s.stringReturnHostCode = stringReturnHostCode;
			s.stringConfirmationCode = stringConfirmationCode;
			return s;
		}
	}

	private final ThreadLocal<Status> status = new ThreadLocal<Status>() {
		@Override
		protected Status initialValue() {
			return new Status();
		}
	};

	Status status() {
		return status.get();
	}

	void setStatus(Status s) {
		status.set(s);
	}

	private Status begin() {
		Status s = new Status();
		status.set(s);
		return s;
	}

	/** Starts a new call that fails with the given code. */
	int error(int code) {
		begin();
		return fail(code);
	}

	private int fail(int code) {
		Status s = status();
		s.retCode = code;
		s.lastError = errorMsg(code);
		return code;
	}

	private int fail(int code, String detail) {
		fail(code);
		status().lastError = errorMsg(code) + ": " + detail;
		return code;
	}

	// ---------------------------------------------------------------- blob layout

	static final int BLOB_LEN = 248;
	private static final int O_VERSION = 2;
	private static final int O_AUTHMODE = 3;     // 2 ASCII
	private static final int O_ALGO = 5;
	private static final int O_DIGITS = 6;
	private static final int O_FLAGS = 8;        // int
	private static final int O_TIMESTEP = 12;    // short, seconds
	private static final int O_PINLEN = 14;
	private static final int O_PINMINLEN = 15;
	private static final int O_SEED = 16;        // 32, encrypted
	private static final int O_COUNTER = 48;     // long, next event counter
	private static final int O_LASTSTEP = 56;    // long, last time step accepted (0 = never / reset)
	private static final int O_SHIFT = 64;       // int, clock shift in seconds
	private static final int O_ERRORS = 68;      // int
	private static final int O_USES = 72;        // int
	private static final int O_LASTEVENT = 76;   // int
	private static final int O_LASTUSED = 80;    // long, epoch millis
	private static final int O_LASTSIGSTEP = 88; // long
	private static final int O_GRACE = 96;       // long, epoch millis, 0 = no end
	private static final int O_REMAIN = 104;
	private static final int O_LASTRESP = 105;   // 0 none, 1 response, 2 signature
	private static final int O_STATICPW = 108;   // 16, hash
	private static final int O_CHALLENGE = 124;  // 16 ASCII
	private static final int O_MODEL = 140;      // 12 ASCII
	private static final int O_SERIAL = 152;     // 12 ASCII
	private static final int O_APPL = 164;       // 12 ASCII
	private static final int O_NONCE = 176;      // 8, activation nonce
	private static final int O_DEVICE = 184;     // 20 ASCII, device id
	private static final int O_CRC = 244;        // int

	private static final int A_TIME = 1;
	private static final int A_EVENT = 2;

	private static final int F_PIN_SUPPORTED = 1;
	private static final int F_PIN_ENABLED = 2;
	private static final int F_PIN_CH_ON = 4;
	private static final int F_PIN_CH_FORCED = 8;
	private static final int F_STATIC_PW = 16;
	private static final int F_UNLOCK = 32;
	private static final int F_VIRTUAL_SUPPORTED = 64;
	private static final int F_VIRTUAL_ENABLED = 128;
	private static final int F_PRIMARY_ENABLED = 256;
	private static final int F_3DES = 1024;
	private static final int F_CHECKSUM = 2048;
	private static final int F_DEVICE_VERIFIED = 4096;

	/** A view on a caller's blob; writes go straight into the caller's array. */
	static final class Blob {
		final byte[] b;
		private final ByteBuffer bb;

		private Blob(byte[] b) {
			this.b = b;
			this.bb = ByteBuffer.wrap(b);
		}

		static Blob open(byte[] b) {
			if (b == null || b.length != BLOB_LEN || b[0] != 'V' || b[1] != 'D') {
				return null;
			}
			Blob t = new Blob(b);
			return t.crc() == t.i(O_CRC) ? t : null;
		}

		static Blob create() {
			Blob t = new Blob(new byte[BLOB_LEN]);
			t.b[0] = 'V';
			t.b[1] = 'D';
			t.b[O_VERSION] = 1;
			return t;
		}

		int i(int o) { return bb.getInt(o); }
		void i(int o, int v) { bb.putInt(o, v); }
		long l(int o) { return bb.getLong(o); }
		void l(int o, long v) { bb.putLong(o, v); }
		int u8(int o) { return b[o] & 0xff; }
		void u8(int o, int v) { b[o] = (byte) v; }
		int timestep() { return Math.max(1, bb.getShort(O_TIMESTEP) & 0xffff); }
		boolean time() { return (u8(O_ALGO) & A_TIME) != 0; }
		int digits() { return Math.max(1, Math.min(10, u8(O_DIGITS))); }

		boolean flag(int f) { return (i(O_FLAGS) & f) != 0; }

		void flag(int f, boolean on) {
			i(O_FLAGS, on ? (i(O_FLAGS) | f) : (i(O_FLAGS) & ~f));
		}

		String s(int o, int len) {
			int n = 0;
			while (n < len && b[o + n] != 0) {
				n++;
			}
			return new String(b, o, n, StandardCharsets.US_ASCII);
		}

		void s(int o, int len, String v) {
			Arrays.fill(b, o, o + len, (byte) 0);
			if (v != null) {
				byte[] a = v.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(a, 0, b, o, Math.min(len, a.length));
			}
		}

		byte[] bytes(int o, int len) {
			return Arrays.copyOfRange(b, o, o + len);
		}

		void bytes(int o, byte[] v) {
			System.arraycopy(v, 0, b, o, v.length);
		}

		private int crc() {
			CRC32 c = new CRC32();
			c.update(b, 0, O_CRC);
			return (int) c.getValue();
		}

		void seal() {
			i(O_CRC, crc());
		}
	}

	/** Opens the caller's blob or records INVALID_BLOB. */
	private Blob open(byte[] dp) {
		Blob t = Blob.open(dp);
		if (t == null) {
			fail(INVALID_BLOB);
		}
		return t;
	}

	// ---------------------------------------------------------------- crypto helpers

	private static final SecureRandom RANDOM = new SecureRandom();

	static byte[] sha256(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (byte[] p : parts) {
				md.update(p);
			}
			return md.digest();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hmac(String alg, byte[] key, byte[]... parts) {
		try {
			Mac mac = Mac.getInstance(alg);
			mac.init(new SecretKeySpec(key, alg));
			for (byte[] p : parts) {
				mac.update(p);
			}
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] aesEcb(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return c.doFinal(data);
	}

	static byte[] aesCbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	static byte[] utf8(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString().toUpperCase(Locale.ROOT);
	}

	/** Hex to bytes, or null when the text is not an even-length hex string. */
	static byte[] unhex(String s) {
		if (s == null || (s.length() & 1) != 0) {
			return null;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/**
	 * RFC 4226 HOTP: HMAC-SHA1 over the 8-byte big-endian counter (followed by the extra input,
	 * if any), dynamic truncation, reduced to the given number of decimal digits. RFC 6238 TOTP is
	 * this with the time step number as the counter.
	 */
	static String code(byte[] seed, long counter, byte[] extra, int digits) {
		byte[] h = hmac("HmacSHA1", seed, ByteBuffer.allocate(8).putLong(counter).array(), extra == null ? new byte[0] : extra);
		int off = h[h.length - 1] & 0xf;
		long bin = ((h[off] & 0x7fL) << 24) | ((h[off + 1] & 0xffL) << 16) | ((h[off + 2] & 0xffL) << 8) | (h[off + 3] & 0xffL);
		long mod = 1;
		for (int i = 0; i < digits; i++) {
			mod *= 10;
		}
		String s = Long.toString(bin % mod);
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < digits; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	private static byte[] storageKey(KernelParms kp) {
		ByteBuffer bb = ByteBuffer.allocate(16);
		for (int i = 15; i <= 18; i++) {
			bb.putInt(kp.getParm(i));
		}
		return Arrays.copyOf(sha256(utf8("AAL2-STORAGE"), bb.array()), 16);
	}

	/** Decrypts the blob's seed, or records the error and returns null. */
	private byte[] seed(Blob t, KernelParms kp) {
		if (kp == null) {
			fail(INVALID_PARAMETER, "kernel parameters missing");
			return null;
		}
		try {
			byte[] plain = aesEcb(false, storageKey(kp), t.bytes(O_SEED, 32));
			byte[] seed = Arrays.copyOf(plain, 20);
			if (!Arrays.equals(Arrays.copyOfRange(plain, 20, 24), Arrays.copyOf(sha256(seed), 4))) {
				fail(STORAGE_KEY_MISMATCH);
				return null;
			}
			return seed;
		} catch (GeneralSecurityException e) {
			fail(STORAGE_KEY_MISMATCH, e.getMessage());
			return null;
		}
	}

	private static void putSeed(Blob t, KernelParms kp, byte[] seed) throws GeneralSecurityException {
		byte[] plain = new byte[32];
		System.arraycopy(seed, 0, plain, 0, 20);
		System.arraycopy(sha256(seed), 0, plain, 20, 4);
		t.bytes(O_SEED, aesEcb(true, storageKey(kp), plain));
	}

	private static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	private static long nowSeconds(KernelParms kp) {
		return System.currentTimeMillis() / 1000 + kp.getParm(3);
	}

	private static byte[] passwordHash(Blob t, String pw) {
		return Arrays.copyOf(sha256(utf8("AAL2-SPW|" + t.s(O_SERIAL, 12) + '|' + t.s(O_APPL, 12) + '|' + pw)), 16);
	}

	private static boolean digitsOnly(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- code verification

	/** Counter value the code matched, or -1. */
	private static long find(Blob t, byte[] seed, KernelParms kp, String otp, byte[] extra, boolean signature, int window) {
		int digits = t.digits();
		if (otp == null || otp.length() != digits || !digitsOnly(otp)) {
			return -1;
		}
		if (t.time()) {
			int ts = t.timestep();
			long base = (nowSeconds(kp) + t.i(O_SHIFT)) / ts;
			for (int d = 0; d <= window; d++) {
				if (code(seed, base + d, extra, digits).equals(otp)) {
					return base + d;
				}
				if (d > 0 && code(seed, base - d, extra, digits).equals(otp)) {
					return base - d;
				}
			}
			return -1;
		}
		long c = t.l(O_COUNTER);
		for (long k = c; k <= c + Math.max(1, kp.getParm(11)); k++) {
			if (code(seed, k, extra, digits).equals(otp)) {
				return k;
			}
		}
		return -1;
	}

	private static int window(Blob t, KernelParms kp, boolean signature) {
		int w = Math.max(0, kp.getParm(signature ? 1 : 0));
		long last = t.l(signature ? O_LASTSIGSTEP : O_LASTSTEP);
		if (last == 0 && t.time()) {
			w = Math.max(w, (int) Math.min(100000L, kp.getParm(9) * 3600L / t.timestep()));
		}
		return w;
	}

	/** Records a failed attempt in the blob. */
	private int failed(Blob t) {
		t.i(O_ERRORS, t.i(O_ERRORS) + 1);
		t.seal();
		return fail(VERIFICATION_FAILED);
	}

	/**
	 * Checks a code against the blob's application, with the thresholds, windows and replay rules
	 * of the kernel parameters, and updates the blob.
	 */
	private int verify(Blob t, byte[] seed, KernelParms kp, String password, byte[] extra, boolean signature, boolean replayAllowed) {
		int threshold = kp.getParm(signature ? 6 : 5);
		if (threshold > 0 && t.i(O_ERRORS) >= threshold) {
			return fail(TOKEN_LOCKED);
		}
		long now = System.currentTimeMillis();
		int inactDays = kp.getParm(7);
		if (inactDays > 0 && t.l(O_LASTUSED) > 0 && now - t.l(O_LASTUSED) > inactDays * 86400000L) {
			return fail(TOKEN_INACTIVE);
		}
		String otp = password == null ? "" : password;
		int digits = t.digits();
		// a server-side static password, when one is set, is typed in front of the code
		if (!signature && t.flag(F_STATIC_PW)) {
			if (otp.length() <= digits || !Arrays.equals(passwordHash(t, otp.substring(0, otp.length() - digits)), t.bytes(O_STATICPW, 16))) {
				return failed(t);
			}
			otp = otp.substring(otp.length() - digits);
		}
		long match = find(t, seed, kp, otp, extra, signature, window(t, kp, signature));
		if (match < 0) {
			if (!t.time() && t.l(O_COUNTER) > 0 && code(seed, t.l(O_COUNTER) - 1, extra, digits).equals(otp)) {
				return fail(CODE_REPLAYED);
			}
			return failed(t);
		}
		if (t.time()) {
			int last = signature ? O_LASTSIGSTEP : O_LASTSTEP;
			if (match <= t.l(last) && !replayAllowed) {
				return fail(CODE_REPLAYED);
			}
			t.l(last, Math.max(match, t.l(last)));
			t.i(O_SHIFT, (int) ((match - (nowSeconds(kp) / t.timestep())) * t.timestep()));
		} else {
			t.l(O_COUNTER, match + 1);
			t.i(O_LASTEVENT, (int) match);
		}
		t.i(O_ERRORS, 0);
		t.i(O_USES, t.i(O_USES) + 1);
		t.l(O_LASTUSED, now);
		t.u8(O_LASTRESP, signature ? 2 : 1);
		status().stringReturnHostCode = code(seed, match, utf8("HOST"), digits);
		t.seal();
		return OK;
	}

	// ---------------------------------------------------------------- token operations

	int verifyPassword(byte[] dp, KernelParms kp, String password, String challenge) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		byte[] extra = null;
		if (challenge != null && challenge.length() > 0) {
			if (kp.getParm(4) == 1 && !challenge.equals(t.s(O_CHALLENGE, 16))) {
				return fail(CHALLENGE_MISMATCH);
			}
			extra = utf8(challenge);
		}
		int ret = verify(t, seed, kp, password, extra, false, false);
		if (ret == OK && extra != null) {
			t.s(O_CHALLENGE, 16, null);
			t.seal();
		}
		return ret;
	}

	int verifySignature(byte[] dp, KernelParms kp, String signature, String[] fields, int count, int deferred) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		if (fields == null || count < 0 || count > fields.length) {
			return fail(INVALID_PARAMETER, "signed data fields");
		}
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				data.append('\u001f');
			}
			data.append(fields[i] == null ? "" : fields[i]);
		}
		int ret = verify(t, seed, kp, signature, utf8(data.toString()), true, deferred != 0);
		if (ret == OK && kp.getParm(10) == 1) {
			status().stringConfirmationCode = code(seed, t.l(O_LASTSIGSTEP), utf8("CONF|" + signature), t.digits());
		}
		return ret;
	}

	int syncTokenAndHost(byte[] dp, KernelParms kp, String password1, String challenge1, String password2, String challenge2) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		byte[] x1 = challenge1 == null || challenge1.isEmpty() ? null : utf8(challenge1);
		byte[] x2 = challenge2 == null || challenge2.isEmpty() ? null : utf8(challenge2);
		int digits = t.digits();
		if (!digitsOnly(password1) || !digitsOnly(password2) || password1.length() != digits || password2.length() != digits) {
			return failed(t);
		}
		if (t.time()) {
			int ts = t.timestep();
			long now = nowSeconds(kp) / ts;
			int w = Math.max(kp.getParm(0), (int) Math.min(100000L, kp.getParm(9) * 3600L / ts));
			for (int d = -w; d <= w; d++) {
				if (code(seed, now + d, x1, digits).equals(password1)) {
					for (int n = 1; n <= 2; n++) {
						if (code(seed, now + d + n, x2, digits).equals(password2)) {
							t.l(O_LASTSTEP, now + d + n);
							t.i(O_SHIFT, (d + n) * ts);
							return synced(t);
						}
					}
				}
			}
		} else {
			long c = t.l(O_COUNTER);
			long end = c + Math.max(100, kp.getParm(11) * 10L);
			for (long k = c; k <= end; k++) {
				if (code(seed, k, x1, digits).equals(password1) && code(seed, k + 1, x2, digits).equals(password2)) {
					t.l(O_COUNTER, k + 2);
					t.i(O_LASTEVENT, (int) (k + 1));
					return synced(t);
				}
			}
		}
		return failed(t);
	}

	private int synced(Blob t) {
		t.i(O_ERRORS, 0);
		t.l(O_LASTUSED, System.currentTimeMillis());
		t.seal();
		return OK;
	}

	String generateChallenge(byte[] dp, KernelParms kp) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		t.s(O_CHALLENGE, 16, sb.toString());
		t.seal();
		return sb.toString();
	}

	String unlock(byte[] dp, KernelParms kp, String challenge) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return null;
		}
		if (!t.flag(F_UNLOCK)) {
			fail(NOT_SUPPORTED);
			return null;
		}
		if (challenge == null || challenge.isEmpty()) {
			fail(INVALID_PARAMETER, "challenge");
			return null;
		}
		String c = code(seed, 0, utf8("UNLOCK|" + challenge), t.digits());
		status().stringResponse = c;
		return c;
	}

	int changeStaticPassword(byte[] dp, KernelParms kp, String oldPassword, String newPassword) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return status().retCode;
		}
		if (t.flag(F_STATIC_PW) && !Arrays.equals(passwordHash(t, oldPassword == null ? "" : oldPassword), t.bytes(O_STATICPW, 16))) {
			return fail(STATIC_PASSWORD_WRONG);
		}
		return setStaticPassword(t, newPassword);
	}

	private int setStaticPassword(Blob t, String newPassword) {
		if (newPassword == null || newPassword.isEmpty() || newPassword.length() < t.u8(O_PINMINLEN)) {
			return fail(STATIC_PASSWORD_INVALID);
		}
		t.bytes(O_STATICPW, passwordHash(t, newPassword));
		t.flag(F_STATIC_PW, true);
		t.flag(F_PIN_CH_FORCED, false);
		t.u8(O_PINLEN, Math.min(255, newPassword.length()));
		t.seal();
		return OK;
	}

	int resetStaticPassword(byte[] dp, KernelParms kp) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return status().retCode;
		}
		t.bytes(O_STATICPW, new byte[16]);
		t.flag(F_STATIC_PW, false);
		t.u8(O_PINLEN, 0);
		t.seal();
		return OK;
	}

	/**
	 * The token encrypts the new static password for the server: CESPR is the hex of
	 * AES-128/ECB(key, password padded with zero bytes to a multiple of 16), the key being the
	 * first 16 bytes of HMAC-SHA256(seed, "CESPR|" + challenge [+ "|" + server public key]).
	 */
	int changeEncryptedStaticPassword(byte[] dp, KernelParms kp, String challenge, String cespr, String serverPublicKey) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		byte[] enc = unhex(cespr);
		if (enc == null || enc.length == 0 || enc.length % 16 != 0) {
			return fail(INVALID_PARAMETER, "CESPR");
		}
		String info = "CESPR|" + (challenge == null ? "" : challenge) + (serverPublicKey == null ? "" : "|" + serverPublicKey);
		try {
			byte[] plain = aesEcb(false, Arrays.copyOf(hmac("HmacSHA256", seed, utf8(info)), 16), enc);
			int n = plain.length;
			while (n > 0 && plain[n - 1] == 0) {
				n--;
			}
			return setStaticPassword(t, new String(plain, 0, n, StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			return fail(INVALID_PARAMETER, e.getMessage());
		}
	}

	/** Generates a code for a virtual (primary or backup) token; the code is in stringResponse. */
	int genPassword(byte[] dp, KernelParms kp, String challenge) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		if (!t.flag(F_VIRTUAL_SUPPORTED)) {
			return fail(NOT_SUPPORTED);
		}
		if (!t.flag(F_PRIMARY_ENABLED)) {
			if (!t.flag(F_VIRTUAL_ENABLED)) {
				return fail(VIRTUAL_TOKEN_UNAVAILABLE);
			}
			long grace = t.l(O_GRACE);
			if ((grace > 0 && System.currentTimeMillis() > grace) || t.u8(O_REMAIN) == 0) {
				return fail(VIRTUAL_TOKEN_UNAVAILABLE);
			}
			t.u8(O_REMAIN, t.u8(O_REMAIN) - 1);
		}
		byte[] extra = challenge == null || challenge.isEmpty() ? null : utf8(challenge);
		long counter = t.time() ? (nowSeconds(kp) + t.i(O_SHIFT)) / t.timestep() : t.l(O_COUNTER);
		status().stringResponse = code(seed, counter, extra, t.digits());
		t.seal();
		return OK;
	}

	int resetTokenInfo(byte[] dp, KernelParms kp) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return status().retCode;
		}
		t.i(O_ERRORS, 0);
		t.l(O_LASTSTEP, 0);
		t.l(O_LASTSIGSTEP, 0);
		t.i(O_SHIFT, 0);
		t.seal();
		return OK;
	}

	/** Gives every time-based application of one token the clock shift of the one used last. */
	int syncTokenBlob(KernelParms kp, byte[]... dps) {
		begin();
		List<Blob> blobs = new ArrayList<Blob>();
		Blob latest = null;
		for (byte[] dp : dps) {
			Blob t = open(dp);
			if (t == null) {
				return status().retCode;
			}
			blobs.add(t);
			if (t.time() && (latest == null || t.l(O_LASTUSED) > latest.l(O_LASTUSED))) {
				latest = t;
			}
		}
		if (latest != null) {
			for (Blob t : blobs) {
				if (t.time() && t != latest) {
					t.i(O_SHIFT, latest.i(O_SHIFT));
					t.seal();
				}
			}
		}
		return OK;
	}

	DigipassInfo getTokenInfo(byte[] dp, KernelParms kp) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return null;
		}
		String auth = t.s(O_AUTHMODE, 2);
		return new DigipassInfo(new String[] {
			t.s(O_MODEL, 12),
			auth,
			t.s(O_SERIAL, 12),
			t.s(O_APPL, 12),
			t.time() ? "TIME" : "EVENT",
			"",
			yes(t.flag(F_3DES)),
			"SG".equals(auth) ? "8" : "CR".equals(auth) ? "1" : "0",
			String.valueOf(t.digits()),
			"DECIMAL",
			yes(t.flag(F_CHECKSUM)),
			t.time() ? String.valueOf(t.timestep()) : "0",
		});
	}

	private static String yes(boolean b) {
		return b ? "YES" : "NO";
	}

	String getTokenSingleInfo(byte[] dp, KernelParms kp, int field) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return null;
		}
		switch (field) {
		case 1: return yes(t.flag(F_STATIC_PW));
		case 2: return String.valueOf(t.i(O_USES));
		case 3: return date(t.l(O_LASTUSED));
		case 4: return String.valueOf(t.i(O_SHIFT));
		case 5: return yes(t.time());
		case 6: return yes(t.flag(F_PIN_SUPPORTED));
		case 7: return yes(t.flag(F_UNLOCK));
		case 8: return yes(t.flag(F_PIN_CH_ON));
		case 9: return yes(t.flag(F_PIN_CH_FORCED));
		case 10: return String.valueOf(t.u8(O_PINLEN));
		case 11: return String.valueOf(t.u8(O_PINMINLEN));
		case 12: return t.l(O_GRACE) > 0 ? date(t.l(O_GRACE)) : "";
		case 13: return String.valueOf(t.u8(O_REMAIN));
		case 15: return t.flag(F_VIRTUAL_ENABLED) ? "BACKUP" : t.flag(F_PRIMARY_ENABLED) ? "PRIMARY" : "";
		case 16: return t.u8(O_LASTRESP) == 2 ? "SIGNATURE" : t.u8(O_LASTRESP) == 1 ? "RESPONSE" : "NONE";
		case 17: return String.valueOf(t.i(O_ERRORS));
		case 18: return String.valueOf(t.l(O_COUNTER));
		case 20: return String.valueOf(t.i(O_LASTEVENT));
		case 21: return yes(t.flag(F_PIN_ENABLED));
		case 22: return yes(!t.time());
		case 32: return yes(t.flag(F_VIRTUAL_SUPPORTED));
		case 64: return yes(t.flag(F_VIRTUAL_ENABLED));
		case 128: return yes(t.flag(F_PRIMARY_ENABLED));
		default:
			fail(INVALID_PARAMETER, "info field " + field);
			return null;
		}
	}

	int getTokenProperty(byte[] dp, KernelParms kp, int property, byte[] value) {
		String s = getTokenSingleInfo(dp, kp, property);
		if (s == null) {
			return status().retCode;
		}
		byte[] a = s.getBytes(StandardCharsets.US_ASCII);
		if (value == null || value.length < a.length) {
			return fail(BUFFER_TOO_SMALL);
		}
		Arrays.fill(value, (byte) 0);
		System.arraycopy(a, 0, value, 0, a.length);
		return OK;
	}

	int setTokenProperty(byte[] dp, KernelParms kp, int property, int value) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return status().retCode;
		}
		switch (property) {
		case 4:
			t.i(O_SHIFT, value);
			break;
		case 6:
			if (value != 1 && value != 2) {
				return fail(INVALID_PARAMETER, "pinSupported=" + value);
			}
			t.flag(F_PIN_SUPPORTED, value == 1);
			break;
		case 9:
			t.flag(F_PIN_CH_FORCED, value != 0);
			break;
		case 11:
			if (value < 0 || value > 255) {
				return fail(INVALID_PARAMETER, "pinMinLen=" + value);
			}
			t.u8(O_PINMINLEN, value);
			break;
		case 12:
			t.l(O_GRACE, value < 0 ? 0 : System.currentTimeMillis() + value * 86400000L);
			break;
		case 13:
			if (value < 0 || value > 255) {
				return fail(INVALID_PARAMETER, "virtualTokenRemainUse=" + value);
			}
			t.u8(O_REMAIN, value);
			break;
		case 14:
			if (!t.flag(F_VIRTUAL_SUPPORTED)) {
				return fail(NOT_SUPPORTED);
			}
			if (value < 0 || value > 3) {
				return fail(INVALID_PARAMETER, "virtualTokenStatus=" + value);
			}
			t.flag(F_PRIMARY_ENABLED, (value & 1) != 0);
			t.flag(F_VIRTUAL_ENABLED, (value & 2) != 0);
			break;
		case 17:
			if (value < 0) {
				return fail(INVALID_PARAMETER, "errorCount=" + value);
			}
			t.i(O_ERRORS, value);
			break;
		default:
			return fail(INVALID_PARAMETER, "property " + property);
		}
		t.seal();
		return OK;
	}

	// ---------------------------------------------------------------- matrix cards

	private static String cell(int row, int col) {
		return String.valueOf((char) ('A' + col)) + (row + 1);
	}

	private static int matrixChar(byte[] seed, int card, int row, int col) {
		return Integer.parseInt(code(seed, card, utf8("MX|" + row + ',' + col), 1));
	}

	String mxGenerateChallenge(byte[] dp, KernelParms kp, int card, int rows, int cols, int level) {
		begin();
		Blob t = open(dp);
		if (t == null) {
			return null;
		}
		if (rows < 1 || cols < 1 || cols > 26 || level < 1 || level > rows * cols) {
			fail(INVALID_PARAMETER, "matrix size");
			return null;
		}
		List<String> cells = new ArrayList<String>();
		while (cells.size() < level) {
			String c = cell(RANDOM.nextInt(rows), RANDOM.nextInt(cols));
			if (!cells.contains(c)) {
				cells.add(c);
			}
		}
		return String.join(" ", cells);
	}

	/** The digit at the cell, or the negated return code when the blob cannot be read. */
	int mxGenAuthChar(byte[] dp, KernelParms kp, int card, int row, int col) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return -status().retCode;
		}
		return matrixChar(seed, card, row, col);
	}

	int mxVerifyPassword(byte[] dp, KernelParms kp, int card, String password, String challenge) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		int threshold = kp.getParm(5);
		if (threshold > 0 && t.i(O_ERRORS) >= threshold) {
			return fail(TOKEN_LOCKED);
		}
		if (challenge == null || challenge.trim().isEmpty()) {
			return fail(INVALID_PARAMETER, "challenge");
		}
		StringBuilder expected = new StringBuilder();
		for (String c : challenge.trim().split("\\s+")) {
			int col = Character.toUpperCase(c.charAt(0)) - 'A';
			int row;
			try {
				row = Integer.parseInt(c.substring(1)) - 1;
			} catch (NumberFormatException e) {
				return fail(INVALID_PARAMETER, "cell " + c);
			}
			expected.append(matrixChar(seed, card, row, col));
		}
		if (password == null || !expected.toString().equals(password.replace(" ", ""))) {
			return failed(t);
		}
		t.i(O_ERRORS, 0);
		t.i(O_USES, t.i(O_USES) + 1);
		t.l(O_LASTUSED, System.currentTimeMillis());
		t.u8(O_LASTRESP, 1);
		t.seal();
		return OK;
	}

	// ---------------------------------------------------------------- EMV-CAP

	int verifyEmvCap(byte[] dp, KernelParms kp, String password, String input) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		return verify(t, seed, kp, password, utf8(input), false, false);
	}

	// ---------------------------------------------------------------- activation codes

	private static byte[] activationKey(String sharedSecret, String alea) {
		return Arrays.copyOf(sha256(utf8("AAL2-ACT|" + (sharedSecret == null ? "" : sharedSecret) + '|' + (alea == null ? "" : alea))), 16);
	}

	/** Hex of the application's seed encrypted under the activation key. */
	private String activationData(Blob t, byte[] seed, String sharedSecret, String alea) throws GeneralSecurityException {
		byte[] plain = new byte[32];
		System.arraycopy(seed, 0, plain, 0, 20);
		System.arraycopy(sha256(seed), 0, plain, 20, 4);
		return hex(aesEcb(true, activationKey(sharedSecret, alea), plain));
	}

	private static int putAscii(byte[] out, String s) {
		byte[] a = s.getBytes(StandardCharsets.US_ASCII);
		if (out == null || out.length < a.length) {
			return BUFFER_TOO_SMALL;
		}
		Arrays.fill(out, (byte) 0);
		System.arraycopy(a, 0, out, 0, a.length);
		return OK;
	}

	int genActivationCodeEx(byte[] dp, KernelParms kp, String staticVector, String sharedSecret, String alea,
			byte[] activationFormat, byte[] snSuffix, byte[] activationCode) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		if (sharedSecret == null || sharedSecret.isEmpty()) {
			return fail(INVALID_PARAMETER, "shared secret");
		}
		try {
			String serial = t.s(O_SERIAL, 12);
			int r = putAscii(snSuffix, serial.length() > 3 ? serial.substring(3) : serial);
			if (r == OK) {
				r = putAscii(activationCode, activationData(t, seed, sharedSecret, alea));
			}
			return r == OK ? OK : fail(r);
		} catch (GeneralSecurityException e) {
			return fail(INVALID_PARAMETER, e.getMessage());
		}
	}

	/**
	 * The FAD is [static vector, when bit 0x80 of its byte at hex 44-45 is set] + [14-character
	 * serial suffix, when bit 0x40 is set] + the activation data of every blob; the ERC is a
	 * decimal registration code, HMAC-SHA256 over the FAD under the shared data.
	 */
	int genActivationCodeXErc(byte[][] dps, short count, KernelParms kp, String staticVector, String sharedData, String alea,
			int activationFlag, byte[] snSuffix, byte[] xfad, byte[] xerc) {
		begin();
		if (dps == null || count < 1 || count > dps.length) {
			return fail(INVALID_PARAMETER, "blob count");
		}
		if (staticVector == null || staticVector.length() < 46 || unhex(staticVector.substring(44, 46)) == null) {
			return fail(INVALID_PARAMETER, "static vector");
		}
		if (sharedData == null || sharedData.isEmpty()) {
			return fail(INVALID_PARAMETER, "shared data");
		}
		int fadType = Integer.parseInt(staticVector.substring(44, 46), 16);
		StringBuilder fad = new StringBuilder();
		if ((fadType & 0x80) != 0) {
			fad.append(staticVector, 0, Math.min(112, staticVector.length()));
		}
		if ((fadType & 0x40) != 0) {
			String sns = snSuffix == null ? "" : new String(snSuffix, StandardCharsets.US_ASCII).replace("\0", "");
			StringBuilder s14 = new StringBuilder(sns.length() > 14 ? sns.substring(0, 14) : sns);
			while (s14.length() < 14) {
				s14.append('0');
			}
			fad.append(s14);
		}
		try {
			for (int i = 0; i < count; i++) {
				Blob t = open(dps[i]);
				byte[] seed = t == null ? null : seed(t, kp);
				if (seed == null) {
					return status().retCode;
				}
				fad.append(activationData(t, seed, sharedData, alea));
			}
		} catch (GeneralSecurityException e) {
			return fail(INVALID_PARAMETER, e.getMessage());
		}
		int r = putAscii(xfad, fad.toString());
		if (r == OK && xerc != null) {
			byte[] mac = hmac("HmacSHA256", utf8(sharedData), utf8(activationFlag + "|" + fad));
			String erc = new BigInteger(1, mac).toString();
			r = putAscii(xerc, erc.substring(0, Math.min(erc.length(), Math.min(xerc.length, 40))));
		}
		return r == OK ? OK : fail(r);
	}

	// ---------------------------------------------------------------- multi-device activation and messages

	private static byte[] vectorKey(String messageVector) {
		byte[] v = unhex(messageVector);
		return Arrays.copyOf(sha256(utf8("AAL2-MV|"), v != null ? v : utf8(messageVector)), 16);
	}

	/** The token's payload key wrapped under the message vector, as hex. */
	String genPayloadKeyBlob(byte[] dp, KernelParms kp, String messageVector) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return null;
		}
		if (messageVector == null) {
			fail(MESSAGE_ERROR, "message vector missing");
			return null;
		}
		try {
			byte[] payloadKey = Arrays.copyOf(hmac("HmacSHA256", seed, utf8("PAYLOAD")), 16);
			return hex(aesEcb(true, vectorKey(messageVector), payloadKey));
		} catch (GeneralSecurityException e) {
			fail(MESSAGE_ERROR, e.getMessage());
			return null;
		}
	}

	private byte[] payloadKey(String payloadKeyBlob, String messageVector) {
		byte[] wrapped = unhex(payloadKeyBlob);
		if (wrapped == null || wrapped.length != 16 || messageVector == null) {
			fail(MESSAGE_ERROR, "payload key blob");
			return null;
		}
		try {
			return aesEcb(false, vectorKey(messageVector), wrapped);
		} catch (GeneralSecurityException e) {
			fail(MESSAGE_ERROR, e.getMessage());
			return null;
		}
	}

	/** Hex of IV + AES-128/CBC(payload key, message). */
	String genMessageRequest(String payloadKeyBlob, KernelParms kp, String messageVector, String message) {
		begin();
		byte[] key = payloadKey(payloadKeyBlob, messageVector);
		if (key == null) {
			return null;
		}
		if (message == null) {
			fail(INVALID_PARAMETER, "message");
			return null;
		}
		try {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			return hex(iv) + hex(aesCbc(true, key, iv, utf8(message)));
		} catch (GeneralSecurityException e) {
			fail(MESSAGE_ERROR, e.getMessage());
			return null;
		}
	}

	/**
	 * Activation message 1 tells the device the serial number and a fresh activation nonce:
	 * hex(serial+application) ':' hex(nonce) ':' hex(HMAC-SHA256(seed, nonce + activation
	 * vector) first 8 bytes). The nonce is kept in the blob for the device code.
	 */
	String genMessageActivation1(byte[] dp, KernelParms kp, String activationPassword, String staticVector,
			String messageVector, String activationVector) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return null;
		}
		byte[] nonce = new byte[8];
		RANDOM.nextBytes(nonce);
		t.bytes(O_NONCE, nonce);
		t.flag(F_DEVICE_VERIFIED, false);
		t.s(O_DEVICE, 20, null);
		t.seal();
		byte[] mac = Arrays.copyOf(hmac("HmacSHA256", seed, nonce, utf8(activationVector)), 8);
		return hex(utf8(t.s(O_SERIAL, 12) + t.s(O_APPL, 12))) + ':' + hex(nonce) + ':' + hex(mac);
	}

	/**
	 * The device code is: one digit device type, the device id (digits), and 6 check digits, the
	 * HOTP of the seed over the activation nonce with "DEVICE|" + device id as extra input.
	 */
	RespVerifyDeviceCode verifyDeviceCode(byte[] dp, KernelParms kp, String unused, String deviceCode) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return null;
		}
		if (!digitsOnly(deviceCode) || deviceCode.length() < 8 || deviceCode.length() > 27) {
			fail(DEVICE_CODE_INVALID);
			return null;
		}
		int type = deviceCode.charAt(0) - '0';
		String deviceId = deviceCode.substring(1, deviceCode.length() - 6);
		String check = deviceCode.substring(deviceCode.length() - 6);
		long nonce = ByteBuffer.wrap(t.bytes(O_NONCE, 8)).getLong();
		if (nonce == 0 || !code(seed, nonce, utf8("DEVICE|" + deviceId), 6).equals(check)) {
			failed(t);
			fail(DEVICE_CODE_INVALID);
			return null;
		}
		t.s(O_DEVICE, 20, deviceId);
		t.flag(F_DEVICE_VERIFIED, true);
		t.i(O_ERRORS, 0);
		t.seal();
		return new RespVerifyDeviceCode(deviceId, type);
	}

	/**
	 * Derives four instance blobs for the verified device (seed HMAC-SHA1(seed, "INSTANCE|" +
	 * device id + '|' + i)) and sends the fourth instance seed to the device, encrypted under the
	 * payload key: hex(IV) + hex(AES-128/CBC(payload key, seed + device id)).
	 */
	RespGenMessageActivation2 genMessageActivation2(byte[] dp, String payloadKeyBlob, KernelParms kp, String staticVector,
			String messageVector, String deviceId) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return null;
		}
		if (!t.flag(F_DEVICE_VERIFIED) || deviceId == null || !deviceId.equals(t.s(O_DEVICE, 20))) {
			fail(DEVICE_CODE_INVALID, "device not verified");
			return null;
		}
		byte[] key = payloadKey(payloadKeyBlob, messageVector);
		if (key == null) {
			return null;
		}
		try {
			byte[][] instances = new byte[4][];
			String[] serialAppl = new String[4];
			byte[] lastSeed = null;
			for (int i = 0; i < 4; i++) {
				Blob n = Blob.open(dp.clone());
				lastSeed = Arrays.copyOf(hmac("HmacSHA1", seed, utf8("INSTANCE|" + deviceId + '|' + i)), 20);
				putSeed(n, kp, lastSeed);
				n.l(O_COUNTER, 0);
				n.l(O_LASTSTEP, 0);
				n.l(O_LASTSIGSTEP, 0);
				n.i(O_SHIFT, 0);
				n.i(O_ERRORS, 0);
				n.seal();
				instances[i] = n.b;
				serialAppl[i] = t.s(O_SERIAL, 12) + t.s(O_APPL, 12);
			}
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			byte[] payload = new byte[20 + deviceId.length()];
			System.arraycopy(lastSeed, 0, payload, 0, 20);
			System.arraycopy(utf8(deviceId), 0, payload, 20, deviceId.length());
			return new RespGenMessageActivation2(serialAppl, instances, hex(iv) + hex(aesCbc(true, key, iv, payload)));
		} catch (GeneralSecurityException e) {
			fail(MESSAGE_ERROR, e.getMessage());
			return null;
		}
	}

	/** Checks a signature code over the signed message (time or event based, signature window). */
	int verifyMessageSignature(byte[] dp, KernelParms kp, int flags, String responseCode, String signedMessage, int deferred) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		if (signedMessage == null) {
			return fail(INVALID_PARAMETER, "signed message");
		}
		return verify(t, seed, kp, responseCode, utf8(signedMessage), true, deferred != 0);
	}

	// ---------------------------------------------------------------- DPX files

	/** One open DPX file. */
	private static final class Dpx {
		String path;
		String staticVector;
		String messageVector;
		String transportKeyName = "";
		String transportKeyKcv = "";
		final List<String[]> appls = new ArrayList<String[]>();   // appId, authMode, algo, digits, timestep, options
		final List<String[]> tokens = new ArrayList<String[]>();  // serial, type, seqNumThreshold, activationVector, seeds...
		final List<byte[][]> seeds = new ArrayList<byte[][]>();
		int app;          // application read by AAL2DPXGetTokenBlobsEx
		int pos;          // next token for AAL2DPXGetTokenBlobsEx
		int read;         // tokens read by AAL2DPXGetTokenBlobsEx since the file was opened
		int blobsPos;     // next token for AAL2DPXGetTokenBlobs
		final Map<String, Integer> posByAppl = new HashMap<String, Integer>();
	}

	private Dpx dpx;
	/**
	 * Application each file's next AAL2DPXGetTokenBlobsEx pass reads. A pass that read tokens
	 * moves its file on to the next application when it is closed; opening and closing without
	 * reading starts over at the first one.
	 */
	private final Map<String, Integer> nextAppl = new HashMap<String, Integer>();

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = a.clone();
		for (int i = 0; i < r.length && i < b.length; i++) {
			r[i] ^= b[i];
		}
		return r;
	}

	/**
	 * Reads a DPX file of this stand-in, a UTF-8 text file of lines (blank lines and lines
	 * starting with '#' are skipped):
	 * <pre>
	 * VDPX 1
	 * KCV hex               first 3 bytes of AES-128/ECB(file key, 16 zero bytes)
	 * TRANSPORTKEY name kcv optional, the HSM transport key the file is also protected with
	 * STATICVECTOR hex
	 * MESSAGEVECTOR hex     optional
	 * APPL appId authMode TIME|EVENT digits timestepSeconds options
	 *                       options: comma list of PIN, UNLOCK, VIRTUAL, 3DES, CHECKSUM, or -
	 * TOKEN serial tokenType seqNumThreshold activationVector|- seed...
	 * </pre>
	 * A TOKEN line has one seed per APPL line, in order, each the hex of AES-128/ECB/NoPadding(file
	 * key, 20-byte seed + 12 zero bytes). The file key is the 32-hex-digit init key, XORed with
	 * the oper and admin keys when those are given.
	 */
	private int readDpx(String fileName, String initKey, String operKey, String adminKey) {
		byte[] key = unhex(initKey);
		if (key == null || key.length != 16) {
			return fail(DPX_WRONG_KEY, "init key must be 32 hex digits");
		}
		for (String k : new String[] { operKey, adminKey }) {
			if (k != null && !k.isEmpty()) {
				byte[] part = unhex(k);
				if (part == null || part.length != 16) {
					return fail(DPX_WRONG_KEY, "key must be 32 hex digits");
				}
				key = xor(key, part);
			}
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return fail(DPX_FILE_ERROR, fileName + ": " + e.getMessage());
		} catch (RuntimeException e) {
			return fail(DPX_FILE_ERROR, fileName + ": " + e.getMessage());
		}
		Dpx d = new Dpx();
		d.path = new File(fileName).getAbsolutePath();
		String kcv = null;
		boolean header = false;
		try {
			for (String raw : lines) {
				String line = raw.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\s+");
				switch (f[0]) {
				case "VDPX": header = true; break;
				case "KCV": kcv = f[1]; break;
				case "TRANSPORTKEY": d.transportKeyName = f[1]; d.transportKeyKcv = f.length > 2 ? f[2] : ""; break;
				case "STATICVECTOR": d.staticVector = f[1]; break;
				case "MESSAGEVECTOR": d.messageVector = f[1]; break;
				case "APPL":
					if (f.length < 7) {
						return fail(DPX_FILE_ERROR, "bad APPL line: " + line);
					}
					d.appls.add(Arrays.copyOfRange(f, 1, 7));
					break;
				case "TOKEN":
					if (f.length != 5 + d.appls.size()) {
						return fail(DPX_FILE_ERROR, "bad TOKEN line: " + line);
					}
					byte[][] s = new byte[d.appls.size()][];
					for (int i = 0; i < s.length; i++) {
						byte[] enc = unhex(f[5 + i]);
						if (enc == null || enc.length != 32) {
							return fail(DPX_FILE_ERROR, "bad seed in TOKEN line: " + f[1]);
						}
						byte[] plain = aesEcb(false, key, enc);
						for (int z = 20; z < 32; z++) {
							if (plain[z] != 0) {
								return fail(DPX_WRONG_KEY, "token " + f[1]);
							}
						}
						s[i] = Arrays.copyOf(plain, 20);
					}
					d.tokens.add(Arrays.copyOfRange(f, 1, 5));
					d.seeds.add(s);
					break;
				default:
					return fail(DPX_FILE_ERROR, "unknown line: " + f[0]);
				}
			}
			if (!header || d.appls.isEmpty()) {
				return fail(DPX_FILE_ERROR, "not a DPX file");
			}
			if (kcv == null || !kcv.equalsIgnoreCase(hex(Arrays.copyOf(aesEcb(true, key, new byte[16]), 3)))) {
				return fail(DPX_WRONG_KEY);
			}
		} catch (GeneralSecurityException e) {
			return fail(DPX_FILE_ERROR, e.getMessage());
		} catch (RuntimeException e) {
			return fail(DPX_FILE_ERROR, e.toString());
		}
		Integer next = nextAppl.get(d.path);
		d.app = next == null || next >= d.appls.size() ? 0 : next;
		dpx = d;
		return OK;
	}

	synchronized String[] dpxInit(String fileName, String initKey, String operKey, String adminKey) {
		begin();
		dpx = null;
		if (readDpx(fileName, initKey, operKey, adminKey) != OK) {
			return null;
		}
		String[] ids = new String[dpx.appls.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = dpx.appls.get(i)[0];
		}
		return ids;
	}

	synchronized int dpxClose() {
		begin();
		if (dpx != null) {
			nextAppl.put(dpx.path, dpx.read > 0 ? (dpx.app + 1) % dpx.appls.size() : 0);
			dpx = null;
		}
		return OK;
	}

	synchronized int getTokenCount() {
		return dpx == null ? 0 : dpx.tokens.size();
	}

	synchronized int getAppliCount() {
		return dpx == null ? 0 : dpx.appls.size();
	}

	synchronized String dpxStaticVector() {
		begin();
		if (dpx == null) {
			fail(DPX_NOT_OPEN);
			return null;
		}
		return dpx.staticVector;
	}

	synchronized String dpxMessageVector() {
		begin();
		if (dpx == null) {
			fail(DPX_NOT_OPEN);
			return null;
		}
		return dpx.messageVector;
	}

	synchronized String transportKeyName() {
		return dpx == null ? null : dpx.transportKeyName;
	}

	synchronized String transportKeyKcv() {
		return dpx == null ? null : dpx.transportKeyKcv;
	}

	/** A new blob for application a of token k. */
	private byte[] newBlob(int k, int a, KernelParms kp) throws GeneralSecurityException {
		String[] tok = dpx.tokens.get(k);
		String[] app = dpx.appls.get(a);
		Blob t = Blob.create();
		t.s(O_AUTHMODE, 2, app[1]);
		t.u8(O_ALGO, "EVENT".equalsIgnoreCase(app[2]) ? A_EVENT : A_TIME);
		t.u8(O_DIGITS, Integer.parseInt(app[3]));
		t.b[O_TIMESTEP] = (byte) (Integer.parseInt(app[4]) >> 8);
		t.b[O_TIMESTEP + 1] = (byte) Integer.parseInt(app[4]);
		for (String o : app[5].toUpperCase(Locale.ROOT).split(",")) {
			switch (o) {
			case "PIN": t.flag(F_PIN_SUPPORTED | F_PIN_ENABLED | F_PIN_CH_ON, true); t.u8(O_PINMINLEN, 4); break;
			case "UNLOCK": t.flag(F_UNLOCK, true); break;
			case "VIRTUAL": t.flag(F_VIRTUAL_SUPPORTED, true); t.u8(O_REMAIN, 1); break;
			case "3DES": t.flag(F_3DES, true); break;
			case "CHECKSUM": t.flag(F_CHECKSUM, true); break;
			default: break;
			}
		}
		t.s(O_MODEL, 12, tok[1]);
		t.s(O_SERIAL, 12, tok[0]);
		t.s(O_APPL, 12, app[0]);
		putSeed(t, kp, dpx.seeds.get(k)[a]);
		t.seal();
		return t.b;
	}

	synchronized RespDPXGetTokenBlobsEx dpxGetTokenBlobsEx(KernelParms kp) {
		begin();
		if (dpx == null) {
			fail(DPX_NOT_OPEN);
			return null;
		}
		if (dpx.pos >= dpx.tokens.size()) {
			fail(DPX_END_OF_FILE);
			return null;
		}
		int k = dpx.pos++;
		dpx.read++;
		String[] tok = dpx.tokens.get(k);
		String[] app = dpx.appls.get(dpx.app);
		try {
			return new RespDPXGetTokenBlobsEx(new String[] { tok[0] + app[0] }, new String[] { app[1] },
					new byte[][] { newBlob(k, dpx.app, kp) }, tok[1], Integer.parseInt(tok[2]), "-".equals(tok[3]) ? null : tok[3]);
		} catch (GeneralSecurityException e) {
			fail(INVALID_PARAMETER, e.getMessage());
			return null;
		} catch (NumberFormatException e) {
			fail(DPX_FILE_ERROR, e.getMessage());
			return null;
		}
	}

	/** The next token of the named application. */
	synchronized Digipass dpxGetToken(String applName, KernelParms kp) {
		begin();
		if (dpx == null) {
			fail(DPX_NOT_OPEN);
			return null;
		}
		int a = -1;
		for (int i = 0; i < dpx.appls.size(); i++) {
			if (dpx.appls.get(i)[0].equals(applName)) {
				a = i;
			}
		}
		if (a < 0) {
			fail(INVALID_PARAMETER, "application " + applName);
			return null;
		}
		Integer p = dpx.posByAppl.get(applName);
		int k = p == null ? 0 : p;
		if (k >= dpx.tokens.size()) {
			fail(DPX_END_OF_FILE);
			return null;
		}
		dpx.posByAppl.put(applName, k + 1);
		try {
			String[] tok = dpx.tokens.get(k);
			return new Digipass(tok[0], tok[1], new String[] { applName }, new byte[][] { newBlob(k, a, kp) });
		} catch (RuntimeException e) {
			fail(DPX_FILE_ERROR, e.getMessage());
			return null;
		} catch (GeneralSecurityException e) {
			fail(INVALID_PARAMETER, e.getMessage());
			return null;
		}
	}

	/** The next token with the blobs of its first applCount applications. */
	synchronized Digipass dpxGetTokenBlobs(short applCount, KernelParms kp) {
		begin();
		if (dpx == null) {
			fail(DPX_NOT_OPEN);
			return null;
		}
		if (applCount < 1 || applCount > dpx.appls.size()) {
			fail(INVALID_PARAMETER, "application count " + applCount);
			return null;
		}
		if (dpx.blobsPos >= dpx.tokens.size()) {
			fail(DPX_END_OF_FILE);
			return null;
		}
		int k = dpx.blobsPos++;
		try {
			String[] names = new String[applCount];
			byte[][] blobs = new byte[applCount][];
			for (int a = 0; a < applCount; a++) {
				names[a] = dpx.appls.get(a)[0];
				blobs[a] = newBlob(k, a, kp);
			}
			String[] tok = dpx.tokens.get(k);
			return new Digipass(tok[0], tok[1], names, blobs);
		} catch (RuntimeException e) {
			fail(DPX_FILE_ERROR, e.getMessage());
			return null;
		} catch (GeneralSecurityException e) {
			fail(INVALID_PARAMETER, e.getMessage());
			return null;
		}
	}

	/**
	 * Moves a blob from one storage key to another. Blob keys here come from the kernel
	 * parameters, so the blob is checked, its seed re-encrypted and the blob resealed.
	 */
	int migrateBlob(byte[] dp, KernelParms kp) {
		begin();
		Blob t = open(dp);
		byte[] seed = t == null ? null : seed(t, kp);
		if (seed == null) {
			return status().retCode;
		}
		try {
			putSeed(t, kp, seed);
		} catch (GeneralSecurityException e) {
			return fail(STORAGE_KEY_MISMATCH, e.getMessage());
		}
		t.seal();
		return OK;
	}
}
