package com.galtenex.am.core.tokenmgmt;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based one-time passwords (RFC 4226). The HMAC is named by its JCE name (HmacSHA1,
 * HmacSHA256, HmacSHA512, ...), the form the OATH token suites and the PSKC MAC algorithms are
 * stored in.
 */
public class OATHBasedOTPGenerator
{
	/**
	 * Indexed by codeDigits, so codeDigits must lie in 0..10. A truncated value is at most 2^31-1,
	 * ten digits, so 10 keeps it whole.
	 */
	private static final long[] DIGITS_POWER = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L,
			10000000L, 100000000L, 1000000000L, 10000000000L };

	private OATHBasedOTPGenerator()
	{
	}

	/**
	 * HMAC of text keyed by keyBytes with the named JCE MAC algorithm.
	 */
	public static byte[] hmac_sha(String crypto, byte[] keyBytes, byte[] text)
			throws NoSuchAlgorithmException, InvalidKeyException
	{
		Mac mac = Mac.getInstance(crypto);
		mac.init(new SecretKeySpec(keyBytes, "RAW"));
		return mac.doFinal(text);
	}

	/**
	 * Luhn check digit of the digits of num, so that num followed by the returned digit passes
	 * the Luhn check.
	 */
	static int calcChecksum(long num, int digits)
	{
		int total = 0;
		boolean doubleIt = true; // the rightmost digit of num is doubled
		for (int i = 0; i < digits; i++)
		{
			int d = (int) (num % 10);
			num /= 10;
			if (doubleIt)
			{
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			total += d;
			doubleIt = !doubleIt;
		}
		// The outer % 10 turns a total that is already a multiple of 10 into 0 rather than 10.
		// Example: 7992739871 gives total 67, so the digit is 3.
		return (10 - (total % 10)) % 10;
	}

	/**
	 * Dynamic truncation of an HMAC value to a 31-bit number. An offset outside
	 * 0..hash.length-5 takes the offset from the low nibble of the last byte.
	 */
	static int truncate(byte[] hash, int truncationOffset)
	{
		int offset = hash[hash.length - 1] & 0xf;
		// The bound keeps offset+3 inside the hash.
		if (truncationOffset >= 0 && truncationOffset < hash.length - 4)
		{
			offset = truncationOffset;
		}
		// Masking the top bit keeps the result non-negative, so the later % is too.
		return ((hash[offset] & 0x7f) << 24)
				| ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8)
				| (hash[offset + 3] & 0xff);
	}

	/**
	 * The OTP for the moving factor (the counter), as codeDigits decimal digits with leading
	 * zeros, followed by a Luhn check digit when addChecksum is set. A null crypto means
	 * HmacSHA1.
	 */
	public static String generateOTP(String crypto, byte[] secret, long movingFactor, int codeDigits,
			boolean addChecksum, int truncationOffset) throws NoSuchAlgorithmException, InvalidKeyException
	{
		byte[] text = new byte[8];
		// Big-endian 8-byte counter. >>> takes all 64 bits, even of a negative counter.
		for (int i = text.length - 1; i >= 0; i--)
		{
			text[i] = (byte) (movingFactor & 0xff);
			movingFactor >>>= 8;
		}
		byte[] hash = hmac_sha(crypto == null ? "HmacSHA1" : crypto, secret, text);
		long otp = truncate(hash, truncationOffset) % DIGITS_POWER[codeDigits];
		int digits = codeDigits;
		if (addChecksum)
		{
			otp = otp * 10 + calcChecksum(otp, codeDigits);
			digits++;
		}
		StringBuilder result = new StringBuilder(Long.toString(otp));
		// Pads leading zeros, e.g. 42 with 6 digits gives "000042".
		while (result.length() < digits)
		{
			result.insert(0, '0');
		}
		return result.toString();
	}
}
