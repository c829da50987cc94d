// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_ByteBlock): a block of bytes in a
// command or reply.
package com.ncipher.nfast.marshall;

public class M_ByteBlock {
    public byte[] value;

    public M_ByteBlock(byte[] value) {
        this.value = value;
    }
}
