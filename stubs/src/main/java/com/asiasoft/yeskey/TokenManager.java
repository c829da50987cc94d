// Stand-in for Asiasoft YesKey (com.asiasoft.yeskey.TokenManager): builds the activation data a
// mobile token app imports.
//
// The vendor's activation format is its own; this stand-in returns, as UTF-8 bytes, a key URI in
// the otpauth format that OATH authenticator apps read:
// otpauth://totp/company:serial?secret=BASE32&issuer=company&algorithm=SHA1&digits=n&period=s&app=name&mobiletype=m
// (otpauth://hotp/...&counter=c for event-based tokens). The seed is given in hex.
package com.asiasoft.yeskey;

import com.asiasoft.yeskey.exception.IAException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TokenManager {

	private static final int TYPE_EVENT = 0;
	private static final int TYPE_TIME = 2;

	public static byte[] createMobileToken(String seed, int mobileType, int tokenType, String serialNumber, String company,
			String appName, long counter, int otpPeriod, int otpLength) throws IAException {
		byte[] key = unhex(seed);
		if (key == null || key.length < 10) {
			throw new IAException(1, "seed must be at least 10 bytes of hex");
		}
		if (tokenType != TYPE_TIME && tokenType != TYPE_EVENT) {
			throw new IAException(2, "token type must be 0 (event based) or 2 (time based), was " + tokenType);
		}
		if (otpLength < 6 || otpLength > 8) {
			throw new IAException(3, "OTP length must be 6 to 8, was " + otpLength);
		}
		if (tokenType == TYPE_TIME && otpPeriod <= 0) {
			throw new IAException(4, "OTP period must be positive, was " + otpPeriod);
		}
		if (serialNumber == null || serialNumber.isEmpty() || mobileType < 1 || counter < 0) {
			throw new IAException(5, "serial number, mobile type or counter is not valid");
		}
		String issuer = company == null ? "" : company;
		StringBuilder uri = new StringBuilder("otpauth://").append(tokenType == TYPE_TIME ? "totp" : "hotp").append('/')
				.append(enc(issuer)).append(':').append(enc(serialNumber))
				.append("?secret=").append(base32(key))
				.append("&issuer=").append(enc(issuer))
				.append("&algorithm=SHA1&digits=").append(otpLength);
		if (tokenType == TYPE_TIME) {
			uri.append("&period=").append(otpPeriod);
		} else {
			uri.append("&counter=").append(counter);
		}
		if (appName != null) {
			uri.append("&app=").append(enc(appName));
		}
		uri.append("&mobiletype=").append(mobileType);
		return uri.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** RFC 4648 Base32 without padding. */
	private static String base32(byte[] data) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0) {
			sb.append(alphabet.charAt((buffer << (5 - bits)) & 31));
		}
		return sb.toString();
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
