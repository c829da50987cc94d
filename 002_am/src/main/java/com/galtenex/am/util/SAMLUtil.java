/*
 * Static helpers for time-window checks, compressed and Base64-encoded text, random letter
 * identifiers and certificate loading. Both window methods turn their limits into a half-open
 * range and hand it to isTimeWithinRange. deflate and inflate are inverses over Base64 text, and
 * inflate also accepts zlib-wrapped input and caps the output at 64 KB. The certificate loaders
 * default to the X509 type, look files up through FileUtil and close the file streams they obtain.
 * No state is shared between calls, and main only prints sample results.
 */
package com.galtenex.am.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.joda.time.DateTime;

public class SAMLUtil {
	/**
	 * Checks if the time is within the range. Assume that <code>notBefore</code> is <= <code>notOnOrAfter</code>
	 */
	public static boolean isTimeWithinRange(DateTime time, DateTime notBefore, DateTime notOnOrAfter) {
		// notBefore <= time < notOnOrAfter
		return (notBefore == null || notBefore.isBefore(time) || notBefore.isEqual(time)) &&
						(notOnOrAfter == null || time.isBefore(notOnOrAfter));
	}
	
	public static boolean isTimeWithinWindow(DateTime time, DateTime windowTime, int windowSizeInSecs) {
		// Integer division drops an odd second, so the lost half second is restored as 500 ms on
		// each side; e.g. a size of 3 gives halfWindow 1 and extraMillis 500, which is a 3-second
		// span centred on windowTime.
		int halfWindow = windowSizeInSecs / 2;
		int extraMillis = (windowSizeInSecs%2 == 1)?500:0;
		
		// assume window notBefore is inclusive and window notAt is exclusive, which means time is inclusive and timeOnOrAfter is exclusive
		DateTime notBefore = windowTime.minusSeconds(halfWindow).minusMillis(extraMillis);
		// The extra millisecond makes the upper edge inclusive; with size 2 and windowTime w, a
		// time exactly at w+1s still passes because the exclusive bound is w+1s+1ms.
		DateTime notOnOrAfter = windowTime.plusSeconds(halfWindow).plusMillis(extraMillis).plusMillis(1);
		return SAMLUtil.isTimeWithinRange(time, notBefore, notOnOrAfter);
	}
	
	public static boolean isTimeWithinWindow(DateTime time, DateTime windowTime, int lowerLimitInSecs, int upperLimitInSecs) {
		// assume window notBefore is inclusive and window notAt is exclusive, which means time is inclusive and timeOnOrAfter is exclusive
		DateTime notBefore = windowTime.minusSeconds(lowerLimitInSecs);
		// Adding 1 ms makes windowTime + upperLimitInSecs itself count as inside; e.g. limits 5
		// and 10 accept [w-5s, w+10s] at both ends.
		DateTime notOnOrAfter = windowTime.plusSeconds(upperLimitInSecs).plusMillis(1);
		return SAMLUtil.isTimeWithinRange(time, notBefore, notOnOrAfter);
	}

	public static String deflate(String string) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The second argument selects raw deflate output, which the inflate method below reads
			// first; Deflater.DEFLATED is passed as the compression level argument.
			Deflater deflater = new Deflater(Deflater.DEFLATED, true); // true - means no Zlib header
			DeflaterOutputStream deflaterStream = new DeflaterOutputStream(out, deflater);
			deflaterStream.write(EncodingUtil.toBytes(string));
			// finish() pushes the remaining compressed bytes into out; without it toByteArray()
			// would return truncated data.
			deflaterStream.finish();
			
			return EncodingUtil.base64EncodeAsString(out.toByteArray());		
		} catch (Exception e) {
			// Every checked or unchecked failure leaves as a RuntimeException, so callers need no
			// throws clause.
			throw new RuntimeException("Exception occured when deflating, msg=" + e.getMessage(), e);
		}
		
	}

	// Tries raw deflate first and falls back to zlib-wrapped data if the format does not match
	public static String inflate(String deflatedString) {
		try {
			// Output is gathered in 8 KB chunks.
			byte[] xmlBytes = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				Inflater inflater = new Inflater(true); // true - means no Zlib header
				inflater.setInput(EncodingUtil.base64Decode(EncodingUtil.toBytes(deflatedString)));
				// A return of 0 before finished() means the inflater needs more input or a
				// dictionary, which ends the loop with what has been produced so far.
				int actualLength = inflater.inflate(xmlBytes);
				while (actualLength > 0) {
					out.write(xmlBytes, 0, actualLength);
					
					// The size is checked after each write, so the exception fires once the total
					// passes 65535 bytes, at most one chunk beyond it.
					if (out.size() > 65535) // check maximum of 64 KB
						throw new RuntimeException("Maximum of inflated data is 64 KB");
					
					// Stops as soon as the end of the compressed stream is reached, so trailing
					// input is ignored.
					if (inflater.finished())
						break;
					
					actualLength = inflater.inflate(xmlBytes);
				}			
			} catch (DataFormatException e) {
				// Raw inflate throws DataFormatException on input it cannot read, such as data
				// that begins with a zlib header; InflaterInputStream uses a default Inflater that
				// expects that header.
				InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(EncodingUtil.base64Decode(EncodingUtil.toBytes(deflatedString))));
				int actualLength = inflater.read(xmlBytes);
				while (actualLength > 0) {
					out.write(xmlBytes, 0, actualLength);
					
					if (out.size() > 65535) // check maximum of 64 KB
						throw new RuntimeException("Maximum of inflated data is 64 KB");
					
					// read() returns -1 at end of stream, which ends the loop.
					actualLength = inflater.read(xmlBytes);
				}			
			}
			
			return EncodingUtil.toString(out.toByteArray());
		} catch (RuntimeException e) {
			// Rethrown unchanged so the 64 KB limit message reaches the caller without being
			// wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured when inflating deflated data, msg=" + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Sixteen letters, one for each value a 4-bit nibble can take (0 to 15).
	 */
	private static final char[] charMapping = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p' };
	
	public static String generate160bitsId() {
		SecureRandom secureRandom = null;
		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		
		// 160 bits is 20 bytes, and each byte becomes two letters, which fills the 40-character
		// array.
		byte[] r = new byte[160/8];
		secureRandom.nextBytes(r);
		
		// each 4-bit nibble is mapped to one of the letters 'a'..'p'
		char[] nameIdChars = new char[40];
		for (int i = 0; i < r.length; i++) {
			// The shift sign-extends negative bytes, so the mask keeps only the high nibble; e.g.
			// byte 0xF0 is -16, -16>>4 is -1, and -1&0xF is 15, giving 'p'.
			int byte1 = (r[i]>>4)&0xF;
			int byte2 =  r[i] & 0xF;
			
			nameIdChars[i*2] = charMapping[byte1];
			// For byte 0x3C the high nibble 3 gives 'd' and the low nibble 12 gives 'm', so the
			// pair is "dm".
			nameIdChars[i*2+1] = charMapping[byte2];
		}
		return String.valueOf(nameIdChars);
	}

	public static Certificate getCertificate(String certType, String certString) {
		Certificate cert = null;
		try {
			// A null type means X509.
			if (certType == null) {
				certType = "X509";
			}
			
			CertificateFactory cf = CertificateFactory.getInstance(certType);
			// certString must be Base64 text of an encoded certificate; bad Base64 or bad
			// certificate bytes end up in the wrapped exception below.
			cert = cf.generateCertificate(new ByteArrayInputStream(EncodingUtil.base64Decode(certString)));
		} catch (CertificateException e) {
			throw new RuntimeException("Invalid certificate string", e);
		}

		return cert;
	}
	
	
	public static Certificate getCertificateFromFile(String certType, String certFile) {
		Certificate cert = null;
		try {
			if (certType == null) {
				certType = "X509";
			}
			
			CertificateFactory cf = CertificateFactory.getInstance(certType);
			
			FileUtil.LoadedFile file = FileUtil.getFileInputStream(certFile, null);
			// A null LoadedFile is reported as a missing file.
			if (file == null) 
				throw new IllegalArgumentException("Certificate file, " + certFile + ", cannot be found");

			try {
				cert = cf.generateCertificate(file.stream);
			} finally {
				try {
					// The stream is closed even when parsing fails, and failures to close are
					// ignored so they cannot hide the parse result.
					file.stream.close();
				} catch (IOException e) {
					;
				}
			}
			
		} catch (CertificateException e) {
			// File contents that do not form a valid certificate are reported with the same
			// message as the string loader.
			throw new RuntimeException("Invalid certificate string", e);
		}

		return cert;
	}
	
	
	public static Certificate getCertificateFromKeyStore(String keystoreFile, String alias) {
		String storeType = "JKS"; 
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(storeType);
			
			FileUtil.LoadedFile file = FileUtil.getFileInputStream(keystoreFile, null);
			if (file == null) 
				throw new IllegalArgumentException("Keystore file, " + keystoreFile + ", cannot be found");

			try {
				// With a null password KeyStore.load reads the store without checking its
				// integrity; getCertificate returns null when the alias is absent.
				ks.load(file.stream, null);
				return ks.getCertificate(alias);
			} finally {
				try {
					// This runs before the return value leaves the method, so the keystore stream
					// is closed on success and on failure.
					file.stream.close();
				} catch (IOException e) {
					;
				}
			}

			
		} catch (NoSuchAlgorithmException e) {
			// All four checked keystore exceptions are wrapped alike, keeping the original message
			// and cause.
			throw new RuntimeException(e.getMessage(), e);
		} catch (CertificateException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (KeyStoreException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	
	public static void main(String[] args) {
		DateTime now = new DateTime();
		DateTime minusOne = new DateTime(now.getMillis()-1000);
		DateTime plusOne = new DateTime(now.getMillis()+1000);
		
		System.out.println("isTimeWithinRange(now, minusOne, plusOne) ==> " + isTimeWithinRange(now, minusOne, plusOne));
		// A start equal to the time counts, so this prints true.
		System.out.println("isTimeWithinRange(now, now, plusOne)      ==> " + isTimeWithinRange(now, now, plusOne));
		System.out.println("isTimeWithinRange(now, plusOne, plusOne)  ==> " + isTimeWithinRange(now, plusOne, plusOne));
		
		// The end bound is exclusive, so an end equal to now prints false, as does the empty range
		// now..now below.
		System.out.println("isTimeWithinRange(now, minusOne, now)     ==> " + isTimeWithinRange(now, minusOne, now));
		System.out.println("isTimeWithinRange(now, minusOne, minusOne)==> " + isTimeWithinRange(now, minusOne, minusOne));
		System.out.println("isTimeWithinRange(now, now, now)          ==> " + isTimeWithinRange(now, now, now));
		
		// A 2-second window around plusOne spans [now, now+2s] inclusive, so all three window
		// checks print true.
		System.out.println("isTimeWithinWindow(now, plusOne, 2)  ==> " + isTimeWithinWindow(now, plusOne, 2));
		System.out.println("isTimeWithinWindow(now, minusOne, 2) ==> " + isTimeWithinWindow(now, minusOne, 2));
		System.out.println("isTimeWithinWindow(now, now, 2)      ==> " + isTimeWithinWindow(now, now, 2));
		
		// Parses an embedded Base64 certificate using the default X509 type.
		Certificate cert = getCertificate(null, "MIIFgDCCBGigAwIBAgIHBDWqSgQc3zANBgkqhkiG9w0BAQUFADCByjELMAkGA1UEBhMCVVMxEDAOBgNVBAgTB0FyaXpvbmExEzARBgNVBAcTClNjb3R0c2RhbGUxGjAYBgNVBAoTEUdvRGFkZHkuY29tLCBJbmMuMTMwMQYDVQQLEypodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkxMDAuBgNVBAMTJ0dvIERhZGR5IFNlY3VyZSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTERMA8GA1UEBRMIMDc5NjkyODcwHhcNMTAwOTAzMTgwOTQ2WhcNMTIwOTA0MjIzNDA2WjB9MQswCQYDVQQGDAJVUzELMAkGA1UECAwCV0ExEDAOBgNVBAcMB1NlYXR0bGUxHTAbBgNVBAoMFFN1cnZleSBBbmFseXRpY3MgTExDMRYwFAYDVQQLDA1zdXJ2ZXljb25zb2xlMRgwFgYDVQQDDA8qLmlkZWFzY2FsZS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDxszBEV5njseO5jo9PwWjLTOviD+AdBjKWOgZhTlh/VTyAs0G+YLwjlQKrtOQOuTJ0NRZzTyIuHPYsByC1l3SFJZdOEIJs0/a9ZOKbpOw9E+3qNmndDkQ/ePHtTFgCo6BxNRh5sF7fEWWecy4kAjzU6Jvk+ibCvaMm6/M0CqFDZhdIjMVzcb+gyA6dWpYzjvKcTYEy9/XWzKbbZXtlniaJ2Bs3PwmpRINhogq3FYo2aS7JqUQ/ezZ4Ryo318XQHq99uUibdWFOqT6jvqnH0q1L850nCDphoiCkRDBRR8/en6FKXAyCj2hwAW67iQmeMi4I1lCiZ7LsvUREeACRzO1bAgMBAAGjggG1MIIBsTAPBgNVHRMBAf8EBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjAOBgNVHQ8BAf8EBAMCBaAwMgYDVR0fBCswKTAnoCWgI4YhaHR0cDovL2NybC5nb2RhZGR5LmNvbS9nZHMyLTAuY3JsME0GA1UdIARGMEQwQgYLYIZIAYb9bQEHFwIwMzAxBggrBgEFBQcCARYlaHR0cHM6Ly9jZXJ0cy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5LzCBgAYIKwYBBQUHAQEEdDByMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5nb2RhZGR5LmNvbS8wSgYIKwYBBQUHMAKGPmh0dHA6Ly9jZXJ0aWZpY2F0ZXMuZ29kYWRkeS5jb20vcmVwb3NpdG9yeS9nZF9pbnRlcm1lZGlhdGUuY3J0MB8GA1UdIwQYMBaAFP2sYTKTbEXW4u6FX5q653aZaMznMCkGA1UdEQQiMCCCDyouaWRlYXNjYWxlLmNvbYINaWRlYXNjYWxlLmNvbTAdBgNVHQ4EFgQUpAzMeWSl+B3kLM4Bkgpwos/hoHswDQYJKoZIhvcNAQEFBQADggEBAB8hDp/gUxAL2Z4LCC/WpgNP4EwBdkl2E4jWkbH4+3hsZLfT0+yoFnm1dLTDvZTKfLIcZ867gP1YC6yQLIcMsqDuNnNhwcTuq0LbzdMF53UBYJ+Fw3h9FqBpJA9S0cOiqIMbi+B0kskAYydLYt+bavy7OGnqlDeomAt9NXXwwTyef977Ft8JS4kHWadvebDQW/dL1fT+UAbxVqatz1xyU6XLSS9JFmlmE8vautS8d07YvtDKd4U3wFWngB3Owy/o97ceH5wdyx2wb61UAYD/25CNGZciERri724oPqnG4qWuasobxWEiQNURoXwToGGESfITe3ANYpD1ASWGJy5yHuc=");
		System.out.println(cert);
		
		// The file and keystore checks depend on local files and throw IllegalArgumentException
		// when they are missing.
		cert = getCertificateFromFile(null, "E:/saml-idp3.cer");
		System.out.println(cert);
		
		cert = getCertificateFromKeyStore("E:/saml-idp3.keystore", "idp");
		System.out.println(cert);
		
		// Inflates an embedded Base64 sample and prints the resulting text.
		System.out.println(inflate("fZHBToNAEIbvPgXZOyysUuim0FRNo4nGxqIHb+MytGtgt+4sjY8vljbqpcdJZr7583+z+VfXBnt0pK0pWBLFLECjbK3NpmAv1TLM2by8mBF0rdjJRe+35hk/eyQfLIjQ+eHuxhrqO3RrdHut8OX5oWBb73eScx3SzmnjI10jkIIWI2U7DvwHyIksh1YD8Rob6FvPgtuBrA34Q5wjJJmKKJnkURJlsczjPObQpby1G21YsLRO4SFXwRpoCVlwf1swuMo2jdKQK4R3lTViepWm0w8UE6in+WZYohUQ6T3+nhH1eG/Ig/EFE3GShHEWirRKEilSeTm8z+I3Fqyc9VbZ9lqbsabeGWmBNEkDHZL0Sq4Xjw9SRLF8H5dI3lXVKlw9rSsWvJ7qFj91DwIMybHg86zd8TErRx/ykNj9JZwHwMkYK8/6mfG//PI4/tdffgM="));
	}
}
