// Stand-in for BRToken SafeCORE API (br.com.brtoken.safecoreapi.SafeCOREAPI): the SafeSIGNATURE
// token library (key file decryption, activation, OTP and transaction signature checks). Functions
// return 0 on success; 7 and 8 are successes with a remark; other codes are errors, see
// BRTErrorMessage.
//
// The vendor's algorithms and key file format are its own, so this stand-in is plain but works on
// its input:
// - A token is a 236-byte blob the caller keeps; the calls update it in place. It holds the
//   20-byte seed, the token's parameters, its status and its counters, and ends with a CRC32.
// - A key file record (iFileBlob) is the hex of AES/ECB/NoPadding(transport key, seed (20) +
//   OTP length (1) + signature length (1) + time step in seconds (2, big-endian) + 8 zero bytes);
//   the transport key is given in hex (16, 24 or 32 bytes), XORed with the additional transport
//   key when one is given.
// - OTPs are RFC 6238 TOTP (HMAC-SHA1 via javax.crypto) over the seed; a transaction signature is
//   the same over the time step followed by "SIG|" and the transaction values.
// - The HSM functions keep the HSM settings; the work is done in process.
package br.com.brtoken.safecoreapi;

import br.com.brtoken.safecoreapi.structures.safesignature.COMAND;
import br.com.brtoken.safecoreapi.structures.safesignature.SAFESIGNATURE_INFO;
import br.com.brtoken.safecoreapi.structures.safesignature.SSPARMS;

import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SafeCOREAPI {

	private static final int OK = 0;
	private static final int INVALID_PARAMETER = 1;
	private static final int INVALID_BLOB = 2;
	private static final int WRONG_TRANSPORT_KEY = 3;
	private static final int INVALID_OTP = 4;
	private static final int INVALID_SIGNATURE = 5;
	private static final int TOKEN_INACTIVE = 6;
	private static final int OK_WINDOW_USED = 7;
	private static final int OK_CLOCK_ADJUSTED = 8;
	private static final int TOKEN_BLOCKED = 9;
	private static final int TOKEN_EXPIRED = 10;
	private static final int CODE_REPLAYED = 11;
	private static final int HSM_NOT_CONNECTED = 12;
	private static final int HSM_NOT_CONFIGURED = 13;
	private static final int INVALID_DATA = 75;

	private static final int MODEL_SAFESIGNATURE = 4;

	private static final int ST_INACTIVE = 0;
	private static final int ST_ACTIVE = 1;
	private static final int ST_BLOCKED_MANUAL = 2;
	private static final int ST_BLOCKED_AUTO = 3;
	private static final int ST_EXPIRED = 4;

	// blob layout
	private static final int BLOB_LEN = 236;
	private static final int O_MODEL = 4;
	private static final int O_STATUS = 5;
	private static final int O_OTP_SIZE = 6;
	private static final int O_SIG_SIZE = 7;
	private static final int O_TIMESTEP = 8;      // short
	private static final int O_SYNC_WINDOW = 10;  // short
	private static final int O_SERIAL = 12;       // 20 ASCII
	private static final int O_SEED = 32;         // 20
	private static final int O_ACTIVATION = 64;   // long millis
	private static final int O_EXPIRATION = 72;
	private static final int O_LAST_SUCCESS = 80;
	private static final int O_LAST_ERROR = 88;
	private static final int O_LAST_OTP_STEP = 96;
	private static final int O_LAST_SIG_STEP = 104;
	private static final int O_AUTH_ERRORS = 112;  // int
	private static final int O_SIGN_ERRORS = 116;  // int
	private static final int O_DRIFT = 120;        // long, steps
	private static final int O_OPEN_WINDOW = 128;  // int, steps
	private static final int O_CRC = 232;

	private static final SSPARMS PARMS = new SSPARMS();
	static {
		PARMS.max_errors = 5;
		PARMS.otp_window = 2;
		PARMS.signature_windows = 5;
		PARMS.GMT_diff = 0;
		PARMS.token_expires = 1825;
		PARMS.unblock_aut_hours = 0;
		PARMS.unblock_aut_minutes = 30;
		PARMS.unblock_aut_day = 0;
	}

	private static int hsmSlot = -1;
	private static String hsmKeyName;
	private static boolean hsmConnected;

	public static String BRTErrorMessage(int code) {
		switch (code) {
		case OK: return "Success";
		case INVALID_PARAMETER: return "Invalid parameter";
		case INVALID_BLOB: return "Invalid token data";
		case WRONG_TRANSPORT_KEY: return "Key file record cannot be decrypted with the transport key";
		case INVALID_OTP: return "Invalid OTP";
		case INVALID_SIGNATURE: return "Invalid transaction signature";
		case TOKEN_INACTIVE: return "Token is not active";
		case OK_WINDOW_USED: return "Success, token synchronised within the opened window";
		case OK_CLOCK_ADJUSTED: return "Success, token clock drift adjusted";
		case TOKEN_BLOCKED: return "Token is blocked";
		case TOKEN_EXPIRED: return "Token has expired";
		case CODE_REPLAYED: return "Code already used";
		case HSM_NOT_CONNECTED: return "HSM not connected";
		case HSM_NOT_CONFIGURED: return "HSM parameters not set";
		case INVALID_DATA: return "Invalid transaction data";
		default: return "Unknown error code " + code;
		}
	}

	// ------------------------------------------------------------ HSM

	public static synchronized int BRTWriteParmsHSM(int slot, String keyName, String password) {
		if (slot < 0 || keyName == null || keyName.isEmpty()) {
			return INVALID_PARAMETER;
		}
		hsmSlot = slot;
		hsmKeyName = keyName;
		return OK;
	}

	public static synchronized int BRTConnectHSM() {
		if (hsmSlot < 0 || hsmKeyName == null) {
			return HSM_NOT_CONFIGURED;
		}
		hsmConnected = true;
		return OK;
	}

	public static synchronized int BRTDisconnectHSM() {
		if (!hsmConnected) {
			return HSM_NOT_CONNECTED;
		}
		hsmConnected = false;
		return OK;
	}

	public static SSPARMS BRTReadParmsSafeSIGNATURE() {
		SSPARMS p = new SSPARMS();
		p.max_errors = PARMS.max_errors;
		p.otp_window = PARMS.otp_window;
		p.signature_windows = PARMS.signature_windows;
		p.GMT_diff = PARMS.GMT_diff;
		p.token_expires = PARMS.token_expires;
		p.unblock_aut_hours = PARMS.unblock_aut_hours;
		p.unblock_aut_minutes = PARMS.unblock_aut_minutes;
		p.unblock_aut_day = PARMS.unblock_aut_day;
		return p;
	}

	// ------------------------------------------------------------ key file and blob

	public static int BRTDecryptKeyFile(String iSerial, String iFileBlob, String iTransportKey, String iAdTransportKey,
			IntByReference oTokenModel, byte[] ioBlob, IntByReference oSize) {
		byte[] key = unhex(iTransportKey);
		byte[] rec = unhex(iFileBlob == null ? null : iFileBlob.trim());
		if (iSerial == null || key == null || (key.length != 16 && key.length != 24 && key.length != 32) || rec == null
				|| rec.length != 32 || ioBlob == null || ioBlob.length < BLOB_LEN) {
			return INVALID_PARAMETER;
		}
		if (iAdTransportKey != null && !iAdTransportKey.isEmpty()) {
			byte[] ad = unhex(iAdTransportKey);
			if (ad == null || ad.length != key.length) {
				return INVALID_PARAMETER;
			}
			for (int i = 0; i < key.length; i++) {
				key[i] ^= ad[i];
			}
		}
		byte[] plain;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			plain = c.doFinal(rec);
		} catch (GeneralSecurityException e) {
			return WRONG_TRANSPORT_KEY;
		}
		for (int i = 24; i < 32; i++) {
			if (plain[i] != 0) {
				return WRONG_TRANSPORT_KEY;
			}
		}
		int timestep = ((plain[22] & 0xff) << 8) | (plain[23] & 0xff);
		if (plain[20] < 4 || plain[20] > 10 || plain[21] < 4 || plain[21] > 10 || timestep == 0) {
			return WRONG_TRANSPORT_KEY;
		}
		Arrays.fill(ioBlob, (byte) 0);
		ByteBuffer b = ByteBuffer.wrap(ioBlob);
		b.put(0, (byte) 'B').put(1, (byte) 'R').put(2, (byte) 'T').put(3, (byte) '1');
		ioBlob[O_MODEL] = MODEL_SAFESIGNATURE;
		ioBlob[O_STATUS] = ST_INACTIVE;
		ioBlob[O_OTP_SIZE] = plain[20];
		ioBlob[O_SIG_SIZE] = plain[21];
		b.putShort(O_TIMESTEP, (short) timestep);
		b.putShort(O_SYNC_WINDOW, (short) Math.max(10, 3600 / timestep));
		byte[] serial = iSerial.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(serial, 0, ioBlob, O_SERIAL, Math.min(20, serial.length));
		System.arraycopy(plain, 0, ioBlob, O_SEED, 20);
		seal(ioBlob);
		if (oTokenModel != null) {
			oTokenModel.setValue(MODEL_SAFESIGNATURE);
		}
		if (oSize != null) {
			oSize.setValue(BLOB_LEN);
		}
		return OK;
	}

	private static int crc(byte[] blob) {
		CRC32 c = new CRC32();
		c.update(blob, 0, O_CRC);
		return (int) c.getValue();
	}

	private static void seal(byte[] blob) {
		ByteBuffer.wrap(blob).putInt(O_CRC, crc(blob));
	}

	private static ByteBuffer open(byte[] blob) {
		if (blob == null || blob.length < BLOB_LEN || blob[0] != 'B' || blob[1] != 'R' || blob[2] != 'T' || blob[3] != '1') {
			return null;
		}
		ByteBuffer b = ByteBuffer.wrap(blob);
		return b.getInt(O_CRC) == crc(blob) ? b : null;
	}

	private static long now() {
		return System.currentTimeMillis() + PARMS.GMT_diff * 3600000L;
	}

	/** Applies expiry and automatic unblocking to the blob; returns the status after that. */
	private static int currentStatus(byte[] blob, ByteBuffer b) {
		int st = blob[O_STATUS];
		long exp = b.getLong(O_EXPIRATION);
		if (st != ST_INACTIVE && exp > 0 && now() > exp) {
			st = ST_EXPIRED;
		} else if (st == ST_BLOCKED_AUTO) {
			long unblock = ((PARMS.unblock_aut_day * 24L + PARMS.unblock_aut_hours) * 60 + PARMS.unblock_aut_minutes) * 60000L;
			if (now() - b.getLong(O_LAST_ERROR) >= unblock) {
				st = ST_ACTIVE;
				b.putInt(O_AUTH_ERRORS, 0);
				b.putInt(O_SIGN_ERRORS, 0);
			}
		}
		blob[O_STATUS] = (byte) st;
		seal(blob);
		return st;
	}

	private static int usable(byte[] blob, ByteBuffer b) {
		switch (currentStatus(blob, b)) {
		case ST_ACTIVE: return OK;
		case ST_INACTIVE: return TOKEN_INACTIVE;
		case ST_EXPIRED: return TOKEN_EXPIRED;
		default: return TOKEN_BLOCKED;
		}
	}

	public static int BRTActivateToken(byte[] blob, boolean activate) {
		ByteBuffer b = open(blob);
		if (b == null) {
			return INVALID_BLOB;
		}
		int st = currentStatus(blob, b);
		if (!activate) {
			blob[O_STATUS] = ST_INACTIVE;
		} else if (st == ST_INACTIVE) {
			blob[O_STATUS] = ST_ACTIVE;
			b.putLong(O_ACTIVATION, now());
			b.putLong(O_EXPIRATION, now() + PARMS.token_expires * 86400000L);
		}
		seal(blob);
		return OK;
	}

	public static int BRTBlockToken(byte[] blob, boolean enable) {
		ByteBuffer b = open(blob);
		if (b == null) {
			return INVALID_BLOB;
		}
		int st = currentStatus(blob, b);
		if (st == ST_EXPIRED || st == ST_INACTIVE) {
			seal(blob);
			return st == ST_EXPIRED ? TOKEN_EXPIRED : TOKEN_INACTIVE;
		}
		if (enable) {
			blob[O_STATUS] = ST_ACTIVE;
			b.putInt(O_AUTH_ERRORS, 0);
			b.putInt(O_SIGN_ERRORS, 0);
		} else {
			blob[O_STATUS] = ST_BLOCKED_MANUAL;
		}
		seal(blob);
		return OK;
	}

	public static int BRTReadSafeSIGNATUREInfo(byte[] blob, SAFESIGNATURE_INFO info) {
		ByteBuffer b = open(blob);
		if (b == null || info == null) {
			return b == null ? INVALID_BLOB : INVALID_PARAMETER;
		}
		info.status = currentStatus(blob, b);
		seal(blob);
		info.activation_date = date(b.getLong(O_ACTIVATION));
		info.expiration_date = date(b.getLong(O_EXPIRATION));
		info.last_success_auth = date(b.getLong(O_LAST_SUCCESS));
		info.last_error_auth = date(b.getLong(O_LAST_ERROR));
		info.otp_timestep = b.getShort(O_TIMESTEP);
		info.otp_size = blob[O_OTP_SIZE];
		info.signature_size = blob[O_SIG_SIZE];
		info.sync_window = b.getShort(O_SYNC_WINDOW);
		info.auth_errors = b.getInt(O_AUTH_ERRORS);
		info.sign_errors = b.getInt(O_SIGN_ERRORS);
		return OK;
	}

	private static String date(long millis) {
		if (millis == 0) {
			return "";
		}
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	// ------------------------------------------------------------ OTP

	public static int BRTCheckOTP(byte[] blob, String otp) {
		return checkOtp(blob, otp, -1);
	}

	public static int BRTSyncCheckOTP(byte[] blob, int iTimeWindow, String otp) {
		if (iTimeWindow < 0) {
			return INVALID_PARAMETER;
		}
		return checkOtp(blob, otp, iTimeWindow);
	}

	public static int BRTOpenTokenWindow(byte[] blob, int iTimeWindow) {
		ByteBuffer b = open(blob);
		if (b == null) {
			return INVALID_BLOB;
		}
		if (iTimeWindow < 0) {
			return INVALID_PARAMETER;
		}
		b.putInt(O_OPEN_WINDOW, iTimeWindow);
		seal(blob);
		return OK;
	}

	/** Checks an OTP in the normal window, or in the given one (syncWindow >= 0) or an opened one. */
	private static int checkOtp(byte[] blob, String otp, int syncWindow) {
		ByteBuffer b = open(blob);
		if (b == null) {
			return INVALID_BLOB;
		}
		int r = usable(blob, b);
		if (r != OK) {
			seal(blob);
			return r;
		}
		int opened = b.getInt(O_OPEN_WINDOW);
		int window = syncWindow >= 0 ? syncWindow : opened > 0 ? opened : PARMS.otp_window;
		byte[] seed = seed(blob);
		long base = step(b) + b.getLong(O_DRIFT);
		long m = find(seed, base, window, blob[O_OTP_SIZE], otp, null);
		if (m == Long.MIN_VALUE) {
			return failure(blob, b, O_AUTH_ERRORS, INVALID_OTP);
		}
		if (m <= b.getLong(O_LAST_OTP_STEP)) {
			return CODE_REPLAYED;
		}
		boolean wide = Math.abs(m - base) > PARMS.otp_window;
		b.putLong(O_LAST_OTP_STEP, m);
		b.putLong(O_DRIFT, m - step(b));
		b.putInt(O_AUTH_ERRORS, 0);
		b.putInt(O_OPEN_WINDOW, 0);
		b.putLong(O_LAST_SUCCESS, now());
		seal(blob);
		if (wide) {
			return OK_WINDOW_USED;
		}
		return m != base ? OK_CLOCK_ADJUSTED : OK;
	}

	/** Finds two consecutive OTPs within the sync window and takes their clock drift. */
	public static int BRTSyncToken(byte[] blob, String password1, String password2) {
		ByteBuffer b = open(blob);
		if (b == null) {
			return INVALID_BLOB;
		}
		int r = usable(blob, b);
		if (r != OK) {
			seal(blob);
			return r;
		}
		byte[] seed = seed(blob);
		long now = step(b);
		int window = Math.max(b.getShort(O_SYNC_WINDOW), b.getInt(O_OPEN_WINDOW));
		for (int d = -window; d <= window; d++) {
			if (code(seed, now + d, null, blob[O_OTP_SIZE]).equals(password1)
					&& code(seed, now + d + 1, null, blob[O_OTP_SIZE]).equals(password2)) {
				b.putLong(O_DRIFT, d + 1);
				b.putLong(O_LAST_OTP_STEP, now + d + 1);
				b.putInt(O_AUTH_ERRORS, 0);
				b.putInt(O_OPEN_WINDOW, 0);
				b.putLong(O_LAST_SUCCESS, now());
				seal(blob);
				return OK;
			}
		}
		return failure(blob, b, O_AUTH_ERRORS, INVALID_OTP);
	}

	private static int failure(byte[] blob, ByteBuffer b, int counter, int code) {
		int errors = b.getInt(counter) + 1;
		b.putInt(counter, errors);
		b.putLong(O_LAST_ERROR, now());
		if (PARMS.max_errors > 0 && errors >= PARMS.max_errors) {
			blob[O_STATUS] = ST_BLOCKED_AUTO;
		}
		seal(blob);
		return code;
	}

	// ------------------------------------------------------------ transaction signatures

	/**
	 * The optical command is 4-bit groups: transaction id, value count, then each value's decimal
	 * digits followed by 0xF, then an 8-bit checksum (sum of the groups mod 256).
	 */
	public static int BRTGenerateSigningCmd(byte[] blob, byte txId, byte count, long[] values, COMAND out) {
		ByteBuffer b = open(blob);
		if (b == null) {
			return INVALID_BLOB;
		}
		if (values == null || out == null || count < 1 || count > 4 || count != values.length || txId < 0 || txId > 15) {
			return INVALID_PARAMETER;
		}
		int r = usable(blob, b);
		seal(blob);
		if (r != OK) {
			return r;
		}
		StringBuilder nibbles = new StringBuilder();
		nibbles.append((char) txId).append((char) count);
		for (long v : values) {
			if (v < 0) {
				return INVALID_DATA;
			}
			for (char c : Long.toString(v).toCharArray()) {
				nibbles.append((char) (c - '0'));
			}
			nibbles.append((char) 0xf);
		}
		int sum = 0;
		StringBuilder bits = new StringBuilder();
		for (int i = 0; i < nibbles.length(); i++) {
			int n = nibbles.charAt(i);
			sum += n;
			bits.append(bitString(n, 4));
		}
		out.bits_sequence = bits.append(bitString(sum & 0xff, 8)).toString();
		return OK;
	}

	private static String bitString(int v, int width) {
		StringBuilder s = new StringBuilder();
		for (int i = width - 1; i >= 0; i--) {
			s.append(((v >> i) & 1) == 1 ? '1' : '0');
		}
		return s.toString();
	}

	public static int BRTCheckSignature(byte[] blob, int count, long[] values, String signature) {
		ByteBuffer b = open(blob);
		if (b == null) {
			return INVALID_BLOB;
		}
		if (values == null || count < 1 || count > values.length) {
			return INVALID_PARAMETER;
		}
		int r = usable(blob, b);
		if (r != OK) {
			seal(blob);
			return r;
		}
		StringBuilder data = new StringBuilder("SIG|");
		for (int i = 0; i < count; i++) {
			if (values[i] < 0) {
				return INVALID_DATA;
			}
			data.append(values[i]).append('|');
		}
		byte[] seed = seed(blob);
		long base = step(b) + b.getLong(O_DRIFT);
		long m = find(seed, base, PARMS.signature_windows, blob[O_SIG_SIZE], signature, data.toString().getBytes(StandardCharsets.US_ASCII));
		if (m == Long.MIN_VALUE) {
			return failure(blob, b, O_SIGN_ERRORS, INVALID_SIGNATURE);
		}
		if (m <= b.getLong(O_LAST_SIG_STEP)) {
			return CODE_REPLAYED;
		}
		b.putLong(O_LAST_SIG_STEP, m);
		b.putInt(O_SIGN_ERRORS, 0);
		b.putLong(O_LAST_SUCCESS, now());
		seal(blob);
		return OK;
	}

	// ------------------------------------------------------------ TOTP

	private static byte[] seed(byte[] blob) {
		byte[] s = new byte[20];
		System.arraycopy(blob, O_SEED, s, 0, 20);
		return s;
	}

	private static long step(ByteBuffer b) {
		return now() / 1000 / Math.max(1, b.getShort(O_TIMESTEP));
	}

	/** The step the code matches within base +/- window, or Long.MIN_VALUE. */
	private static long find(byte[] seed, long base, int window, int digits, String code, byte[] extra) {
		if (code == null || code.length() != digits) {
			return Long.MIN_VALUE;
		}
		for (int d = 0; d <= window; d++) {
			if (code(seed, base + d, extra, digits).equals(code)) {
				return base + d;
			}
			if (d > 0 && code(seed, base - d, extra, digits).equals(code)) {
				return base - d;
			}
		}
		return Long.MIN_VALUE;
	}

	/** RFC 4226 HOTP over the step (RFC 6238 TOTP), with optional extra input after the counter. */
	private static String code(byte[] seed, long counter, byte[] extra, int digits) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed, "HmacSHA1"));
			mac.update(ByteBuffer.allocate(8).putLong(counter).array());
			if (extra != null) {
				mac.update(extra);
			}
			byte[] h = mac.doFinal();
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
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] unhex(String s) {
		if (s == null || s.isEmpty() || (s.length() & 1) != 0) {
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
}
