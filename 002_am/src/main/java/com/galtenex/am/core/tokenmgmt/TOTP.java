package com.galtenex.am.core.tokenmgmt;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;

import org.bouncycastle.util.encoders.Hex;

/**
 * Time-based one-time passwords (RFC 6238): the HOTP of the time step counter.
 */
public class TOTP
{
	private TOTP()
	{
	}

	/**
	 * The TOTP value for the hex key and the hex time step (at most 16 hex digits), returnDigits
	 * decimal digits long, with the HMAC named by its JCE name (HmacSHA1, HmacSHA256,
	 * HmacSHA512).
	 */
	public static String generateTOTP(String key, String time, String returnDigits, String crypto)
	{
		// Integer.decode reads a leading 0 as octal and "0x" as hex, so "010" gives 8 and "08"
		// throws.
		int codeDigits = Integer.decode(returnDigits).intValue();
		StringBuilder t = new StringBuilder(time);
		// The step is left-padded to 16 hex digits (8 bytes big-endian); a longer value is not
		// cut.
		while (t.length() < 16)
		{
			t.insert(0, '0');
		}
		byte[] msg = Hex.decode(t.toString());
		byte[] k = Hex.decode(key);
		try
		{
			byte[] hash = OATHBasedOTPGenerator.hmac_sha(crypto, k, msg);
			// Modulo 10^digits, then left-padded with zeros to the full width.
			long otp = OATHBasedOTPGenerator.truncate(hash, -1) % (long) Math.pow(10, codeDigits);
			StringBuilder result = new StringBuilder(Long.toString(otp));
			while (result.length() < codeDigits)
			{
				result.insert(0, '0');
			}
			return result.toString();
		}
		catch (GeneralSecurityException e)
		{
			throw new UndeclaredThrowableException(e);
		}
	}
}
