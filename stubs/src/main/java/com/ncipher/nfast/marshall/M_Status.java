// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Status): reply status codes; OK is 0,
// the others are plain distinct numbers of the stand-in.
package com.ncipher.nfast.marshall;

public final class M_Status {
    public static final int OK = 0;
    public static final int UnknownCommand = 1;
    public static final int InvalidParameter = 2;
    public static final int UnknownModule = 3;
    public static final int UnknownID = 4;

    private M_Status() {
    }

    public static String toString(int status) {
        switch (status) {
        case OK:
            return "OK";
        case UnknownCommand:
            return "UnknownCommand";
        case InvalidParameter:
            return "InvalidParameter";
        case UnknownModule:
            return "UnknownModule";
        case UnknownID:
            return "UnknownID";
        default:
            return "Status#" + status;
        }
    }
}
