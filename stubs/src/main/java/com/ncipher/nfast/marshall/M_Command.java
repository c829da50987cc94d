// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Command): a command to the hardserver
// (command number from M_Cmd, tag, and the command's M_Cmd_Args_* arguments).
package com.ncipher.nfast.marshall;

public class M_Command {
    public int cmd;
    public M_Tag tag;
    public Object args;

    public M_Command() {
    }
}
