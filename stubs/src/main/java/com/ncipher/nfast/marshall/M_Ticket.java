// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Ticket): a ticket that lets another
// party use a loaded key.
package com.ncipher.nfast.marshall;

public class M_Ticket {
    public byte[] value;

    public M_Ticket(byte[] value) {
        this.value = value;
    }
}
