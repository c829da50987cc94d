/*
 * Pins CryptoUtil's key check values to fixed expected values and tests its encrypt and decrypt
 * against a plain JCE Cipher. A longer IV is cut to the cipher's block, an extra flag zero-pads
 * data for a NoPadding mode, and for OAEP the IV argument is used as the label.
 */
package com.galtenex.am.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoUtilTest {

    @Test
    public void kcvMatchesStandardVectors() throws Exception {
        assertEquals("D5D44F", CryptoUtil.getKCV("0123456789ABCDEF"));
        // a double-length key is used as K1 K2 K1
        assertEquals("08D7B4", CryptoUtil.getKCV("0123456789ABCDEFFEDCBA9876543210"));
        assertEquals("DC95C0", CryptoUtil.getKCV("0000000000000000000000000000000000000000000000000000000000000000"));
        KeyPair kp = CryptoUtil.generateKeyPair("RSA", 1024, null, null);
        // For an RSA pair the check value is the same whichever half is passed, so a public key
        // can be matched to its private key.
        assertEquals(CryptoUtil.getKCV(kp.getPublic(), null, null), CryptoUtil.getKCV(kp.getPrivate(), null, null));
    }

    @Test
    public void symmetricUsesFirstBlockOfIvAndZeroPadsWithoutPadding() throws Exception {
        SecretKey key = new SecretKeySpec(CryptoUtil.getSecureRandomBytes(16), "AES");
        // A 20-byte IV is used for AES, whose block is 16 bytes; the JCE decryption with only its
        // first 16 bytes shows that CryptoUtil takes that prefix.
        byte[] iv = CryptoUtil.getSecureRandomBytes(20), data = "secret".getBytes("UTF-8");
        byte[] c = CryptoUtil.encrypt(key, data, "AES/CBC/PKCS5Padding", null, iv);
        Cipher jce = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jce.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv, 0, 16));
        assertArrayEquals(data, jce.doFinal(c));
        assertArrayEquals(data, CryptoUtil.decrypt(key, c, "AES/CBC/PKCS5Padding", null, iv));

        // With the trailing true, the 6 bytes of data are padded with zeros to one 16-byte block;
        // decryption gives that whole block back, the data followed by 10 zero bytes.
        c = CryptoUtil.encrypt(key, data, "AES/ECB/NoPadding", null, null, true);
        assertArrayEquals(Arrays.copyOf(data, 16), CryptoUtil.decrypt(key, c, "AES/ECB/NoPadding", null, null, true));
    }

    @Test
    public void rsaOaepTakesIvAsLabel() throws Exception {
        KeyPair kp = CryptoUtil.generateKeyPair("RSA", 1024, null, null);
        byte[] label = CryptoUtil.getSecureRandomBytes(16), data = "session key".getBytes("UTF-8");
        byte[] c = CryptoUtil.encrypt(kp.getPublic(), data, "RSA/ECB/OAEPWithSHA1AndMGF1Padding", null, label);
        Cipher jce = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        jce.init(Cipher.DECRYPT_MODE, kp.getPrivate(),
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
        assertArrayEquals(data, jce.doFinal(c));
        assertArrayEquals(data, CryptoUtil.decrypt(kp.getPrivate(), c, "RSA/ECB/OAEPWithSHA1AndMGF1Padding", null, label));
    }
}
