// Stand-in for nCipher Key Management Java API (com.ncipher.km.nfkm.SecurityWorld): the security world
// reached over a hardserver connection; in the stand-in its modules are the in-memory hardserver's, all
// usable.
package com.ncipher.km.nfkm;

import com.ncipher.nfast.NFException;
import com.ncipher.nfast.connect.NFConnection;

public class SecurityWorld {
    private final NFConnection conn;

    /**
     * The callback is dropped here; the nCipher security world uses it to ask for passphrases.
     */
    public SecurityWorld(NFConnection conn, ConsoleCallBack callBack) {
        this.conn = conn;
    }

    public NFConnection getConnection() {
        return conn;
    }

    public Module[] getModules() throws NFException {
        int[] ids = conn.moduleIDs();
        Module[] modules = new Module[ids.length];
        for (int i = 0; i < ids.length; i++) {
            modules[i] = new Module(ids[i], true);
        }
        return modules;
    }
}
