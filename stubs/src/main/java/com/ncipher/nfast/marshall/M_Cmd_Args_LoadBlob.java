// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Cmd_Args_LoadBlob): arguments of
// LoadBlob (flags, module, key blob, and the key that protects the blob, if any).
package com.ncipher.nfast.marshall;

public class M_Cmd_Args_LoadBlob {
    public long flags;
    public int module;
    public M_ByteBlock blob;
    public M_KeyID idkb;

    public M_Cmd_Args_LoadBlob(long flags, int module, M_ByteBlock blob) {
        this.flags = flags;
        this.module = module;
        this.blob = blob;
    }

    public void set_idkb(M_KeyID idkb) {
        this.idkb = idkb;
    }
}
