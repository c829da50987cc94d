/*
 * Passes bytes through unchanged in both directions. It also overrides the string-level
 * encryptAndEncode and decodeAndDecrypt, so text comes back exactly as given. It reports the user
 * salt as unsupported.
 */
package com.galtenex.am.util.encryptor;

import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.IEncryptor;

/**
 * This is default encoder without any encryption
 */
public class ClearTextEncoder extends BaseEncryptor implements IEncryptor {
    
    public byte[] encrypt(byte[] inputBytes) {
        return inputBytes;
    }
    
    protected byte[] decrypt(byte[] inputBytes) {
        return inputBytes;
    }
    
    public String encryptAndEncode(String inputString) {
        return inputString;
    }
    
    protected String decodeAndDecrypt(String inputString) {
        return inputString;
    }
    
    public boolean isUserSaltSupported() {
        return false;
    }
}
