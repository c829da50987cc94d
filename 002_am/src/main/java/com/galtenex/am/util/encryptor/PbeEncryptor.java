/*
 * Encrypts and decrypts bytes with a password-based key from CryptoUtil. The password is the user
 * salt or, when that is null or empty, the value of getDefaultUserSalt, which subclasses can
 * override. The key is derived in setUserSalt, or lazily on the first encrypt or decrypt if
 * setUserSalt was never called. Failures in key derivation or in the cipher are rethrown as an
 * unchecked JavaRuntimeException.
 */
package com.galtenex.am.util.encryptor;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.IEncryptor;

import java.security.Key;

/**
 * This is a PBE encryptor based on password. The password is computed from one
 * time initialized "user salt".
 */
public class PbeEncryptor extends BaseEncryptor implements IEncryptor {
    
    protected String getDefaultUserSalt() {
        return "NoPwd";
    }
    
    public byte[] encrypt(byte[] inputBytes) {
        if (pbeKey == null) setUserSalt(userSalt);
        try {
            return CryptoUtil.pbeEncrypt(pbeKey, inputBytes);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
    }
    
    protected byte[] decrypt(byte[] inputBytes) {
        if (pbeKey == null) setUserSalt(userSalt);
        try {
            return CryptoUtil.pbeDecrypt(pbeKey, inputBytes);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
    }
    
    public void setUserSalt(String userSalt) {
        // The raw argument is stored, so getUserSalt returns null or empty while the default
        // password is in use.
        this.userSalt = userSalt;
        setPbePwd(userSalt);
    }
    
    public String getUserSalt() {
        return userSalt;
    }
    
    public boolean isUserSaltSupported() {
        return true;
    }
    
    private void setPbePwd(String userSalt) {
        if (userSalt == null || userSalt.length() == 0) userSalt = getDefaultUserSalt();
        pbePwd = userSalt.toCharArray();
        try {
            pbeKey = CryptoUtil.pbeKeyFromPwd(pbePwd);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
    }
    
    private String userSalt;
    
    private char[] pbePwd;
    
    private Key pbeKey = null;
}
