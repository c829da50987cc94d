// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_SymmetricCipher): a block cipher named
// "ALGORITHM/MODE/PADDING" (AES, 3DES_EDE or DES; CBC, CFB or ECB; PKCS5Padding or NoPad), run by the JDK's
// JCE.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SymmetricCipher implements JSAFE_Object {
    private final String algorithm;
    private final String jceAlgorithm;
    private final String jceTransformation;
    private byte[] iv;
    private Cipher cipher;

    private JSAFE_SymmetricCipher(String algorithm, String jceAlgorithm, String jceTransformation) {
        this.algorithm = algorithm;
        this.jceAlgorithm = jceAlgorithm;
        this.jceTransformation = jceTransformation;
    }

    public static JSAFE_SymmetricCipher getInstance(String transformation, String device) throws GeneralSecurityException {
        StandInSupport.device(device);
        String[] parts = transformation != null ? transformation.split("/") : new String[0];
        if (parts.length != 3) {
            throw new NoSuchAlgorithmException("Transformation must be ALGORITHM/MODE/PADDING: " + transformation);
        }
        String algorithm;
        String jceAlgorithm;
        // Only AES, 3DES_EDE and DES are mapped to the JCE here. Crypto-J itself also offers other
        // block ciphers such as RC2 and RC5, which this stub rejects with
        // NoSuchAlgorithmException.
        if ("AES".equalsIgnoreCase(parts[0])) {
            algorithm = "AES";
            jceAlgorithm = "AES";
        } else if ("3DES_EDE".equalsIgnoreCase(parts[0])) {
            algorithm = "3DES_EDE";
            jceAlgorithm = "DESede";
        } else if ("DES".equalsIgnoreCase(parts[0])) {
            algorithm = "DES";
            jceAlgorithm = "DES";
        } else {
            throw new NoSuchAlgorithmException("Unknown symmetric algorithm: " + parts[0]);
        }
        String mode = parts[1].toUpperCase();
        if (!mode.equals("CBC") && !mode.equals("CFB") && !mode.equals("ECB")) {
            throw new NoSuchAlgorithmException("Unknown feedback mode: " + parts[1]);
        }
        String padding;
        if ("PKCS5Padding".equalsIgnoreCase(parts[2])) {
            padding = "PKCS5Padding";
        } else if ("NoPad".equalsIgnoreCase(parts[2])) {
            padding = "NoPadding";
        } else {
            throw new NoSuchAlgorithmException("Unknown padding: " + parts[2]);
        }
        String jceTransformation = jceAlgorithm + "/" + mode + "/" + padding;
        Cipher.getInstance(jceTransformation); // fails early when the JCE lacks it
        return new JSAFE_SymmetricCipher(algorithm, jceAlgorithm, jceTransformation);
    }

    public void setIV(byte[] iv, int offset, int length) {
        this.iv = java.util.Arrays.copyOfRange(iv, offset, offset + length);
    }

    /** A key object of this cipher's algorithm with no key data yet. */
    public JSAFE_SecretKey getBlankKey() {
        return new JSAFE_SecretKey(algorithm);
    }

    public void encryptInit(JSAFE_SecretKey key) throws GeneralSecurityException {
        init(Cipher.ENCRYPT_MODE, key);
    }

    public byte[] encryptUpdate(byte[] input, int offset, int length) throws GeneralSecurityException {
        return started().update(input, offset, length);
    }

    public byte[] encryptFinal() throws GeneralSecurityException {
        return finish();
    }

    public void decryptInit(JSAFE_SecretKey key) throws GeneralSecurityException {
        init(Cipher.DECRYPT_MODE, key);
    }

    public byte[] decryptUpdate(byte[] input, int offset, int length) throws GeneralSecurityException {
        return started().update(input, offset, length);
    }

    public byte[] decryptFinal() throws GeneralSecurityException {
        return finish();
    }

    private void init(int mode, JSAFE_SecretKey key) throws GeneralSecurityException {
        if (key == null || !algorithm.equals(key.algorithm())) {
            throw new InvalidKeyException("Key is not a " + algorithm + " key");
        }
        Cipher c = Cipher.getInstance(jceTransformation);
        SecretKeySpec spec = new SecretKeySpec(key.jceKey(), jceAlgorithm);
        if (jceTransformation.contains("/ECB/")) {
            c.init(mode, spec);
        } else {
            if (iv == null) {
                throw new InvalidKeyException("The IV must be set before init");
            }
            c.init(mode, spec, new IvParameterSpec(iv));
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
        StandInSupport.wipe(iv);
        iv = null;
        cipher = null;
    }
}
