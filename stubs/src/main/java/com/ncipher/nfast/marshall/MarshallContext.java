// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.MarshallContext): turns a structure into
// bytes. The stand-in's wire form of a ticket is its bytes, after a 32-bit little-endian length when
// lengthPrefix is set.
package com.ncipher.nfast.marshall;

public final class MarshallContext {
    private MarshallContext() {
    }

    public static byte[] marshall(M_Ticket ticket, boolean lengthPrefix) {
        byte[] v = ticket.value;
        if (!lengthPrefix) {
            return v.clone();
        }
        byte[] out = new byte[4 + v.length];
        out[0] = (byte) v.length;
        out[1] = (byte) (v.length >> 8);
        out[2] = (byte) (v.length >> 16);
        out[3] = (byte) (v.length >> 24);
        System.arraycopy(v, 0, out, 4, v.length);
        return out;
    }
}
