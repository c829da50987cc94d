package com.galtenex.am.dp.android;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * JCE helpers for the client: key generation, random bytes, digests and one-shot
 * encryption/decryption.
 */
public class CryptoUtil {

    /**
     * One instance shared by getRandomBytes. SecureRandom is thread-safe, so concurrent callers
     * may share it.
     */
    private static final SecureRandom random = new SecureRandom();

    private CryptoUtil() {
    }

    /**
     * A keySize of 0 leaves the size to the algorithm's default. A null randomAlgorithm uses the
     * default SecureRandom, a null providerName the default provider.
     */
    public static SecretKey generateSecretKey(String algorithm, int keySize, String randomAlgorithm, String providerName) {
        try {
            KeyGenerator keyGen = (providerName == null)
                    ? KeyGenerator.getInstance(algorithm)
                    : KeyGenerator.getInstance(algorithm, providerName);
            if (keySize == 0) {
                keyGen.init(getSecureRandom(randomAlgorithm));
            } else {
                keyGen.init(keySize, getSecureRandom(randomAlgorithm));
            }
            return keyGen.generateKey();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to generate secret key, algorithm=" + algorithm, e);
        }
    }

    /**
     * Here keySize is always passed to the generator; 0 does not mean a default. A size the
     * generator rejects throws InvalidParameterException, which is unchecked and is not wrapped.
     */
    public static KeyPair generateKeyPair(String algorithm, int keySize, String randomAlgorithm, String providerName) {
        try {
            KeyPairGenerator keyGen = (providerName == null)
                    ? KeyPairGenerator.getInstance(algorithm)
                    : KeyPairGenerator.getInstance(algorithm, providerName);
            keyGen.initialize(keySize, getSecureRandom(randomAlgorithm));
            return keyGen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to generate key pair, algorithm=" + algorithm, e);
        }
    }

    /**
     * A keySize of 0 leaves the size to the provider's default for AES.
     */
    public static SecretKey generateRandomAesKey(int keySize) {
        return generateSecretKey("AES", keySize, null, null);
    }

    /**
     * Gives a new instance on every call. An unknown algorithm name throws
     * NoSuchAlgorithmException, which the callers wrap in RuntimeException.
     */
    private static SecureRandom getSecureRandom(String randomAlgorithm) throws NoSuchAlgorithmException {
        return (randomAlgorithm == null) ? new SecureRandom() : SecureRandom.getInstance(randomAlgorithm);
    }

    /**
     * Drawn from one SecureRandom shared by all calls.
     */
    public static byte[] getRandomBytes(int numBytes) {
        byte[] bytes = new byte[numBytes];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Drawn from a fresh SecureRandom on each call.
     */
    public static byte[] getSecureRandomBytes(int numBytes) {
        byte[] bytes = new byte[numBytes];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Digest of the parts in order. Algorithms the JDK lacks, such as SM3, are taken from
     * BouncyCastle.
     */
    public static byte[] digest(String algorithm, byte[]... data) throws NoSuchAlgorithmException {
        // Any name the JDK rejects is retried with a new BouncyCastle provider instance. If that
        // fails too, its exception propagates to the caller.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            md = MessageDigest.getInstance(algorithm, new BouncyCastleProvider());
        }
        // Parts are fed in with no separator, so {a, bc} and {ab, c} give the same digest.
        for (byte[] part : data) {
            md.update(part);
        }
        return md.digest();
    }

    /**
     * param is the IV for a block cipher mode, or the OAEP label (encoding parameter) for an OAEP
     * transformation; null for none. A null providerName uses the default provider.
     */
    public static byte[] encrypt(Key key, byte[] data, String transformation, String providerName, byte[] param)
            throws GeneralSecurityException {
        // A freshly initialised cipher takes the whole input in one doFinal. Padding is applied as
        // the transformation says.
        return getCipher(Cipher.ENCRYPT_MODE, key, transformation, providerName, param).doFinal(data);
    }

    public static byte[] decrypt(Key key, byte[] data, String transformation, String providerName, byte[] param)
            throws GeneralSecurityException {
        return getCipher(Cipher.DECRYPT_MODE, key, transformation, providerName, param).doFinal(data);
    }

    private static Cipher getCipher(int mode, Key key, String transformation, String providerName, byte[] param)
            throws GeneralSecurityException {
        Cipher cipher = (providerName == null)
                ? Cipher.getInstance(transformation)
                : Cipher.getInstance(transformation, providerName);
        // With no param the provider defaults apply. For a mode that needs an IV, encryption picks
        // a random one that the caller never sees, and decryption fails.
        if (param == null) {
            cipher.init(mode, key);
            return cipher;
        }
        AlgorithmParameterSpec spec;
        // Matched without regard to case, anywhere in the transformation.
        if (transformation.toUpperCase().contains("OAEP")) {
            // SHA-1 and MGF1 with SHA-1, as DPEncryptInputStream and the server use
            spec = new OAEPParameterSpec(
                    OAEPParameterSpec.DEFAULT.getDigestAlgorithm(),
                    OAEPParameterSpec.DEFAULT.getMGFAlgorithm(),
                    OAEPParameterSpec.DEFAULT.getMGFParameters(),
                    new PSource.PSpecified(param));
        } else {
            // The whole param is the IV, so its length must suit the mode, e.g. 16 bytes for
            // AES/CBC.
            spec = new IvParameterSpec(param);
        }
        cipher.init(mode, key, spec);
        return cipher;
    }
}
