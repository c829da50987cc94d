// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Cmd_Reply_LoadBlob): reply of LoadBlob,
// the handle of the loaded key.
package com.ncipher.nfast.marshall;

public class M_Cmd_Reply_LoadBlob {
    public M_KeyID idka;

    public M_Cmd_Reply_LoadBlob() {
    }
}
