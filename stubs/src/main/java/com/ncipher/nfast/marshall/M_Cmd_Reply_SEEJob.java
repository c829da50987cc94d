// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Cmd_Reply_SEEJob): reply of SEEJob,
// the SEE world's answer bytes.
package com.ncipher.nfast.marshall;

public class M_Cmd_Reply_SEEJob {
    public M_ByteBlock seereply;

    public M_Cmd_Reply_SEEJob() {
    }
}
