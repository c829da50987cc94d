// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Cmd_Reply_GetTicket): reply of GetTicket.
package com.ncipher.nfast.marshall;

public class M_Cmd_Reply_GetTicket {
    public M_Ticket ticket;

    public M_Cmd_Reply_GetTicket() {
    }
}
