/*
 * Encodes and decodes bytes with Base64 through the shared Base64 utility. No key or salt is
 * involved, so the user salt is reported as unsupported.
 */
package com.galtenex.am.util.encryptor;

import com.galtenex.am.util.Base64;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.IEncryptor;

/**
 * This is base64 "encryption"
 */
public final class Base64Encoder extends BaseEncryptor implements IEncryptor {
    
    public byte[] encrypt(byte[] inputBytes) {
        return Base64.encode(inputBytes);
    }
    
    protected byte[] decrypt(byte[] inputBytes) {
        return Base64.decode(inputBytes);
    }
    
    public boolean isUserSaltSupported() {
        return false;
    }
}
