// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_SecretKey): a secret key for AES, 3DES_EDE, DES or
// HMAC, set from or read as "Clear" key data ({key bytes}) or generated with a caller's SecureRandom.
package com.rsa.jsafe;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class JSAFE_SecretKey implements JSAFE_Object {
    private final String algorithm;
    private byte[] key;
    private int[] generateParams;
    private SecureRandom generateRandom;

    JSAFE_SecretKey(String algorithm) {
        this.algorithm = algorithm;
    }

    public static JSAFE_SecretKey getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        StandInSupport.device(device);
        for (String a : new String[] {"AES", "3DES_EDE", "DES", "HMAC"}) {
            if (a.equalsIgnoreCase(algorithm)) {
                return new JSAFE_SecretKey(a);
            }
        }
        throw new NoSuchAlgorithmException("Unknown secret key algorithm: " + algorithm);
    }

    public void setKeyData(String format, byte[][] keyData) throws InvalidKeyException {
        if (!StandInSupport.FORMAT_CLEAR.equals(format)) {
            throw new InvalidKeyException("Secret key data format not supported: " + format);
        }
        if (keyData == null || keyData.length != 1 || keyData[0] == null) {
            throw new InvalidKeyException("Clear secret key data is one byte array");
        }
        check(keyData[0].length);
        StandInSupport.wipe(key);
        key = keyData[0].clone();
    }

    public byte[][] getKeyData() throws InvalidKeyException {
        return getKeyData(StandInSupport.FORMAT_CLEAR);
    }

    public byte[][] getKeyData(String format) throws InvalidKeyException {
        if (!StandInSupport.FORMAT_CLEAR.equals(format)) {
            throw new InvalidKeyException("Secret key data format not supported: " + format);
        }
        if (key == null) {
            throw new InvalidKeyException("Secret key has no key data");
        }
        return new byte[][] {key.clone()};
    }

    /** params[0] is the key size in bits (3DES_EDE: 112 or 128 for two keys, 168 or 192 for three). */
    public void generateInit(int[] params, SecureRandom random) throws InvalidKeyException {
        if (params == null || params.length < 1) {
            throw new InvalidKeyException("Key size must be given");
        }
        check(byteLength(params[0]));
        this.generateParams = params.clone();
        this.generateRandom = random;
    }

    public void generate() throws InvalidKeyException {
        if (generateParams == null) {
            throw new InvalidKeyException("generateInit has not been called");
        }
        byte[] k = new byte[byteLength(generateParams[0])];
        (generateRandom != null ? generateRandom : new SecureRandom()).nextBytes(k);
        if ("3DES_EDE".equals(algorithm) || "DES".equals(algorithm)) {
            byte[] p = StandInSupport.withDesParity(k);
            StandInSupport.wipe(k);
            k = p;
        }
        StandInSupport.wipe(key);
        key = k;
    }

    private int byteLength(int bits) {
        if ("3DES_EDE".equals(algorithm)) {
            return bits <= 128 ? 16 : 24;
        }
        if ("DES".equals(algorithm)) {
            return 8;
        }
        return (bits + 7) / 8;
    }

    private void check(int length) throws InvalidKeyException {
        boolean ok;
        if ("AES".equals(algorithm)) {
            ok = length == 16 || length == 24 || length == 32;
        } else if ("3DES_EDE".equals(algorithm)) {
            ok = length == 8 || length == 16 || length == 24;
        } else if ("DES".equals(algorithm)) {
            ok = length == 8;
        } else {
            ok = length > 0;
        }
        if (!ok) {
            throw new InvalidKeyException("Invalid " + algorithm + " key length: " + length + " bytes");
        }
    }

    String algorithm() {
        return algorithm;
    }

    /** The key bytes as the JCE takes them for this algorithm. */
    byte[] jceKey() throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Secret key has no key data");
        }
        return "3DES_EDE".equals(algorithm) ? StandInSupport.tripleDesKey(key) : key.clone();
    }

    @Override
    public void clearSensitiveData() {
        StandInSupport.wipe(key);
        key = null;
        generateParams = null;
        generateRandom = null;
    }
}
