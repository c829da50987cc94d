// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Cmd): command numbers, with the numbers
// the callers use (LoadBlob 32, SEEJob 95, GetTicket 100).
package com.ncipher.nfast.marshall;

public final class M_Cmd {
    public static final int LoadBlob = 32;
    public static final int SEEJob = 95;
    public static final int GetTicket = 100;

    private M_Cmd() {
    }

    public static String toString(int cmd) {
        switch (cmd) {
        case LoadBlob:
            return "LoadBlob";
        case SEEJob:
            return "SEEJob";
        case GetTicket:
            return "GetTicket";
        default:
            return "Cmd#" + cmd;
        }
    }
}
