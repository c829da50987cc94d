package com.galtenex.am.dp.android;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Byte/text conversion, hex and Base64 coding for the client; same behaviour as the server's
 * com.galtenex.am.util.EncodingUtil, kept in this package because the client ships alone.
 */
public class EncodingUtil {

    /**
     * Upper-case digits only, so 0x0a encodes as "0A".
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private EncodingUtil(){}

    public static String base64EncodeAsString(byte[] data) {
        // Standard Base64 alphabet with '=' padding and no line breaks.
        return toString(Base64.getEncoder().encode(data));
    }

    /**
     * Two upper-case ASCII hex digits per byte.
     */
    public static byte[] hexBinEncode(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask clears the sign bits. For 0xbc (-68) the shift gives -5, and masking gives
            // 11, which is 'B'.
            out[2 * i] = (byte) HEX_DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = (byte) HEX_DIGITS[data[i] & 0x0F];
        }
        return out;
    }

    public static String hexBinEncodeAsString(byte[] data) {
        return toString(hexBinEncode(data));
    }

    /**
     * Hex needs two digits per byte, so odd input gets a leading zero: "abc" becomes "0abc",
     * giving bytes 0x0a and 0xbc. Digits of either case are read; any other character gives null.
     */
    public static byte[] hexBinDecode(String dataAsString) {
        // pad odd-length input with a leading zero
        if (dataAsString.length() % 2 == 1) {
            dataAsString = "0" + dataAsString;
        }
        // Null input has already thrown at length(), unlike hexBinEncode, which returns null. A
        // non-ASCII character becomes several UTF-8 bytes, and those fail the digit check below.
        byte[] data = toBytes(dataAsString);
        byte[] out = new byte[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit reads 'a'-'f' and 'A'-'F' alike, and returns -1 for anything else,
            // including negative bytes.
            int hi = Character.digit(data[2 * i], 16);
            int lo = Character.digit(data[2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        // UTF-8 support is required of every JVM, so the platform-default fallback should not be
        // reached in practice.
        try {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return s.getBytes();
        }
    }

    /**
     * Null in gives null out, so callers can chain this with toBytes without separate null checks.
     */
    public static String toString(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        }
        catch ( UnsupportedEncodingException e) {
            e.printStackTrace();
            return new String(b);
        }
    }
}
