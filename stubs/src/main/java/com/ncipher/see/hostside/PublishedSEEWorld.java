// Stand-in for nCipher SEE host-side Java API (com.ncipher.see.hostside.PublishedSEEWorld): the host's
// handle on a SEE world that a SEE machine published under a name on a module. No SEE machine runs in the
// stand-in hardserver, so no world is published and the constructor reports that.
package com.ncipher.see.hostside;

import com.ncipher.nfast.NFException;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.marshall.M_KeyID;

public class PublishedSEEWorld {
    private M_KeyID worldID;
    private final StringBuilder trace = new StringBuilder();

    public PublishedSEEWorld(NFConnection conn, int module, String name) throws NFException {
        boolean known = false;
        for (int id : conn.moduleIDs()) {
            known |= id == module;
        }
        if (!known) {
            throw new NFException("Module " + module + " is not known to the hardserver");
        }
        throw new NFException("No SEE world is published under the name '" + name + "' on module " + module
                + " (no SEE machine runs in the stand-in hardserver)");
    }

    public M_KeyID getWorldID() {
        return worldID;
    }

    /** The text the SEE machine wrote to its trace buffer. */
    public String traceToString() throws NFException {
        return trace.toString();
    }
}
