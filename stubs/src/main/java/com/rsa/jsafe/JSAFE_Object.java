// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_Object): what every Crypto-J object has, a way to
// wipe the sensitive data it holds.
package com.rsa.jsafe;

public interface JSAFE_Object {
    void clearSensitiveData();
}
