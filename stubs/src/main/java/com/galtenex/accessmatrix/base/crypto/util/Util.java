// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.crypto.util): byte
// helpers of its crypto code.
package com.galtenex.accessmatrix.base.crypto.util;

public class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex, two digits a byte.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
