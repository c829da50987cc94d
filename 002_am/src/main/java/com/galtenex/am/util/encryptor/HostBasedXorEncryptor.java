/*
 * XORs each input byte with a key derived from a salt string, cycling the key over the input, so
 * the same operation both encrypts and decrypts. The key is built by setUserSalt, or lazily on
 * first use if setUserSalt was never called. It is derived from the given salt or, when that is
 * empty, from the thread's agentIpAddr property or the local host address.
 */
package com.galtenex.am.util.encryptor;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.IEncryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This is a XOR encryptor whose xor-key is the SHA-1 digest of the "user salt",
 * which defaults to a combination of the string "NoSalt" and the host IP
 * address.
 */
public class HostBasedXorEncryptor extends BaseEncryptor implements IEncryptor {
    
    protected String getDefaultUserSalt() {
        String alea;
        try {
            alea = getThreadProperty("agentIpAddr");
            if (alea == null || alea.length() == 0) alea = InetAddress.getLocalHost().getHostAddress();
            return "NoSalt||" + alea;
        } catch (UnknownHostException ex) {
            return "NoSalt";
        }
    }
    
    public byte[] encrypt(byte[] inputBytes) {
        // A null key means setUserSalt has not run yet. The stored salt, possibly null, then falls
        // back to the default.
        if (xorKey == null) setUserSalt(userSalt);
        byte[] outputBytes = new byte[inputBytes.length];
        for (int i = 0; i < inputBytes.length; i++) {
            // The key index wraps around, so with a 20-byte key, input byte 25 uses key byte 5.
            outputBytes[i] = (byte) (inputBytes[i] ^ xorKey[i % xorKey.length]);
        }
        return outputBytes;
    }
    
    protected byte[] decrypt(byte[] inputBytes) {
        return encrypt(inputBytes);
    }
    
    public boolean isUserSaltSupported() {
        return false;
    }
    
    public void setUserSalt(String userSalt) {
        // The raw argument is kept, so getUserSalt returns null or empty even though the key came
        // from the default.
        this.userSalt = userSalt;
        try {
            if (userSalt == null || userSalt.length() == 0) userSalt = getDefaultUserSalt();
            xorKey = CryptoUtil.sha1Digest(userSalt);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
    }
    
    public String getUserSalt() {
        return userSalt;
    }
    
    private String userSalt;
    
    private byte[] xorKey;
}
