// Stand-in for nCipher nFast Java API (com.ncipher.nfast.connect.HaveOutstandingRequests): a connection
// was closed while requests on it were still outstanding.
package com.ncipher.nfast.connect;

import com.ncipher.nfast.NFException;

public class HaveOutstandingRequests extends NFException {
    private static final long serialVersionUID = 1L;

    public HaveOutstandingRequests(String message) {
        super(message);
    }
}
