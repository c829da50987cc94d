package com.galtenex.am.util;

/**
 * Base64 coding of byte arrays: standard alphabet, padded, on one line. The work is done by
 * commons-codec; null in gives null out.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        // Encodes without chunking, so the output has no line breaks.
        return org.apache.commons.codec.binary.Base64.encodeBase64(data);
    }

    /**
     * Characters outside the Base64 alphabet, such as line breaks, are skipped, so wrapped text
     * decodes too.
     */
    public static byte[] decode(byte[] data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(data);
    }
}
