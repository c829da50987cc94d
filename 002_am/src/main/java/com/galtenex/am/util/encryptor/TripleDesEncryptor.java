/*
 * Encrypts and decrypts bytes with DESede in CBC mode with PKCS5 padding and a fixed eight-byte
 * IV. The key is built from the SHA-1 digest of the user salt. It is derived in setUserSalt, or
 * lazily on the first call if the salt was never set. A null or empty salt falls back to
 * getDefaultUserSalt, which subclasses override. Failures surface as JavaRuntimeException.
 */
package com.galtenex.am.util.encryptor;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.IEncryptor;

import java.security.Key;

/**
 * This is a DES-EDE encryptor based on key template. The key template is
 * computed from one time initialized "user salt".
 */
public class TripleDesEncryptor extends BaseEncryptor implements IEncryptor {
    
    protected String getDefaultUserSalt() {
        return "NoSalt";
    }
    
    public byte[] encrypt(byte[] inputBytes) {
        if (key == null) setUserSalt(userSalt);
        try {
            return CryptoUtil.desEdeEncrypt(key, inputBytes, "DESede/CBC/PKCS5Padding", null, defIvBytes);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
    }
    
    protected byte[] decrypt(byte[] inputBytes) {
        if (key == null) setUserSalt(userSalt);
        try {
            return CryptoUtil.desEdeDecrypt(key, inputBytes, "DESede/CBC/PKCS5Padding", null, defIvBytes);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
    }
    
    public void setUserSalt(String userSalt) {
        // Storing the raw argument keeps getUserSalt returning what the caller gave, even when the
        // default was used for the key.
        this.userSalt = userSalt;
        setKeyTemplate(userSalt);
    }
    
    public String getUserSalt() {
        return userSalt;
    }
    
    public boolean isUserSaltSupported() {
        return true;
    }
    
    private void setKeyTemplate(String userSalt) {
        if (userSalt == null || userSalt.length() == 0) userSalt = getDefaultUserSalt();
        try {
            byte[] digest = CryptoUtil.sha1Digest(userSalt);
            // The template is 24 bytes long. A 20-byte SHA-1 digest fills bytes 0 to 19, and bytes
            // 20 to 23 stay zero before the template is turned into a key.
            keyTemplate = new byte[24];
            System.arraycopy(digest, 0, keyTemplate, 0, digest.length);
            key = CryptoUtil.desEdeTemplateToKey(keyTemplate, null);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
    }
    
    private String userSalt;
    
    private byte[] keyTemplate;
    
    private Key key = null;
    
    private byte defIvBytes[] = { 3, 3, 3, 3, 3, 3, 3, 3 };
}
