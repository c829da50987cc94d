// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_Session): a logged-in PKCS#11 session. No PKCS#11
// library is loaded: the session is on an in-memory token named by library and token label, where RSA
// private keys generated through the session stay for the life of the process. The PIN accepted is the
// system property com.rsa.jsafe.standin.pin, or any non-empty PIN when it is unset.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public class JSAFE_Session implements JSAFE_Object {
    static final String PROP_PIN = "com.rsa.jsafe.standin.pin";

    final StandInSupport.Token token;
    private volatile boolean open = true;

    private JSAFE_Session(StandInSupport.Token token) {
        this.token = token;
    }

    public static JSAFE_Session getInstance(JSAFE_PKCS11SessionSpec spec) throws GeneralSecurityException {
        if (spec == null || spec.library == null || spec.tokenLabel == null) {
            throw new GeneralSecurityException("PKCS#11 library and token label must be given");
        }
        if (spec.pin == null || spec.pin.length == 0) {
            throw new GeneralSecurityException("PKCS#11 login failed: no PIN");
        }
        String expected = System.getProperty(PROP_PIN);
        if (expected != null && !Arrays.equals(expected.toCharArray(), spec.pin)) {
            throw new GeneralSecurityException("PKCS#11 login failed: incorrect PIN");
        }
        return new JSAFE_Session(StandInSupport.Token.get(spec.library, spec.tokenLabel));
    }

    public String getDevice() {
        return StandInSupport.DEVICE_PKCS11;
    }

    boolean isOpen() {
        return open;
    }

    /** Logs out and closes the session. */
    @Override
    public void clearSensitiveData() {
        open = false;
    }
}
