// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_KeyAttributes): attributes given to a key made on a
// device: its class (1 = public key, 2 = private key) and usage bits (e.g. 0x20 data encipherment,
// 0x100 digital signature), plus two further values the stand-in only keeps.
package com.rsa.jsafe;

public class JSAFE_KeyAttributes {
    final int keyClass;
    final int keyUsage;
    final int reserved1;
    final int reserved2;

    public JSAFE_KeyAttributes(int keyClass, int keyUsage, int reserved1, int reserved2) {
        this.keyClass = keyClass;
        this.keyUsage = keyUsage;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
    }
}
