// Stand-in for nCipher nFast Java API (com.ncipher.nfast.NFException): the base checked exception of the
// nFast host libraries.
package com.ncipher.nfast;

public class NFException extends Exception {
    private static final long serialVersionUID = 1L;

    public NFException(String message) {
        super(message);
    }
}
