// Stand-in for nCipher nFast Java API (com.ncipher.nfast.connect.utils.EasyConnection): a helper over an
// NFConnection whose transactChecked turns a reply status other than OK into StatusNotOK.
package com.ncipher.nfast.connect.utils;

import com.ncipher.nfast.NFException;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.connect.StatusNotOK;
import com.ncipher.nfast.marshall.M_Cmd;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_Reply;
import com.ncipher.nfast.marshall.M_Status;

public class EasyConnection {
    private final NFConnection conn;

    public EasyConnection(NFConnection conn) {
        this.conn = conn;
    }

    public M_Reply transactChecked(M_Command cmd) throws NFException {
        M_Reply reply = conn.transact(cmd);
        if (reply.status != M_Status.OK) {
            throw new StatusNotOK(M_Cmd.toString(cmd.cmd) + " command returned status " + M_Status.toString(reply.status));
        }
        return reply;
    }
}
