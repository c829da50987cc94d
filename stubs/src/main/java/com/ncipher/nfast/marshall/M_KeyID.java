// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_KeyID): the handle of an object loaded
// in the hardserver.
package com.ncipher.nfast.marshall;

public class M_KeyID {
    public long value;

    public M_KeyID(long value) {
        this.value = value;
    }
}
