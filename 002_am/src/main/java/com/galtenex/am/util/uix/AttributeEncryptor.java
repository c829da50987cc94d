/*
 * Holds the password-based key and salt used to encrypt and decrypt attribute values during CSV
 * processing. preProcessDirectives reads the password and optional hash directives, checks the
 * password against a given hash or builds a new one, then derives the key and stores this object
 * in the context params, where getInstance finds it. encryptString and decryptString only work
 * after that step has run with a non-empty password, since they use currentKey and currentSalt.
 * The hash is 24 bytes written as 48 hex characters: the 16-byte digest from hashPwd followed by
 * the 8-byte salt.
 */
package com.galtenex.am.util.uix;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.HexBin;

import java.security.Key;
import java.util.Arrays;

public class AttributeEncryptor implements CsvLineProcessor.DirectivePreprocessor {
    private String currentHash;
    private Key currentKey;
    private byte[] currentSalt;
    
    static final String ALGO = "PBEWithMD5AndDES";
    static final int ITERATIONS = 8888;
    
    public static AttributeEncryptor getInstance(CsvLineProcessor.Context c) {
        return (AttributeEncryptor) c.params.get("AttributeEncryptor");
    }

    public String getCurrentHash() {
        return this.currentHash;
    }
    
    /**
     * A 32-character id decodes its last 16 hex digits into 8 bytes. A shorter id is
     * Base64-decoded and its bytes are taken from the end backwards: salt[0] is the last byte, and
     * positions beyond the decoded length stay unset.
     */
    private static byte[] getSaltFromSessionIId(String iid, int len) {
        byte[] salt = new byte[len];
        if (iid!=null) {
            if (iid.length()>=32) {
                salt = HexBin.decode(iid.substring(16).getBytes());
            }
            else {
                byte[] b1 = Base64.decode(iid.getBytes());
                for (int i=0; i<len; i++) {
                    int j = b1.length-1-i;
                    if (j>=0) {
                        salt[i] = b1[j];
                    }
                }
            }
        }
        return salt;
    }

    /**
     * Without a non-empty password directive, nothing is registered, and getInstance returns null
     * for this context.
     */
    public void preProcessDirectives(CsvLineProcessor.Context c) throws CsvLineProcessor.ProcessingException {
        String pwdraw = null;
        if (c.directives.containsKey("#!encryption.password")) {
            pwdraw = c.directives.get("#!encryption.password").get(0);
        }
        if (c.directives.containsKey("#!encryption.hash")) {
            this.currentHash = c.directives.get("#!encryption.hash").get(0);
        }
        if (pwdraw != null && pwdraw.length()!=0) {
            try {
                String pwd = BaseEncryptor.decryptPassphrase(pwdraw);
                if (this.currentHash != null) {
                    this.currentSalt = new byte[8];
                    // checkHash fills currentSalt with the salt stored in the hash, so values are
                    // encrypted with that salt rather than one derived from the session.
                    boolean valid = checkHash(this.currentHash, pwd, null, this.currentSalt);
                    if (!valid) {
                        throw new CsvLineProcessor.ProcessingException(1, "Invalid encryption hash/password", null);
                    }
                }
                else {
                    this.currentSalt = getSaltFromSessionIId(c.session.getIId(), 8);
                    this.currentHash = getHash(this.currentSalt, pwd);
                }
                this.currentKey = CryptoUtil.pbeKeyFromPwd(ALGO, pwd.toCharArray());
                c.params.put("AttributeEncryptor", this);
            } 
            catch (CsvLineProcessor.ProcessingException e) { 
                throw e;
            }
            catch (Exception e) { 
                throw new CsvLineProcessor.ProcessingException(1, "Runtime error " + e.getClass() + ": " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * The key derived from pwd encrypts pwd's own UTF-8 bytes with the salt, and MD5 of that
     * ciphertext gives the 16-byte result.
     */
    public static byte[] hashPwd(byte[] salt, String pwd) throws Exception {
        Key key = CryptoUtil.pbeKeyFromPwd(ALGO, pwd.toCharArray());
        byte [] data = CryptoUtil.pbeEncrypt(key, pwd.getBytes("UTF-8"), ALGO, salt, ITERATIONS);
        return CryptoUtil.md5Digest(data);
    }
    
    public static String getHash(byte[] salt, String pwd) throws Exception {
        byte [] md5 = hashPwd(salt, pwd);
        byte [] hashBytes = new byte[24];
        System.arraycopy(md5, 0, hashBytes, 0, 16);
        System.arraycopy(salt, 0, hashBytes, 16, 8);
        return new String(HexBin.encode(hashBytes));
    }
    
    public static boolean checkHash(String hash, String pwd) throws Exception {
        return checkHash(hash, pwd, null, null);
    }
    
    /**
     * When the out arrays are passed, the caller receives the stored digest and salt. A hash that
     * does not decode to exactly 24 bytes is rejected before any digest is computed.
     */
    public static boolean checkHash(String hash, String pwd, byte[] out_md5, byte[] out_salt) throws Exception {
        byte[] hashBytes = HexBin.decode(hash.getBytes());
        if (hashBytes.length!=24) {
            throw new SystemException.SecurityException("Invalid encryption hash length");
        }
        if (out_md5==null) {
            out_md5 = new byte[16];
        }
        if (out_salt==null) {
            out_salt = new byte[8];
        }
        System.arraycopy(hashBytes, 0, out_md5, 0, 16);
        System.arraycopy(hashBytes, 16, out_salt, 0, 8);
        byte [] computedMd5 = hashPwd(out_salt, pwd);
        return Arrays.equals(out_md5, computedMd5);
    }

    /**
     * A null value passes through as null. Otherwise the output is the ciphertext as hex, and any
     * failure is rethrown as SystemException.SecurityException.
     */
    final public String encryptString(String v) {
        if (v==null) {
            return null;
        }
        try {
            byte [] encrypted = CryptoUtil.pbeEncrypt(this.currentKey, v.getBytes("UTF-8"), ALGO, this.currentSalt, ITERATIONS);
            return new String(HexBin.encode(encrypted));
        } 
        catch (Exception e) { 
            e.printStackTrace();
            throw new SystemException.SecurityException(e.getClass() + ": " + e.getMessage(), e);
        }
    }
    
    final public String decryptString(String v) {
        if (v==null) {
            return null;
        }
        try {
            byte [] decrypted = CryptoUtil.pbeDecrypt(this.currentKey, HexBin.decode(v.getBytes("UTF-8")), ALGO, this.currentSalt, ITERATIONS);
            return new String(decrypted, "UTF-8");
        } 
        catch (Exception e) { 
            e.printStackTrace();
            throw new SystemException.SecurityException(e.getClass() + ": " + e.getMessage(), e);
        }
    }
}
