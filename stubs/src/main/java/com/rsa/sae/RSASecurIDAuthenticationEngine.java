// Stand-in for RSA SecurID Authentication Engine (com.rsa.sae.RSASecurIDAuthenticationEngine): one
// token, its record and its authentication state, kept by the caller as an encrypted blob.
//
// The vendor's tokencode algorithm is its own; here tokencodes are RFC 6238 TOTP (HMAC-SHA1 via
// javax.crypto) over the token's seed, with the token's period and code length. A code within the
// small window is accepted; one within the large window needs the next code (NEXT_CODE_REQUIRED);
// after nextTokencodeModeThreshold failures in a row a correct code also needs the next one
// (NEXT_CODE_MODE). A code at or before the last accepted period is a replay. With PINs required
// and not disabled for the token, no PIN has been set, so a new PIN is required.
//
// serialize() gives Base64(IV + AES-128/GCM(encryption key, token state as properties));
// getEngine reverses it and fails on a wrong key or a changed blob.
package com.rsa.sae;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RSASecurIDAuthenticationEngine {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SAETokenRecordInfo rec;
	private final byte[] seed;
	private byte[] encryptionKey;
	private boolean pinDisabled;
	private long drift;          // periods
	private long lastPeriod;     // last period accepted
	private long pendingPeriod;  // period of a code that needs the next one, 0 = none
	private int badCount;

	RSASecurIDAuthenticationEngine(SAETokenRecordInfo rec, byte[] seed) {
		this.rec = rec;
		this.seed = seed;
	}

	public static RSASecurIDAuthenticationEngine getEngine(String serialized, byte[] encryptionKey) throws RSAAuthEngineException {
		Properties p = new Properties();
		try {
			byte[] all = Base64.getDecoder().decode(serialized);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new GCMParameterSpec(128, all, 0, 12));
			p.load(new StringReader(new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new RSAAuthEngineException("Token blob cannot be decrypted with this key", e);
		} catch (IllegalArgumentException e) {
			throw new RSAAuthEngineException("Token blob is not valid", e);
		} catch (IOException e) {
			throw new RSAAuthEngineException("Token blob is not valid", e);
		}
		try {
			SAETokenRecordInfo r = new SAETokenRecordInfo();
			r.securIDSerialNumber = p.getProperty("serial");
			r.userLogin = p.getProperty("userLogin", "");
			r.nicknameString = p.getProperty("nickname", "");
			r.isEnabled = Boolean.parseBoolean(p.getProperty("enabled"));
			r.currentCounter = Long.parseLong(p.getProperty("counter", "0"));
			r.formFactor = Integer.parseInt(p.getProperty("formFactor", "1"));
			r.tokenCodeLength = Integer.parseInt(p.getProperty("codeLength", "6"));
			r.tokenPeriodSeconds = Integer.parseInt(p.getProperty("period", "60"));
			r.tokenState = Integer.parseInt(p.getProperty("state", "0"));
			r.birthDate = date(p.getProperty("birth"));
			r.deathDate = date(p.getProperty("death"));
			RSASecurIDAuthenticationEngine e = new RSASecurIDAuthenticationEngine(r, unhex(p.getProperty("seed")));
			e.encryptionKey = encryptionKey.clone();
			e.pinDisabled = Boolean.parseBoolean(p.getProperty("pinDisabled"));
			e.drift = Long.parseLong(p.getProperty("drift", "0"));
			e.lastPeriod = Long.parseLong(p.getProperty("lastPeriod", "0"));
			e.pendingPeriod = Long.parseLong(p.getProperty("pendingPeriod", "0"));
			e.badCount = Integer.parseInt(p.getProperty("badCount", "0"));
			if (e.seed == null || e.seed.length == 0 || r.securIDSerialNumber == null) {
				throw new RSAAuthEngineException("Token blob is not valid");
			}
			return e;
		} catch (NumberFormatException e) {
			throw new RSAAuthEngineException("Token blob is not valid", e);
		}
	}

	public String serialize() throws RSAAuthEngineException {
		if (encryptionKey == null) {
			throw new RSAAuthEngineException("No encryption key set");
		}
		Properties p = new Properties();
		p.setProperty("serial", rec.securIDSerialNumber);
		p.setProperty("seed", hex(seed));
		p.setProperty("userLogin", rec.userLogin);
		p.setProperty("nickname", rec.nicknameString);
		p.setProperty("enabled", String.valueOf(rec.isEnabled));
		p.setProperty("pinDisabled", String.valueOf(pinDisabled));
		p.setProperty("counter", String.valueOf(rec.currentCounter));
		p.setProperty("formFactor", String.valueOf(rec.formFactor));
		p.setProperty("codeLength", String.valueOf(rec.tokenCodeLength));
		p.setProperty("period", String.valueOf(rec.tokenPeriodSeconds));
		p.setProperty("state", String.valueOf(rec.tokenState));
		if (rec.birthDate != null) p.setProperty("birth", String.valueOf(rec.birthDate.getTime()));
		if (rec.deathDate != null) p.setProperty("death", String.valueOf(rec.deathDate.getTime()));
		p.setProperty("drift", String.valueOf(drift));
		p.setProperty("lastPeriod", String.valueOf(lastPeriod));
		p.setProperty("pendingPeriod", String.valueOf(pendingPeriod));
		p.setProperty("badCount", String.valueOf(badCount));
		try {
			StringWriter w = new StringWriter();
			p.store(w, null);
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new GCMParameterSpec(128, iv));
			byte[] ct = c.doFinal(w.toString().getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[12 + ct.length];
			System.arraycopy(iv, 0, all, 0, 12);
			System.arraycopy(ct, 0, all, 12, ct.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new RSAAuthEngineException("Token blob cannot be encrypted", e);
		} catch (IOException e) {
			throw new RSAAuthEngineException("Token blob cannot be written", e);
		}
	}

	public void setEncryptionKey(byte[] key) {
		this.encryptionKey = key.clone();
	}

	public SAETokenRecordInfo getTokenInfo() throws RSATokenInfoUnavailableException {
		if (rec.securIDSerialNumber == null) {
			throw new RSATokenInfoUnavailableException("Token record not available");
		}
		return rec.copy();
	}

	public String getSecurIDSerialNumber() {
		return rec.securIDSerialNumber;
	}

	public void setUserLogin(String userLogin) {
		rec.userLogin = userLogin;
	}

	public void setIsEnabled(boolean enabled) {
		rec.isEnabled = enabled;
	}

	public void setPinDisabledFlag(boolean disabled) {
		this.pinDisabled = disabled;
	}

	public SAEAuthStatus checkPasscode(Date time, String passcode, boolean pinEnabled) throws RSAAuthEngineException {
		if (!rec.isEnabled) {
			return SAEAuthStatus.TOKEN_DISABLED;
		}
		if (rec.deathDate != null && time.after(rec.deathDate)) {
			return SAEAuthStatus.ACCESS_DENIED;
		}
		if (pinEnabled && !pinDisabled) {
			rec.tokenState = 3;
			return SAEAuthStatus.NEW_PIN_REQUIRED;
		}
		long now = period(time);
		if (pendingPeriod > 0) {
			long next = pendingPeriod + 1;
			pendingPeriod = 0;
			if (passcode != null && passcode.equals(code(next))) {
				return accept(next, now);
			}
			return deny();
		}
		long m = find(passcode, now + drift, rec.largeWindow);
		if (m < 0) {
			return deny();
		}
		if (m <= lastPeriod) {
			return SAEAuthStatus.REPLAY_DETECTED;
		}
		if (Math.abs(m - (now + drift)) > rec.smallWindow) {
			pendingPeriod = m;
			rec.tokenState = 1;
			return SAEAuthStatus.NEXT_CODE_REQUIRED;
		}
		if (badCount >= rec.nextTokencodeModeThreshold) {
			pendingPeriod = m;
			rec.tokenState = 2;
			return SAEAuthStatus.NEXT_CODE_MODE;
		}
		return accept(m, now);
	}

	/** Looks for the code well beyond the large window (a day either side) and takes its drift. */
	public SAEAuthStatus resynch(Date time, String tokencode) throws RSAAuthEngineException {
		long now = period(time);
		long m = find(tokencode, now, Math.max(rec.largeWindow, 86400 / Math.max(1, rec.tokenPeriodSeconds)));
		if (m < 0) {
			return deny();
		}
		if (m <= lastPeriod) {
			return SAEAuthStatus.REPLAY_DETECTED;
		}
		pendingPeriod = 0;
		return accept(m, now);
	}

	private SAEAuthStatus accept(long m, long now) {
		lastPeriod = m;
		drift = m - now;
		badCount = 0;
		rec.tokenState = 0;
		rec.currentCounter++;
		return SAEAuthStatus.ACCESS_OK;
	}

	private SAEAuthStatus deny() {
		badCount++;
		return SAEAuthStatus.ACCESS_DENIED;
	}

	private long period(Date time) {
		return time.getTime() / 1000 / Math.max(1, rec.tokenPeriodSeconds);
	}

	private long find(String passcode, long base, int window) {
		if (passcode == null || passcode.length() != rec.tokenCodeLength) {
			return -1;
		}
		for (int d = 0; d <= window; d++) {
			if (passcode.equals(code(base + d))) {
				return base + d;
			}
			if (d > 0 && passcode.equals(code(base - d))) {
				return base - d;
			}
		}
		return -1;
	}

	/** RFC 6238 TOTP for the given period number. */
	private String code(long period) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed, "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(period).array());
			int off = h[h.length - 1] & 0xf;
			long bin = ((h[off] & 0x7fL) << 24) | ((h[off + 1] & 0xffL) << 16) | ((h[off + 2] & 0xffL) << 8) | (h[off + 3] & 0xffL);
			long mod = 1;
			for (int i = 0; i < rec.tokenCodeLength; i++) {
				mod *= 10;
			}
			String s = Long.toString(bin % mod);
			StringBuilder sb = new StringBuilder();
			for (int i = s.length(); i < rec.tokenCodeLength; i++) {
				sb.append('0');
			}
			return sb.append(s).toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Date date(String millis) {
		return millis == null ? null : new Date(Long.parseLong(millis));
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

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
}
