// Stand-in for the Shanghai Donglian dynamic code library (com.dc.core.DCSHCoreAPI): reads token
// files into pData strings and checks dynamic codes against them. Every call that takes a pData
// leaves the (possibly updated) pData in pDataStr; other results go to cActiveCode, cUnLockCode,
// randomData, iRecords and cType. Return codes: see ConverEngineCode.
//
// The vendor's algorithm and formats are its own, so this stand-in is plain but works on its input:
// - pData is Base64 of the token's state as java.util.Properties text (seed, parameters, counters).
// - Dynamic codes are RFC 6238 TOTP (HMAC-SHA1 via javax.crypto) over the seed with the token's
//   interval and code length; challenge/response and signature codes put "CR|" + challenge or
//   "SIG|" + the three data fields after the counter in the same HMAC. A code within the small
//   window is accepted, one within the large window is accepted with the drift adjusted (1);
//   after iNextTokencodeModeThreshold wrong codes in a row a correct code needs the next one (14).
//   With the PIN enabled, the PIN is typed in front of the code.
// - Activating a token that needs it (ConvertICBCTokenSeed) replaces its seed with
//   HMAC-SHA1(seed, activation code) and keeps the activation code.
// - The token file (DCSHSAInitBINRead) is a UTF-8 text file of lines, blank lines and lines
//   starting with '#' skipped:
//   <pre>
//   DCBIN 1 tokenType
//   REC serial tokenTypeString seedHex intervalSeconds codeLength needsActivation(0|1) [death yyyy-MM-dd]
//   </pre>
package com.dc.core;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DCSHCoreAPI {

	static final int OK = 0;
	static final int OK_DRIFT_ADJUSTED = 1;
	static final int INVALID_PARAMETER = 2;
	static final int INVALID_PDATA = 3;
	static final int WRONG_PASSCODE = 4;
	static final int TOKEN_DISABLED = 5;
	static final int NOT_ACTIVATED = 6;
	static final int TOKEN_EXPIRED = 7;
	static final int TOKEN_LOCKED = 8;
	static final int CODE_REPLAYED = 9;
	static final int FILE_ERROR = 10;
	static final int NO_SUCH_RECORD = 11;
	static final int INVALID_ACTIVATION_CODE = 12;
	static final int WRONG_PIN = 13;
	static final int NEXT_CODE_REQUIRED = 14;
	static final int FILE_NOT_OPEN = 15;
	static final int ALREADY_IN_SYNC = 20;

	private static final SecureRandom RANDOM = new SecureRandom();

	public String pDataStr;
	public String cActiveCode;
	public String cUnLockCode;
	public String randomData;
	public int iRecords;
	public int cType;

	private List<String[]> records;

	public DCSHCoreAPI() {
	}

	public long DCSHSAGetPasscodeTime() {
		return System.currentTimeMillis() / 1000;
	}

	// ------------------------------------------------------------ pData

	private static Properties decode(String pData) {
		if (pData == null || pData.isEmpty()) {
			return null;
		}
		try {
			Properties p = new Properties();
			p.load(new StringReader(new String(Base64.getDecoder().decode(pData), StandardCharsets.UTF_8)));
			return p.getProperty("seed") == null ? null : p;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String encode(Properties p) {
		try {
			StringWriter w = new StringWriter();
			p.store(w, null);
			return Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int i(Properties p, String k) {
		return Integer.parseInt(p.getProperty(k, "0"));
	}

	private static long l(Properties p, String k) {
		return Long.parseLong(p.getProperty(k, "0"));
	}

	private static void set(Properties p, String k, Object v) {
		p.setProperty(k, String.valueOf(v));
	}

	/** Decodes pData for a call; on failure pDataStr keeps the caller's text. */
	private Properties begin(String pData) {
		pDataStr = pData;
		return decode(pData);
	}

	private int end(Properties p, int ret) {
		pDataStr = encode(p);
		return ret;
	}

	public int DCSHSApDataStrTOpData(String pData, DCSHPDATA out) {
		Properties p = begin(pData);
		if (p == null || out == null) {
			return p == null ? INVALID_PDATA : INVALID_PARAMETER;
		}
		out.ucTokenTypeString = p.getProperty("typeString", "");
		out.ucUserLoginID = p.getProperty("userLogin", "");
		out.ucSerialNumber = p.getProperty("serial", "");
		out.ucUserFirstName = p.getProperty("firstName", "");
		out.ucUserLastName = p.getProperty("lastName", "");
		out.iMaxBadNextTokencodes = i(p, "maxBadNext");
		out.iMaxRepeateds = i(p, "maxRepeateds");
		out.iNextTokencodeModeThreshold = i(p, "nextThreshold");
		out.iMaxBadPins = i(p, "maxBadPins");
		out.iState = i(p, "state");
		out.iLargeWindowSeconds = i(p, "largeWindow");
		out.iMediumWindowSeconds = i(p, "mediumWindow");
		out.iSmallWindowSeconds = i(p, "smallWindow");
		out.cTokenType = (char) i(p, "tokenType");
		out.cEnabled = (char) i(p, "enabled");
		out.cNextPRNMode = (char) i(p, "nextMode");
		out.cPINDisabled = (char) i(p, "pinDisabled");
		out.cAlgorithmToken = (char) 1;
		out.cAlgorithmSData = (char) 1;
		out.ulBirth = l(p, "birth");
		out.ulDeath = l(p, "death");
		out.ulInterval = l(p, "interval");
		out.ulLastlogin = l(p, "lastLogin");
		out.ulPRNLen = l(p, "codeLength");
		String serial = p.getProperty("serial", "");
		out.ulSerialNumber = serial.matches("\\d{1,18}") ? Long.parseLong(serial) : 0;
		return OK;
	}

	// ------------------------------------------------------------ settings

	public int DCSHSASetNextTokencodeModeThreshold(String pData, int threshold) {
		return setInt(pData, "nextThreshold", threshold, 1);
	}

	public int DCSHSASetPinMaxErrors(String pData, int max) {
		return setInt(pData, "maxBadPins", max, 1);
	}

	public int DCSHSASetPinDisabledFlag(String pData, int disabled) {
		return setInt(pData, "pinDisabled", disabled != 0 ? 1 : 0, 0);
	}

	private int setInt(String pData, String key, int value, int min) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		if (value < min) {
			return INVALID_PARAMETER;
		}
		set(p, key, value);
		return end(p, OK);
	}

	public int DCSHSASetUserLogin(String pData, String userLogin) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		if (userLogin == null) {
			return INVALID_PARAMETER;
		}
		p.setProperty("userLogin", userLogin);
		return end(p, OK);
	}

	public int DCSHSASetPin(String pData, String pin) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		if (pin == null || pin.isEmpty()) {
			return INVALID_PARAMETER;
		}
		p.setProperty("pinHash", pinHash(p, pin));
		set(p, "badPins", 0);
		return end(p, OK);
	}

	public int DCSHSAEnableToken(String pData, String pin) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		set(p, "enabled", 1);
		set(p, "state", 0);
		set(p, "badPins", 0);
		set(p, "badCount", 0);
		set(p, "nextMode", 0);
		if (pin != null && !pin.isEmpty()) {
			p.setProperty("pinHash", pinHash(p, pin));
		}
		return end(p, OK);
	}

	public int DCSHSADisableToken(String pData) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		set(p, "enabled", 0);
		return end(p, OK);
	}

	// ------------------------------------------------------------ activation

	/** 0 with cActiveCode set when the token is activated (or needs no activation), else NOT_ACTIVATED. */
	public int DCSHSAGetBCMActiveCode(String pData, String reserved) {
		Properties p = begin(pData);
		cActiveCode = null;
		if (p == null) {
			return INVALID_PDATA;
		}
		if (i(p, "needsActivation") == 1 && p.getProperty("activeCode") == null) {
			return NOT_ACTIVATED;
		}
		cActiveCode = p.getProperty("activeCode", "");
		return OK;
	}

	public int DCSHSAConvertICBCTokenSeed(String pData, String activationCode) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		if (activationCode == null || !activationCode.matches("[0-9A-Za-z]{6,32}")) {
			return INVALID_ACTIVATION_CODE;
		}
		if (i(p, "needsActivation") != 1 || p.getProperty("activeCode") != null) {
			return INVALID_ACTIVATION_CODE;
		}
		byte[] seed = hmac(unhex(p.getProperty("seed")), activationCode.getBytes(StandardCharsets.UTF_8));
		p.setProperty("seed", hex(seed));
		p.setProperty("activeCode", activationCode);
		set(p, "enabled", 1);
		return end(p, OK);
	}

	// ------------------------------------------------------------ codes

	public int DCSHSACheckPasscode(long time, String pData, String passcode, String pin) {
		return check(time, pData, passcode, pin, null);
	}

	public int DCSHSACheckResponsePasscode(long time, String pData, String challenge, String response, String pin) {
		if (challenge == null || challenge.isEmpty()) {
			begin(pData);
			return INVALID_PARAMETER;
		}
		return check(time, pData, response, pin, "CR|" + challenge);
	}

	public int DCSHSACheckSIGPasscode(long time, String pData, String data1, String data2, String data3, String signature, String pin) {
		return check(time, pData, signature, pin, "SIG|" + data1 + '|' + data2 + '|' + data3);
	}

	private int usable(Properties p, long time) {
		if (i(p, "needsActivation") == 1 && p.getProperty("activeCode") == null) {
			return NOT_ACTIVATED;
		}
		if (i(p, "enabled") == 0) {
			return TOKEN_DISABLED;
		}
		if (i(p, "state") != 0) {
			return TOKEN_LOCKED;
		}
		if (l(p, "death") > 0 && time > l(p, "death")) {
			return TOKEN_EXPIRED;
		}
		return OK;
	}

	private int check(long time, String pData, String passcode, String pin, String extra) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		int r = usable(p, time);
		if (r != OK) {
			return r;
		}
		String code = passcode == null ? "" : passcode;
		int len = i(p, "codeLength");
		if (i(p, "pinDisabled") == 0) {
			String expected = p.getProperty("pinHash");
			if (code.length() <= len || !(pin != null && !pin.isEmpty() ? pinHash(p, pin) : String.valueOf(expected))
					.equals(pinHash(p, code.substring(0, code.length() - len)))) {
				int bad = i(p, "badPins") + 1;
				set(p, "badPins", bad);
				if (i(p, "maxBadPins") > 0 && bad >= i(p, "maxBadPins")) {
					set(p, "state", 1);
				}
				return end(p, WRONG_PIN);
			}
			set(p, "badPins", 0);
			code = code.substring(code.length() - len);
		}
		byte[] x = extra == null ? null : extra.getBytes(StandardCharsets.UTF_8);
		byte[] seed = unhex(p.getProperty("seed"));
		long interval = Math.max(1, l(p, "interval"));
		long now = time / interval;
		if (i(p, "nextMode") == 1 && l(p, "pending") > 0) {
			long next = l(p, "pending") + 1;
			set(p, "pending", 0);
			if (code.equals(code(seed, next, x, len))) {
				set(p, "nextMode", 0);
				return end(p, accept(p, next, now, time));
			}
			return end(p, failed(p));
		}
		long base = now + l(p, "drift");
		long m = find(seed, base, (int) (i(p, "largeWindow") / interval), len, code, x);
		if (m == Long.MIN_VALUE) {
			return end(p, failed(p));
		}
		if (m <= l(p, "lastStep")) {
			return end(p, CODE_REPLAYED);
		}
		if (i(p, "nextMode") == 1) {
			set(p, "pending", m);
			return end(p, NEXT_CODE_REQUIRED);
		}
		int ret = accept(p, m, now, time);
		return end(p, Math.abs(m - base) * interval > i(p, "smallWindow") ? OK_DRIFT_ADJUSTED : ret);
	}

	private int accept(Properties p, long m, long now, long time) {
		set(p, "lastStep", m);
		set(p, "drift", m - now);
		set(p, "badCount", 0);
		set(p, "lastLogin", time);
		return OK;
	}

	private int failed(Properties p) {
		int bad = i(p, "badCount") + 1;
		set(p, "badCount", bad);
		if (i(p, "nextThreshold") > 0 && bad >= i(p, "nextThreshold")) {
			set(p, "nextMode", 1);
		}
		return WRONG_PASSCODE;
	}

	/** Looks for the code within a day either side; 20 when it is already within the small window. */
	public int DCSHSAResynchTokenEx(long time, String pData, String passcode) {
		Properties p = begin(pData);
		if (p == null) {
			return INVALID_PDATA;
		}
		int len = i(p, "codeLength");
		byte[] seed = unhex(p.getProperty("seed"));
		long interval = Math.max(1, l(p, "interval"));
		long now = time / interval;
		long base = now + l(p, "drift");
		long m = find(seed, now, (int) Math.max(i(p, "largeWindow") / interval, 86400 / interval), len, passcode, null);
		if (m == Long.MIN_VALUE) {
			return end(p, failed(p));
		}
		if (m <= l(p, "lastStep")) {
			return end(p, CODE_REPLAYED);
		}
		boolean inSync = Math.abs(m - base) * interval <= i(p, "smallWindow");
		set(p, "nextMode", 0);
		set(p, "pending", 0);
		accept(p, m, now, time);
		return end(p, inSync ? ALREADY_IN_SYNC : OK);
	}

	public int DCSHSAGetChallenge(String pData, int length) {
		Properties p = begin(pData);
		randomData = null;
		if (p == null) {
			return INVALID_PDATA;
		}
		if (length < 1 || length > 32) {
			return INVALID_PARAMETER;
		}
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < length; k++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		randomData = sb.toString();
		return OK;
	}

	/** The code that unlocks a PIN pad token for the challenge it shows (HOTP over "UNLOCK|" + challenge). */
	public int DCSHSAUnlockPinpadToken(String pData, String challenge, String reserved) {
		Properties p = begin(pData);
		cUnLockCode = null;
		if (p == null) {
			return INVALID_PDATA;
		}
		if (challenge == null || challenge.isEmpty()) {
			return INVALID_PARAMETER;
		}
		cUnLockCode = code(unhex(p.getProperty("seed")), 0, ("UNLOCK|" + challenge).getBytes(StandardCharsets.UTF_8), i(p, "codeLength"));
		return OK;
	}

	// ------------------------------------------------------------ token file

	public int DCSHSAInitBINRead(String fileName, int reserved, int type) {
		records = null;
		iRecords = 0;
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return FILE_ERROR;
		} catch (RuntimeException e) {
			return FILE_ERROR;
		}
		List<String[]> recs = new ArrayList<String[]>();
		boolean header = false;
		for (String raw : lines) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s+");
			if (f[0].equals("DCBIN") && f.length >= 3) {
				header = true;
				try {
					cType = Integer.parseInt(f[2]);
				} catch (NumberFormatException e) {
					return FILE_ERROR;
				}
			} else if (f[0].equals("REC") && f.length >= 7 && unhex(f[3]) != null && unhex(f[3]).length >= 16) {
				recs.add(f);
			} else {
				return FILE_ERROR;
			}
		}
		if (!header) {
			return FILE_ERROR;
		}
		records = recs;
		iRecords = recs.size();
		return OK;
	}

	public int DCSHSAReadBINRec(String reserved, int type, int index, String reserved2) {
		if (records == null) {
			return FILE_NOT_OPEN;
		}
		if (type != cType) {
			return INVALID_PARAMETER;
		}
		if (index < 0 || index >= records.size()) {
			return NO_SUCH_RECORD;
		}
		String[] f = records.get(index);
		Properties p = new Properties();
		try {
			p.setProperty("serial", f[1]);
			p.setProperty("typeString", f[2]);
			p.setProperty("seed", f[3].toUpperCase());
			set(p, "interval", Integer.parseInt(f[4]));
			set(p, "codeLength", Integer.parseInt(f[5]));
			set(p, "needsActivation", Integer.parseInt(f[6]));
			set(p, "tokenType", cType);
			set(p, "birth", System.currentTimeMillis() / 1000);
			if (f.length > 7) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				set(p, "death", df.parse(f[7]).getTime() / 1000);
			}
		} catch (NumberFormatException e) {
			return FILE_ERROR;
		} catch (ParseException e) {
			return FILE_ERROR;
		}
		set(p, "enabled", 0);
		set(p, "pinDisabled", 0);
		set(p, "state", 0);
		set(p, "nextThreshold", 3);
		set(p, "maxBadPins", 5);
		set(p, "maxBadNext", 3);
		set(p, "maxRepeateds", 0);
		int interval = Integer.parseInt(f[4]);
		set(p, "smallWindow", 2 * interval);
		set(p, "mediumWindow", 10 * interval);
		set(p, "largeWindow", 60 * interval);
		pDataStr = encode(p);
		return OK;
	}

	public int DCSHSAExitBINRead() {
		if (records == null) {
			return FILE_NOT_OPEN;
		}
		records = null;
		iRecords = 0;
		return OK;
	}

	// ------------------------------------------------------------ helpers

	private static String pinHash(Properties p, String pin) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return hex(md.digest(("DC-PIN|" + p.getProperty("serial") + '|' + pin).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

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

	private static byte[] hmac(byte[] key, byte[]... parts) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			for (byte[] x : parts) {
				mac.update(x);
			}
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** RFC 4226 HOTP (RFC 6238 TOTP with the time step as counter), extra input after the counter. */
	private static String code(byte[] seed, long counter, byte[] extra, int digits) {
		byte[] h = extra == null ? hmac(seed, ByteBuffer.allocate(8).putLong(counter).array())
				: hmac(seed, ByteBuffer.allocate(8).putLong(counter).array(), extra);
		int off = h[h.length - 1] & 0xf;
		long bin = ((h[off] & 0x7fL) << 24) | ((h[off + 1] & 0xffL) << 16) | ((h[off + 2] & 0xffL) << 8) | (h[off + 3] & 0xffL);
		long mod = 1;
		for (int k = 0; k < digits; k++) {
			mod *= 10;
		}
		String s = Long.toString(bin % mod);
		StringBuilder sb = new StringBuilder();
		for (int k = s.length(); k < digits; k++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	private static byte[] unhex(String s) {
		if (s == null || s.isEmpty() || (s.length() & 1) != 0) {
			return null;
		}
		byte[] b = new byte[s.length() / 2];
		for (int k = 0; k < b.length; k++) {
			int hi = Character.digit(s.charAt(2 * k), 16);
			int lo = Character.digit(s.charAt(2 * k + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			b[k] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
