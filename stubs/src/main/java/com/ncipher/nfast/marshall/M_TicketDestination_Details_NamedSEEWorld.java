// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_TicketDestination_Details_NamedSEEWorld):
// ticket destination "named SEE world" (destination 4), naming the world.
package com.ncipher.nfast.marshall;

public class M_TicketDestination_Details_NamedSEEWorld {
    public M_KeyID world;

    public M_TicketDestination_Details_NamedSEEWorld() {
    }
}
