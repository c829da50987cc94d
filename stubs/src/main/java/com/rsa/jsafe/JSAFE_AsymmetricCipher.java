// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_AsymmetricCipher): RSA encryption named
// "RSA/PKCS1Block02Pad", "RSA/NoPad" or "RSA/PKCS1V2OAEPPad/<digest>/MGF1/<digest>/SpecifiedParams"
// (OAEP with an empty label), run by the JDK's JCE. Keys held as key tokens are used on the token of the
// PKCS#11 sessions given to init.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class JSAFE_AsymmetricCipher implements JSAFE_Object {
    private final String jceTransformation;
    private final AlgorithmParameterSpec params;
    private Cipher cipher;

    private JSAFE_AsymmetricCipher(String jceTransformation, AlgorithmParameterSpec params) {
        this.jceTransformation = jceTransformation;
        this.params = params;
    }

    public static JSAFE_AsymmetricCipher getInstance(String transformation, String device) throws GeneralSecurityException {
        StandInSupport.device(device);
        String[] parts = transformation != null ? transformation.split("/") : new String[0];
        if (parts.length < 2 || !"RSA".equalsIgnoreCase(parts[0])) {
            throw new NoSuchAlgorithmException("Unknown asymmetric transformation: " + transformation);
        }
        JSAFE_AsymmetricCipher c;
        if (parts.length == 2 && "PKCS1Block02Pad".equalsIgnoreCase(parts[1])) {
            c = new JSAFE_AsymmetricCipher("RSA/ECB/PKCS1Padding", null);
        } else if (parts.length == 2 && "NoPad".equalsIgnoreCase(parts[1])) {
            c = new JSAFE_AsymmetricCipher("RSA/ECB/NoPadding", null);
        } else if (parts.length == 6 && "PKCS1V2OAEPPad".equalsIgnoreCase(parts[1]) && "MGF1".equalsIgnoreCase(parts[3])
                && "SpecifiedParams".equalsIgnoreCase(parts[5])) {
            String digest = StandInSupport.digest(parts[2].toUpperCase());
            String mgfDigest = StandInSupport.digest(parts[4].toUpperCase());
            c = new JSAFE_AsymmetricCipher("RSA/ECB/OAEPPadding", new OAEPParameterSpec(digest, "MGF1",
                    new MGF1ParameterSpec(mgfDigest), PSource.PSpecified.DEFAULT));
        } else {
            throw new NoSuchAlgorithmException("Unknown asymmetric transformation: " + transformation);
        }
        Cipher.getInstance(c.jceTransformation); // fails early when the JCE lacks it
        return c;
    }

    public void encryptInit(JSAFE_PublicKey key) throws GeneralSecurityException {
        init(Cipher.ENCRYPT_MODE, key.jceKey(null), null);
    }

    public void encryptInit(JSAFE_PublicKey key, SecureRandom random) throws GeneralSecurityException {
        init(Cipher.ENCRYPT_MODE, key.jceKey(null), random);
    }

    public void encryptInit(JSAFE_PublicKey key, SecureRandom random, JSAFE_Session[] sessions) throws GeneralSecurityException {
        init(Cipher.ENCRYPT_MODE, key.jceKey(sessions), random);
    }

    public byte[] encryptUpdate(byte[] input, int offset, int length) throws GeneralSecurityException {
        return started().update(input, offset, length);
    }

    public byte[] encryptFinal() throws GeneralSecurityException {
        return finish();
    }

    public void decryptInit(JSAFE_PrivateKey key) throws GeneralSecurityException {
        init(Cipher.DECRYPT_MODE, key.jceKey(null), null);
    }

    public void decryptInit(JSAFE_PrivateKey key, JSAFE_Session[] sessions) throws GeneralSecurityException {
        init(Cipher.DECRYPT_MODE, key.jceKey(sessions), null);
    }

    public byte[] decryptUpdate(byte[] input, int offset, int length) throws GeneralSecurityException {
        return started().update(input, offset, length);
    }

    public byte[] decryptFinal() throws GeneralSecurityException {
        return finish();
    }

    private void init(int mode, Key key, SecureRandom random) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(jceTransformation);
        SecureRandom r = random != null ? random : new SecureRandom();
        if (params != null) {
            c.init(mode, key, params, r);
        } else {
            c.init(mode, key, r);
        }
        cipher = c;
    }

    private Cipher started() {
        if (cipher == null) {
            throw new IllegalStateException("Cipher has not been initialized");
        }
        return cipher;
    }

    private byte[] finish() throws GeneralSecurityException {
        byte[] out = started().doFinal();
        cipher = null;
        return out;
    }

    @Override
    public void clearSensitiveData() {
        cipher = null;
    }
}
