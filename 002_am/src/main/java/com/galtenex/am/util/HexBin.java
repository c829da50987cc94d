package com.galtenex.am.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Hex coding of byte arrays, two upper-case digits per byte; decoding takes either case. The work
 * is done by commons-codec; null in gives null out.
 */
public final class HexBin {

    private HexBin() {
    }

    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        // Writes two upper-case digits per byte, and hex digits are ASCII, so the output is 2 ×
        // data.length bytes; {0x0A, (byte) 0xFF} gives "0AFF".
        return new String(Hex.encodeHex(data, false)).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Encodes only the first length bytes, e.g. the three bytes of a key check value.
     */
    public static byte[] encode(byte[] data, int length) {
        if (data == null) {
            return null;
        }
        // Arrays.copyOf pads with zero bytes when length exceeds data.length, so those zeros are
        // encoded too. A negative length throws NegativeArraySizeException.
        return encode(Arrays.copyOf(data, length));
    }

    /**
     * The input must hold an even number of hex digits; anything else throws
     * IllegalArgumentException.
     */
    public static byte[] decode(byte[] hex) {
        if (hex == null) {
            return null;
        }
        try {
            // Bytes above 0x7F decode to the replacement character, which is not a hex digit, so
            // they also end in IllegalArgumentException.
            return Hex.decodeHex(new String(hex, StandardCharsets.US_ASCII).toCharArray());
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Invalid hex data: " + e.getMessage(), e);
        }
    }

    /**
     * Hex of the UTF-8 bytes of the string.
     */
    public static String encodeString(String s) {
        if (s == null) {
            return null;
        }
        return new String(encode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }

    /**
     * Reverse of encodeString: the decoded bytes are read as UTF-8.
     */
    public static String decodeString(String hex) {
        if (hex == null) {
            return null;
        }
        // Malformed hex throws IllegalArgumentException from decode. Bytes that are not valid
        // UTF-8 become replacement characters instead.
        return new String(decode(hex.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
    }
}
