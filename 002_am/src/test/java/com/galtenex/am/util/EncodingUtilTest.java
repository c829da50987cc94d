/*
 * Fixes EncodingUtil's hex and Base64 formats by example.
 */
package com.galtenex.am.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodingUtilTest {

    @Test
    public void hexIsUpperCaseAndOddLengthGetsLeadingZero() {
        assertEquals("0ABC", EncodingUtil.hexBinEncodeAsString(new byte[] { 0x0a, (byte) 0xbc }));
        // The odd-length "abc" is read as "0abc", giving 0x0A 0xBC; lowercase digits are accepted.
        assertArrayEquals(new byte[] { 0x0a, (byte) 0xbc }, EncodingUtil.hexBinDecode("abc"));
    }

    @Test
    public void base64MatchesRfc4648AndSkipsLineBreaks() {
        assertEquals("Zm9vYmE=", EncodingUtil.base64EncodeAsString(EncodingUtil.toBytes("fooba")));
        // The CRLF inside the input is skipped, so the two halves decode as one string.
        assertEquals("foobar", EncodingUtil.toString(EncodingUtil.base64Decode("Zm9v\r\nYmFy")));
    }
}
