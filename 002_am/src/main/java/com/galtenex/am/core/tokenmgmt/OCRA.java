package com.galtenex.am.core.tokenmgmt;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;

import org.bouncycastle.util.encoders.Hex;

/**
 * OATH challenge-response algorithm (RFC 6287). The OCRA suite, e.g. "OCRA-1:HOTP-SHA1-6:C-QN08"
 * or "OCRA-1:HOTP-SHA512-8:QN08-T1M", says which of the inputs go into the HMAC; all the inputs
 * are hex strings.
 */
public class OCRA
{
	private OCRA()
	{
	}

	/**
	 * The OCRA response for the suite, keyed by the hex key. counter, question (the challenge,
	 * right-padded to 128 bytes), password (the hashed PIN), sessionInformation and timeStamp (the
	 * time step) are hex; only those the suite names are used, an empty one counting as zero.
	 */
	public static String generateOCRA(String ocraSuite, String key, String counter, String question,
			String password, String sessionInformation, String timeStamp)
	{
		// The suite needs exactly three colon-separated fields; the second is the crypto function
		// and the third the data inputs.
		String[] parts = ocraSuite.split(":");
		if (parts.length != 3)
			throw new IllegalArgumentException("Invalid OCRA suite: " + ocraSuite);
		String cryptoFunction = parts[1].toUpperCase();
		String dataInput = parts[2].toUpperCase();

		// CryptoFunction: HOTP-SHAx-t
		String crypto = "HmacSHA1";
		if (cryptoFunction.indexOf("SHA256") != -1)
			crypto = "HmacSHA256";
		else if (cryptoFunction.indexOf("SHA512") != -1)
			crypto = "HmacSHA512";
		// The digit count follows the last dash, so "HOTP-SHA512-8" gives 8. A count of 0 returns
		// the whole HMAC as hex.
		int codeDigits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		// The message starts with the suite text and a zero byte, before any data input.
		byte[] suiteBytes = ocraSuite.getBytes();
		msg.write(suiteBytes, 0, suiteBytes.length);
		msg.write(0);
		// Inputs go into the message in the order the suite lists them. The first letter of each
		// item picks the input.
		for (String item : dataInput.split("-"))
		{
			if (item.length() == 0)
				continue;
			switch (item.charAt(0))
			{
			case 'C':
				// The counter is 8 bytes big-endian, so "1" becomes seven zero bytes followed by
				// 01.
				write(msg, leftPadded(counter, 8));
				break;
			case 'Q':
				// The question always takes 128 bytes, whatever length "QN08" or "QA10" states.
				write(msg, rightPadded(question, 128));
				break;
			case 'P':
				// The hashed PIN is 20 bytes for SHA1, 32 for SHA256 and 64 for SHA512.
				int pinLength = 20;
				if (item.indexOf("SHA256") != -1)
					pinLength = 32;
				else if (item.indexOf("SHA512") != -1)
					pinLength = 64;
				write(msg, leftPadded(password, pinLength));
				break;
			case 'S':
				// "S064" gives 64 bytes (parsed as decimal), and a bare "S" also gives 64.
				int sessionLength = item.length() > 1 ? Integer.parseInt(item.substring(1)) : 64;
				write(msg, leftPadded(sessionInformation, sessionLength));
				break;
			case 'T':
				// Only the caller's time step goes in, as 8 bytes; the unit in "T1M" is not read
				// here.
				write(msg, leftPadded(timeStamp, 8));
				break;
			default:
				throw new IllegalArgumentException("Invalid OCRA suite: " + ocraSuite);
			}
		}

		try
		{
			byte[] hash = OATHBasedOTPGenerator.hmac_sha(crypto, Hex.decode(key), msg.toByteArray());
			if (codeDigits == 0)
				return new String(Hex.encode(hash));
			// The value is reduced modulo 10^digits and then left-padded with zeros, so 1234 with
			// 6 digits gives "001234".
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

	private static void write(ByteArrayOutputStream out, byte[] b)
	{
		out.write(b, 0, b.length);
	}

	/**
	 * The hex value as a big-endian number of length bytes.
	 */
	private static byte[] leftPadded(String hex, int length)
	{
		// A null value counts as empty, so it gives all zero bytes. Padding also evens out an odd
		// length: "abc" at 2 bytes gives 0a bc.
		StringBuilder sb = new StringBuilder(hex == null ? "" : hex);
		while (sb.length() < length * 2)
			sb.insert(0, '0');
		// A value longer than the length keeps only its rightmost length bytes.
		return Hex.decode(sb.substring(sb.length() - length * 2));
	}

	/**
	 * The hex value followed by zeros up to length bytes.
	 */
	private static byte[] rightPadded(String hex, int length)
	{
		// An odd-length value gets a zero nibble after its last digit, and anything past length
		// bytes is cut.
		StringBuilder sb = new StringBuilder(hex == null ? "" : hex);
		while (sb.length() < length * 2)
			sb.append('0');
		return Hex.decode(sb.substring(0, length * 2));
	}
}
