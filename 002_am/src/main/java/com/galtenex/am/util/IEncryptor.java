/*
 * Contract for encryptors offered by EncryptorUtil's menus, with an optional user salt each
 * instance may support.
 */
package com.galtenex.am.util;

public interface IEncryptor {
    
    String getEncryptorId();
    String getEncryptorShortName();
    String encryptAndEncode(String passphrase);
    byte[] encrypt(byte[] value);

    void setUserSalt(String salt);
    String getUserSalt();
    boolean isUserSaltSupported();
    
}
