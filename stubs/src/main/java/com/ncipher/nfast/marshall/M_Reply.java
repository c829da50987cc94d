// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Reply): the hardserver's reply (command
// number, status from M_Status, and the command's M_Cmd_Reply_* when the status is OK).
package com.ncipher.nfast.marshall;

public class M_Reply {
    public int cmd;
    public int status;
    public Object reply;

    public M_Reply() {
    }
}
