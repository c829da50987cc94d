// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_PKCS11SessionSpec): what a PKCS#11 session is
// opened on: the PKCS#11 library, the token label and the user PIN (pin[offset .. offset+length)).
package com.rsa.jsafe;

import java.util.Arrays;

public class JSAFE_PKCS11SessionSpec {
    final String library;
    final String tokenLabel;
    final char[] pin;

    public JSAFE_PKCS11SessionSpec(String library, String tokenLabel, char[] pin, int offset, int length) {
        this.library = library;
        this.tokenLabel = tokenLabel;
        this.pin = pin != null ? Arrays.copyOfRange(pin, offset, offset + length) : null;
    }
}
