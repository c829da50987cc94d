// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Tag): the caller's tag on a command.
package com.ncipher.nfast.marshall;

public class M_Tag {
    public long value;

    public M_Tag(long value) {
        this.value = value;
    }
}
