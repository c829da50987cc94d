// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Cmd_Args_SEEJob): arguments of SEEJob
// (the SEE world and the job's bytes).
package com.ncipher.nfast.marshall;

public class M_Cmd_Args_SEEJob {
    public M_KeyID worldid;
    public M_ByteBlock seeargs;

    public M_Cmd_Args_SEEJob(M_KeyID worldid, M_ByteBlock seeargs) {
        this.worldid = worldid;
        this.seeargs = seeargs;
    }
}
