/*
 * Stateless byte-array helpers. Conversions are big-endian, and array results are new arrays
 * except when trimTrailingZeros has nothing to trim.
 */
package com.galtenex.am.dp.android;

public class BinUtil {

    private BinUtil() {
    }

    /**
     * Big-endian: {0x01, 0x02} gives 1*256 + 2 = 258. Past four bytes the shift count wraps modulo
     * 32, folding leading bytes into low positions.
     */
    public static final int byteArrayToInt(byte[] b) {
        int out = 0;

        for (int i = b.length - 1; i >= 0; i--) {
          out += (b[b.length - 1 - i] & 0xFF) << (8 * i);
        }

        return out;
    }

    /**
     * Keeps the low length bytes of i in big-endian order: (258, 2) gives {0x01, 0x02}, and (258,
     * 1) gives {0x02}.
     */
    public static final byte[] intToByteArray(int i, int length) {
        byte[] out = new byte[length];

        for (int j = length - 1; j >= 0; j--) {
            out[length - 1 - j] = (byte) (i >>> (8 * j));
        }

        return out;
    }

    /**
     * Slices consecutively from offset: offset 2 with lengths 3 and 4 gives bytes 2–4 and 5–8;
     * running past the end throws from System.arraycopy.
     */
    public static byte[][] subBytesMultiple(byte[] plainText, int offset, int... lengths) {
        byte[][] out = new byte[lengths.length][];

        for (int i = 0; i < out.length; i++) {
            out[i] = subBytes(plainText, offset, lengths[i]);
            offset += lengths[i];
        }

        return out;
    }

    public static byte[] subBytes(byte[] a, int index, int length) {
        byte[] out = new byte[length];
        System.arraycopy(a, index, out, 0, length);
        return out;
    }

    public static byte[] xor(byte[] a, int a_index, byte[] b, int b_index, int length) {
        byte[] xor = new byte[length];
        for (int i = 0; i < length; i++) {
            xor[i] = (byte) (a[a_index + i] ^ b[b_index + i]);
        }
        return xor;
    }

    public static byte[] join(byte[]... b) {
        int length = 0;

        for (byte[] i: b) {
            length += i.length;
        }

        byte[] out = new byte[length];
        int start = 0;

        for (byte[] i: b) {
            System.arraycopy(i, 0, out, start, i.length);
            start += i.length;
        }

        return out;
    }

    /**
     * {1, 0, 0} becomes {1}, and an all-zero array becomes empty; with no trailing zero the same
     * array instance is returned.
     */
    public static byte[] trimTrailingZeros(byte[] b) {
        int i;
        for (i = b.length - 1; i >= 0; i--) {
            if (b[i] != 0) break;
        }

        if (b.length > i + 1) {
            byte[] b2 = new byte[i + 1];
            System.arraycopy(b, 0, b2, 0, i + 1);
            b = b2;
        }

        return b;
    }

    public static int count1bits(byte b) {
        // Masking stops sign extension, so (byte) -1 counts as 255 and gives 8.
        return count1bits(b & 0xFF);
    }

    /**
     * Counts the number of "one" bits in the lowest 8 bits of the value.
     */
    public static int count1bits(int i) {
        int n = 0;

        // Stops early once no set bits remain; the eight-round cap bounds negative ints, whose
        // sign bits survive >>=.
        for (int j = 0; j < 8; j++) {
            n += i & 1;
            i >>= 1;
            if (i == 0) {
                break;
            }
        }

        return n;
    }

    public static boolean compereByteArray(byte[] b1, byte[] b2) {
        boolean compert = true;
        // Returns false when either array is empty or the lengths differ; otherwise it stops at
        // the first differing byte.
        if (b1.length != 0 && b2.length != 0) {

            if (!(b1.length != b2.length)) {
                for (int i = 0; i < b1.length && i < b2.length; i++) {
                    if (b1[i] != b2[i]) {
                        compert = false;
                        break;
                    }
                }
            } else {
                compert = false;
            }
        } else {
            return false;
        }
        return compert;
    }
}
