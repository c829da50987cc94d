// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_Cmd_Args_GetTicket): arguments of
// GetTicket (flags, the object, the destination kind, e.g. 4 = named SEE world, and
// its details).
package com.ncipher.nfast.marshall;

public class M_Cmd_Args_GetTicket {
    public long flags;
    public M_KeyID obj;
    public int dest;
    public M_TicketDestination_Details_NamedSEEWorld destspec;

    public M_Cmd_Args_GetTicket() {
    }
}
