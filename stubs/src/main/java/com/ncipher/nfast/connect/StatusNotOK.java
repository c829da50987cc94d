// Stand-in for nCipher nFast Java API (com.ncipher.nfast.connect.StatusNotOK): a command came back with
// a status other than OK.
package com.ncipher.nfast.connect;

import com.ncipher.nfast.NFException;

public class StatusNotOK extends NFException {
    private static final long serialVersionUID = 1L;

    public StatusNotOK(String message) {
        super(message);
    }
}
