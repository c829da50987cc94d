package com.galtenex.am.core.licence;

import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Derives 16-byte UUIDs bound to a timestamp and verifies a UUID against a timestamp.
 * <p>
 * A UUID consists of 6 random bytes followed by 10 bytes computed from the SHA-1 digest of the random bytes and the
 * timestamp (truncated to whole seconds).
 * </p>
 */
public class CR1063 {

	public static interface ISigner {
		public byte[] sign(String data);
	}

	public static interface IVerifier {
		public boolean verify(String data, byte[] dsaSignature);
	}

	/**
	 * Ticket layout: 32 hex characters of UUID, then 14 characters of yyyyMMddHHmmss, then the
	 * hex-encoded signature.
	 */
	public static class ExtensionTicket {
		private String ticket;
		private byte[] uuid;
		private long millis;
		private byte[] dsaSig;

		public ExtensionTicket(String ticket) {
			this.ticket = ticket;

			try {
				uuid = EncodingUtil.hexBinDecode(ticket.substring(0, 32)
						.getBytes());
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				// The time is parsed in the JVM default time zone, the same way pack formats it.
				Date date = format.parse(ticket.substring(32, 46));
				millis = date.getTime();

				dsaSig = EncodingUtil.hexBinDecode(ticket.substring(46)
						.getBytes());
			} catch (RuntimeException x) {
				// Runtime exceptions pass through unchanged, and checked exceptions such as
				// ParseException are wrapped.
				throw x;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}

		}

		public boolean verify(String domainUUID, IVerifier verifier) {

			// The signed data is the domain UUID followed by the UUID and timestamp part of the
			// ticket, matching what pack signs.
			return verifier.verify(domainUUID + ticket.substring(0, 46), dsaSig);
		}

		public long getStartDate() {
			return millis;
		}

		/**
		 * The time argument may be followed by a space and hex random bytes, which then replace
		 * the freshly generated random part.
		 */
		public static String pack(String domainUUID, String yyyyMMddHHmmss,
				ISigner signer) {
			StringBuilder sb = new StringBuilder();

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				byte[] random6 = null;
				String[] parts = yyyyMMddHHmmss.split(" ");
				if (parts.length > 1) {
					yyyyMMddHHmmss = parts[0];
					random6 = EncodingUtil.hexBinDecode(parts[1]);
				}
				Date date = format.parse(yyyyMMddHHmmss);

				byte[] uuid = (random6 == null ? deriveUUID(date.getTime())
						: deriveUUID(random6, date.getTime(), 0));
				sb.append(EncodingUtil.hexBinEncodeAsString(uuid));
				sb.append(yyyyMMddHHmmss);

				// Signs the domain UUID plus the UUID hex and timestamp appended so far; the
				// signature is appended after.
				byte[] sig = signer.sign(domainUUID + sb);
				sb.append(EncodingUtil.hexBinEncodeAsString(sig));
			} catch (RuntimeException x) {
				throw x;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}

			return sb.toString();
		}

	}

	public CR1063() {
	}

	/**
	 * Truncates to whole seconds, then writes the value big-endian into 8 bytes, so any two times
	 * within the same second give identical bytes.
	 */
	public static byte[] toBytes(long time_t_milliseconds) {
		// Integer division drops the millisecond part: 1700000000999 becomes 1700000000000.
		time_t_milliseconds = (time_t_milliseconds / 1000) * 1000;
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Byte 0 takes bits 56 to 63 and byte 7 takes bits 0 to 7.
			int offset = (data.length - 1 - i) * 8;
			data[i] = (byte) ((time_t_milliseconds >> offset) & 0xff);
		}
		return data;
	}

	/**
	 * Same as {@link #deriveUUID(long, int)} with flags set to zero
	 * 
	 * @param time_t_milliseconds
	 * @return the derived UUID bytes
	 */
	public static byte[] deriveUUID(long time_t_milliseconds) {
		return deriveUUID(time_t_milliseconds, 0);
	}

	/**
	 * Derive the UUID from the time using 6 random bytes.
	 * 
	 * @return the derived UUID bytes
	 * @param time_t_milliseconds
	 *            - truncated to whole seconds
	 * @param flags
	 *            - bit value 2 prints debugging output
	 */
	public static byte[] deriveUUID(long time_t_milliseconds, int flags) {
		// Six random bytes plus half of a 20-byte SHA-1 digest give the 16-byte UUID that
		// verifyUUID expects.
		final int LEFT = 6;

		byte[] random = CryptoUtil.getRandomBytes(LEFT);
		return deriveUUID(random, time_t_milliseconds, flags);
	}

	/**
	 * Implemented in a manner akin to HMAC.
	 * 
	 * <PRE>
	 * Given the input for x (left) and t, compute o as follows:
	 * seed = x + toBytes(time_t_milliseconds)   (concatenation)
	 * sha1 = sha1Digest(seed)
	 * o    = x + second half of sha1
	 * the second part of o is then XORed with the first half of sha1
	 * </PRE>
	 * 
	 * @return the derived UUID bytes
	 * @param x
	 * @param time_t_milliseconds
	 * @param flags
	 *            - bit value 2 prints debugging output
	 */
	public static byte[] deriveUUID(byte[] x, long time_t_milliseconds,
			int flags) {

		// The seed is x followed by the 8 time bytes, so a 6-byte x gives a 14-byte seed.
		final byte[] t = toBytes(time_t_milliseconds);
		final byte[] seed = new byte[x.length + t.length];
		System.arraycopy(x, 0, seed, 0, x.length);
		System.arraycopy(t, 0, seed, x.length, t.length);
		if ((flags & 2) != 0)
			System.out.println("seed: "
					+ EncodingUtil.hexBinEncodeAsString(seed));
		final byte[] sha1 = CryptoUtil.sha1Digest(seed);
		// With a 20-byte SHA-1 digest and a 6-byte x, o is 6 + 10 = 16 bytes.
		final byte[] o = new byte[x.length + (sha1.length / 2)];
		System.arraycopy(x, 0, o, 0, x.length);
		System
				.arraycopy(sha1, sha1.length / 2, o, x.length, sha1.length / 2);
		// Each tail byte becomes sha1[i + 10] ^ sha1[i], which verifyUUID recomputes in the same
		// form.
		for (int i = 0; i < sha1.length / 2; ++i) {
			o[x.length + i] = (byte) (o[x.length + i] ^ sha1[i]);
		}

		if ((flags & 2) != 0)
			System.out.println("uuid: " + EncodingUtil.hexBinEncodeAsString(o));

		return o;
	}

	/**
	 * Same as {@link #verifyUUID(String, long, int)} with flags set to zero
	 * 
	 * @param hex
	 * @param t
	 * @return true if the UUID matches the timestamp
	 */
	public static boolean verifyUUID(String hex, long t) {
		return verifyUUID(hex, t, 0);
	}

	/**
	 * Verify that the UUID was derived from the given timestamp.
	 * 
	 * <PRE>
	 * - hexBinDecode {@code hex} to decode into full bytes
	 * - slice decoded byte array into {@code left} and {@code right}
	 * - compute {@code seed = left + toBytes(t)} where {@code +} means concat
	 * - compute {@code sha1 = SHA1(seed)}
	 * - compute {@code xor[i] = sha1[i] ^ sha1[i + 10]}
	 * - the {@code hex} timestamp is valid if {@code xor} is equal to
	 * {@code right}.
	 * </PRE>
	 * 
	 * @param hex
	 * @param t
	 * @param flags
	 *            - bit value 2 prints debugging output
	 */
	public static boolean verifyUUID(String hex, long t, int flags) {
		final int LEFT = 6;
		final int RIGHT = 10; // 80-bit

		// Any decoded length other than 16 bytes is rejected before slicing.
		final byte[] x = EncodingUtil.hexBinDecode(hex.getBytes());
		if (x.length != LEFT + RIGHT)
			return false;

		final byte[] left = new byte[LEFT];
		final byte[] right = new byte[RIGHT];
		System.arraycopy(x, 0, left, 0, left.length);
		System.arraycopy(x, left.length, right, 0, right.length);

		// The time is truncated to whole seconds here too, so any millisecond within the same
		// second verifies.
		final byte[] t8 = toBytes(t);
		final byte[] seed = new byte[left.length + t8.length];
		System.arraycopy(left, 0, seed, 0, left.length);
		System.arraycopy(t8, 0, seed, left.length, t8.length);
		final byte[] sha1 = CryptoUtil.sha1Digest(seed);
		final byte[] xor = new byte[right.length];
		for (int i = 0; i < xor.length; ++i) {
			// This is the same XOR of the two digest halves that deriveUUID stores in the tail.
			xor[i] = (byte) (sha1[i] ^ sha1[i + 10]);
		}

		if ((flags & 2) != 0)
			System.out.println("x : " + EncodingUtil.hexBinEncodeAsString(right)
					+ "  t8: " + t);
		if ((flags & 2) != 0)
			System.out.println("x': " + EncodingUtil.hexBinEncodeAsString(xor));
		// This extra derivation runs only when flag 2 is set, for debug output.
		if ((flags & 2) != 0)
			System.out.println("o : "
					+ EncodingUtil.hexBinEncodeAsString(deriveUUID(left, t, 0)));

		return Arrays.equals(right, xor);
	}
}
