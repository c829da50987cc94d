package com.galtenex.am.util;

/**
 * Byte array helpers: slicing, joining and XOR.
 */
public final class BinUtil {

    private BinUtil() {
    }

    /**
     * Copies length bytes of a starting at index; the range must lie inside the array.
     */
    public static byte[] subBytes(byte[] a, int index, int length) {
        // A negative length throws NegativeArraySizeException, and a range past the end throws
        // from arraycopy.
        byte[] out = new byte[length];
        System.arraycopy(a, index, out, 0, length);
        return out;
    }

    /**
     * Cuts consecutive slices starting at offset, each one starting where the previous one ended:
     * lengths 16 and 8 give [offset, offset+16) and [offset+16, offset+24).
     */
    public static byte[][] subBytesMultiple(byte[] a, int offset, int... lengths) {
        byte[][] out = new byte[lengths.length][];
        for (int i = 0; i < lengths.length; i++) {
            out[i] = subBytes(a, offset, lengths[i]);
            // Each slice starts where the previous one ended.
            offset += lengths[i];
        }
        return out;
    }

    /**
     * XORs length bytes of a, from aIndex, with length bytes of b, from bIndex.
     */
    public static byte[] xor(byte[] a, int aIndex, byte[] b, int bIndex, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // Both ranges must lie inside their arrays.
            out[i] = (byte) (a[aIndex + i] ^ b[bIndex + i]);
        }
        return out;
    }

    /**
     * Concatenates the arrays in the order given.
     */
    public static byte[] join(byte[]... arrays) {
        int length = 0;
        for (byte[] i : arrays) {
            // A null array among the arguments throws NullPointerException.
            length += i.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] i : arrays) {
            System.arraycopy(i, 0, out, pos, i.length);
            pos += i.length;
        }
        return out;
    }
}
