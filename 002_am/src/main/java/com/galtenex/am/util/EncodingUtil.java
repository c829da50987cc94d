/*
 * Converts byte arrays to and from Base64 or hex text, moves strings to and from UTF-8 bytes,
 * gzips strings into Base64 text and back, and converts characters beyond Latin-1 to and from
 * backslash-u escapes. The string helpers build on toBytes and toString, and the codec work is
 * handed to the Base64 and HexBin classes.
 */
package com.galtenex.am.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class EncodingUtil {

    private static final String BASE64 = "base64";
    private static final String HEX = "hex";

    private EncodingUtil(){}

    /**
     * Matching is exact and case-sensitive, so "BASE64" or a null encoding falls through to the
     * last branch and the same input array is returned.
     */
    public static byte[] encode(String encoding, byte[] data) {

        if (BASE64.equals(encoding)) {
            return Base64.encode(data);
        } else if (HEX.equals(encoding)) {
            return HexBin.encode(data);
        } else {
            // don't do any encoding
            return data;
        }
    }

    public static byte[] decode(String encoding, byte[] data) {

        if (BASE64.equals(encoding)) {
            return Base64.decode(data);
        } else if (HEX.equals(encoding)) {
            return HexBin.decode(data);
        } else {
            // don't do any decoding
            return data;
        }
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data);
    }

    public static byte[] base64Encode(byte[] data) {
        return Base64.encode(data);
    }

    public static String base64EncodeAsString(byte[] data) {
        return toString(base64Encode(data));
    }
    
    public static byte[] base64Decode(byte[] data) {
        return Base64.decode(data);
    }

    public static byte[] base64Decode(String dataAsString) {
        return base64Decode(toBytes(dataAsString));
    }
    
    public static byte[] hexBinEncode(byte[] data) {
        return HexBin.encode(data);
    }
    
    public static String hexBinEncodeAsString(byte[] data) {
        return toString(HexBin.encode(data));
    }
    
    public static byte[] hexBinDecode(byte[] data) {
        return HexBin.decode(data);
    }
    
    /**
     * Worked case: "abc" has odd length, becomes "0abc" and decodes to the two bytes 0x0a and
     * 0xbc; without the padding the digits would pair as ab and a lone c.
     */
    public static byte[] hexBinDecode(String dataAsString) {
        // pad odd-length input with a leading zero
        if (dataAsString.length() % 2 == 1) {
            dataAsString = "0" + dataAsString;
        }
        return hexBinDecode(toBytes(dataAsString));
    }
    
    /**
     * Returns null for null instead of throwing; every Java platform must support UTF-8, so the
     * default-charset fallback is reached only if that lookup fails.
     */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return s.getBytes();
        }
    }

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

    public static String zipString(String uncompressed) throws IOException {
        ByteArrayOutputStream byo	= new ByteArrayOutputStream();
        GZIPOutputStream zo			= new GZIPOutputStream(byo);
        zo.write(uncompressed.getBytes("UTF-8"));
        // Closing the gzip stream writes its remaining compressed data and trailer into byo, so
        // toByteArray must come after it or the result would be cut short.
        zo.close();
        byte[] zz	= byo.toByteArray();
        zz			= Base64.encode(zz);
        return new String(zz);
    }

    public static String unzipString(String compressed) throws IOException {
        // Input must be Base64 of gzip data such as zipString returns; bytes that are not gzip
        // after decoding make GZIPInputStream throw an IOException.
        byte[]	zz				= Base64.decode(compressed.getBytes());
        GZIPInputStream zi		= new GZIPInputStream(new ByteArrayInputStream(zz));
        byte[] bybuf			= new byte[1024];
        ByteArrayOutputStream	byo	= new ByteArrayOutputStream();
        int k;
        while ((k = zi.read(bybuf)) > -1) byo.write(bybuf, 0, k);
        zi.close();
        return new String(byo.toByteArray(),"UTF-8");
    }

        /**
         * Shared by all calls to native2ascii; a character is written unchanged if ISO-8859-1 can
         * encode it, that is, code points up to U+00FF.
         */
        private static CharsetEncoder asciiEncoder = Charset.forName("ISO-8859-1").newEncoder();
        
        /**
         * see native2ascii command line tool
         */
        public static String native2ascii(String s) {
            StringBuilder sb = new StringBuilder();
            native2ascii(sb, s);
            return sb.toString();
        }

        /**
         * see native2ascii command line tool
         * @return number of characters written as unicode escapes
         */
        public static int native2ascii(StringBuilder sb, String s) {
            int u = 0;
            for (int i = 0; i < s.length(); i++){
                char c = s.charAt(i);
                // Example: U+00E9 is copied as is, while U+20AC becomes a backslash, 'u' and
                // "20ac"; a character above U+FFFF gets two escapes, one per surrogate.
                if (asciiEncoder.canEncode(c)){
                    sb.append(c);
                } 
                else {
                    int code = c;
                    sb.append("\\u").append(String.format("%04x", code));
                    u++;
                }
            }
            return u;
        }

        /**
         * see native2ascii -reverse command line tool
         */
        public static String ascii2native(String s) {
            StringBuilder sb = new StringBuilder();
            ascii2native(sb, s);
            return sb.toString();
        }

        /**
         * see native2ascii -reverse command line tool
         * @return number of unicode escapes decoded
         */        
        public static int ascii2native(StringBuilder sb, String s) {
            int u = 0;
            for (int i = 0; i < s.length();) {
                // The i+5 bound ensures four characters follow the backslash-u pair; a shorter
                // tail, such as a backslash, 'u' and "12" at the end, is copied unchanged.
                if (s.charAt(i) == '\\' && i+5 < s.length() && s.charAt(i+1) == 'u') {
                    // Example: "00e9" parses to 233, one char; non-hex characters here make
                    // parseInt throw NumberFormatException.
                    int k = Integer.parseInt(s.substring(i+2, i+6), 16);
                    sb.append(Character.toChars(k));
                    i += 6;
                    u++;
                }
                else {
                    sb.append(s.charAt(i));
                    i++;
                }
            }
            return u;
        }
    }
