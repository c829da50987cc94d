package com.galtenex.am.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto helpers over the JCE: random numbers, digests, key generation and rebuilding, symmetric,
 * RSA and password-based encryption, Diffie-Hellman and key check values.
 * <p>
 * A provider name that is null or blank means the JVM's preferred provider. Strings are digested
 * as their UTF-8 bytes.
 */
public final class CryptoUtil {

    /** Default algorithm of {@link #pbeKeyFromPwd(char[])}. */
    private static final String PBE_DEFAULT_ALGORITHM = "PBEWithSHA1AndDESede";

    /** Salt length and iteration count of {@link #pbeEncrypt(Key, byte[])}. */
    private static final int PBE_SALT_LENGTH = 8;
    private static final int PBE_ITERATIONS = 1000;

    /** Number of bytes of a key check value. */
    private static final int KCV_LENGTH = 3;

    /**
     * This one instance serves the random helpers, DH key generation, and key generation when no
     * PRNG algorithm is named.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    private CryptoUtil() {
    }

    // ---------------------------------------------------------------------
    // Random numbers

    public static byte[] getSecureRandomBytes(int length) {
        byte[] b = new byte[length];
        secureRandom.nextBytes(b);
        return b;
    }

    /**
     * Same source as {@link #getSecureRandomBytes(int)}.
     */
    public static byte[] getRandomBytes(int length) {
        return getSecureRandomBytes(length);
    }

    /**
     * @return a value from 0 (inclusive) to bound (exclusive); bound must be positive
     */
    public static int getSecureRandomInt(int bound) {
        // SecureRandom.nextInt throws IllegalArgumentException when bound is 0 or negative.
        return secureRandom.nextInt(bound);
    }

    // ---------------------------------------------------------------------
    // Digests

    public static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    public static byte[] digest(String algorithm, String data) throws NoSuchAlgorithmException {
        return digest(algorithm, EncodingUtil.toBytes(data));
    }

    public static byte[] sha1Digest(byte[] data) {
        return digestOf("SHA-1", data);
    }

    public static byte[] sha1Digest(String data) {
        return sha1Digest(EncodingUtil.toBytes(data));
    }

    public static byte[] md5Digest(byte[] data) {
        return digestOf("MD5", data);
    }

    public static byte[] md5Digest(String data) {
        return md5Digest(EncodingUtil.toBytes(data));
    }

    /**
     * For the digests every JVM has, so the checked exception cannot happen.
     */
    private static byte[] digestOf(String algorithm, byte[] data) {
        try {
            return digest(algorithm, data);
        } catch (NoSuchAlgorithmException e) {
            // SecurityException is unchecked, so sha1Digest and md5Digest need no throws clause.
            throw new SecurityException(algorithm + " is not available", e);
        }
    }

    // ---------------------------------------------------------------------
    // Keys

    /**
     * @param keySize key size in bits; 0 or less takes the generator's default size
     * @param secureRandomAlgorithm e.g. "SHA1PRNG"; null or blank takes the JVM's default
     * @throws SecurityException when the key cannot be generated
     */
    public static SecretKey generateSecretKey(String algorithm, int keySize, String secureRandomAlgorithm, String provider) {
        try {
            KeyGenerator kg = isEmpty(provider) ? KeyGenerator.getInstance(algorithm) : KeyGenerator.getInstance(algorithm, provider);
            SecureRandom random = getSecureRandom(secureRandomAlgorithm);
            // Both branches use the chosen random source; only the size comes from the caller or
            // from the provider's default.
            if (keySize > 0) {
                kg.init(keySize, random);
            } else {
                kg.init(random);
            }
            return kg.generateKey();
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Failed to generate " + algorithm + " key, keySize=" + keySize + ", msg=" + e.getMessage(), e);
        }
    }

    /**
     * @param keySize key size in bits; 0 or less takes the generator's default size
     * @param secureRandomAlgorithm e.g. "SHA1PRNG"; null or blank takes the JVM's default
     * @throws SecurityException when the key pair cannot be generated
     */
    public static KeyPair generateKeyPair(String algorithm, int keySize, String secureRandomAlgorithm, String provider) {
        try {
            KeyPairGenerator kpg = isEmpty(provider) ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, provider);
            SecureRandom random = getSecureRandom(secureRandomAlgorithm);
            // Without a key size the generator is never initialised here, so the provider's
            // default size and randomness apply. The PRNG name is still looked up first, so an
            // unknown name fails even then.
            if (keySize > 0) {
                kpg.initialize(keySize, random);
            }
            return kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Failed to generate " + algorithm + " key pair, keySize=" + keySize + ", msg=" + e.getMessage(), e);
        }
    }

    /**
     * Builds a secret key from its raw bytes. Without a provider the bytes are wrapped as they
     * are; with one, that provider's key factory builds the key.
     */
    public static SecretKey secretKeyFromTemplate(byte[] template, String algorithm, String provider) throws GeneralSecurityException {
        // SecretKeySpec throws IllegalArgumentException when the template is null or empty.
        SecretKeySpec spec = new SecretKeySpec(template, algorithm);
        if (isEmpty(provider)) {
            return spec;
        }
        // The provider's factory must accept a SecretKeySpec for this algorithm, or
        // InvalidKeySpecException is thrown.
        return SecretKeyFactory.getInstance(algorithm, provider).generateSecret(spec);
    }

    /**
     * Rebuilds a key pair from the encoded public key (X.509) and private key (PKCS#8).
     *
     * @throws SecurityException when either key cannot be rebuilt
     */
    public static KeyPair rsaKeyFromTemplate(byte[] publicEncoded, byte[] privateEncoded, String algorithm, String provider) {
        try {
            // One factory builds both keys, so both encodings must be of the same algorithm.
            KeyFactory kf = isEmpty(provider) ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(publicEncoded));
            PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(privateEncoded));
            return new KeyPair(pub, priv);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Failed to rebuild " + algorithm + " key pair, msg=" + e.getMessage(), e);
        }
    }

    /**
     * Builds a DES-EDE key from the first 24 bytes of the template.
     */
    public static SecretKey desEdeTemplateToKey(byte[] template, String provider) throws GeneralSecurityException {
        SecretKeyFactory kf = isEmpty(provider) ? SecretKeyFactory.getInstance("DESede") : SecretKeyFactory.getInstance("DESede", provider);
        // DESedeKeySpec throws InvalidKeyException for fewer than 24 bytes and ignores any bytes
        // after the 24th.
        return kf.generateSecret(new DESedeKeySpec(template));
    }

    /**
     * Sets the low bit of every byte so that each byte has an odd number of 1 bits, as DES keys
     * require.
     *
     * @return a corrected copy; the array passed in is not changed
     */
    public static byte[] DES_fixKeyParity(byte[] key) {
        byte[] out = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            // The low bit is cleared first so that only the seven key bits decide the parity. For
            // example, 0x06 has two bits set and becomes 0x07, while 0x03 becomes 0x02.
            int b = key[i] & 0xfe;
            out[i] = (byte) ((Integer.bitCount(b) % 2 == 0) ? (b | 1) : b);
        }
        return out;
    }

    /**
     * A password-based key for {@link #pbeEncrypt(Key, byte[])} and
     * {@link #pbeDecrypt(Key, byte[])}.
     */
    public static SecretKey pbeKeyFromPwd(char[] pwd) throws GeneralSecurityException {
        return pbeKeyFromPwd(PBE_DEFAULT_ALGORITHM, pwd);
    }

    /**
     * @param algorithm a PBE algorithm, e.g. "PBEWithMD5AndDES"
     */
    public static SecretKey pbeKeyFromPwd(String algorithm, char[] pwd) throws GeneralSecurityException {
        // The spec holds only the password; salt and iteration count are supplied at each cipher
        // init.
        return SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(pwd));
    }

    // ---------------------------------------------------------------------
    // Ciphers

    /**
     * Encrypts with the transformation given, e.g. "AES/CBC/PKCS5Padding".
     * <p>
     * For modes that chain blocks (CBC, CFB, OFB, PCBC, CTR) the IV is the first block-size bytes
     * of iv, or a block of zeros when iv is null. For OAEP padding a non-null iv is the OAEP
     * label (SHA-1, MGF1). Otherwise iv is not used.
     */
    public static byte[] encrypt(Key key, byte[] data, String transformation, String provider, byte[] iv) throws GeneralSecurityException {
        return encrypt(key, data, transformation, provider, iv, false);
    }

    /**
     * As {@link #encrypt(Key, byte[], String, String, byte[])}.
     *
     * @param noPadding true when the transformation does no padding: the data is then padded
     *            with zero bytes to a whole number of cipher blocks
     */
    public static byte[] encrypt(Key key, byte[] data, String transformation, String provider, byte[] iv, boolean noPadding)
            throws GeneralSecurityException {
        Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, key, transformation, provider, iv);
        int blockSize = cipher.getBlockSize();
        // Block size 0 means a stream or RSA cipher, which is never padded here. Data already a
        // whole number of blocks, empty data included, is left as it is. For example, 20 bytes
        // with 16-byte blocks become 32 bytes, the last 12 of them zero.
        if (noPadding && blockSize > 0 && data.length % blockSize != 0) {
            data = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
        }
        return cipher.doFinal(data);
    }

    /**
     * Reverse of {@link #encrypt(Key, byte[], String, String, byte[])}, with the same IV rules.
     */
    public static byte[] decrypt(Key key, byte[] data, String transformation, String provider, byte[] iv) throws GeneralSecurityException {
        return initCipher(Cipher.DECRYPT_MODE, key, transformation, provider, iv).doFinal(data);
    }

    /**
     * As {@link #decrypt(Key, byte[], String, String, byte[])}; with noPadding the decrypted
     * blocks come back whole, zero padding added by encrypt included.
     */
    public static byte[] decrypt(Key key, byte[] data, String transformation, String provider, byte[] iv, boolean noPadding)
            throws GeneralSecurityException {
        return decrypt(key, data, transformation, provider, iv);
    }

    public static byte[] desEdeEncrypt(Key key, byte[] data, String transformation, String provider, byte[] iv) throws GeneralSecurityException {
        return encrypt(key, data, transformation, provider, iv);
    }

    public static byte[] desEdeDecrypt(Key key, byte[] data, String transformation, String provider, byte[] iv) throws GeneralSecurityException {
        return decrypt(key, data, transformation, provider, iv);
    }

    public static byte[] aesDecrypt(Key key, byte[] data, String transformation, String provider, byte[] iv) throws GeneralSecurityException {
        return decrypt(key, data, transformation, provider, iv);
    }

    /**
     * Password-based encryption with a fresh random salt, which is put before the cipher text.
     *
     * @param pbeKey a key from {@link #pbeKeyFromPwd(char[])}
     */
    public static byte[] pbeEncrypt(Key pbeKey, byte[] data) throws GeneralSecurityException {
        byte[] salt = getSecureRandomBytes(PBE_SALT_LENGTH);
        // The layout is 8 salt bytes followed by the cipher text, and pbeDecrypt relies on exactly
        // that order and length.
        return BinUtil.join(salt, pbeEncrypt(pbeKey, data, pbeKey.getAlgorithm(), salt, PBE_ITERATIONS));
    }

    /**
     * Reverse of {@link #pbeEncrypt(Key, byte[])}: the salt is read from the front of data.
     */
    public static byte[] pbeDecrypt(Key pbeKey, byte[] data) throws GeneralSecurityException {
        // Exactly 8 bytes passes this check and leaves an empty cipher text for the cipher to
        // judge.
        if (data.length < PBE_SALT_LENGTH) {
            throw new GeneralSecurityException("PBE data is shorter than its salt");
        }
        // The data is split at byte 8: element 0 is the salt and element 1 the cipher text.
        byte[][] saltAndCipherText = BinUtil.subBytesMultiple(data, 0, PBE_SALT_LENGTH, data.length - PBE_SALT_LENGTH);
        // The algorithm comes from the key, and the iteration count must equal the one pbeEncrypt
        // used.
        return pbeDecrypt(pbeKey, saltAndCipherText[1], pbeKey.getAlgorithm(), saltAndCipherText[0], PBE_ITERATIONS);
    }

    /**
     * Password-based encryption with the salt and iteration count given; the output is the
     * cipher text only.
     */
    public static byte[] pbeEncrypt(Key pbeKey, byte[] data, String algorithm, byte[] salt, int iterations) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, pbeKey, new PBEParameterSpec(salt, iterations));
        return cipher.doFinal(data);
    }

    public static byte[] pbeDecrypt(Key pbeKey, byte[] data, String algorithm, byte[] salt, int iterations) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, pbeKey, new PBEParameterSpec(salt, iterations));
        return cipher.doFinal(data);
    }

    private static Cipher initCipher(int mode, Key key, String transformation, String provider, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = isEmpty(provider) ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
        AlgorithmParameterSpec spec = null;
        // OAEP is checked before the mode, since an OAEP transformation never gets an IV. With a
        // null iv the cipher uses the parameters its transformation implies; otherwise both sides
        // must pass the same label bytes.
        if (transformation.toUpperCase().contains("OAEP")) {
            if (iv != null) {
                spec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(iv));
            }
        } else if (isChainingMode(transformation) && cipher.getBlockSize() > 0) {
            // The IV is always exactly one block. For example, an 8-byte iv for AES becomes those
            // 8 bytes followed by 8 zeros, and a longer iv is cut to 16 bytes.
            byte[] ivBlock = new byte[cipher.getBlockSize()];
            if (iv != null) {
                System.arraycopy(iv, 0, ivBlock, 0, Math.min(iv.length, ivBlock.length));
            }
            spec = new IvParameterSpec(ivBlock);
        }
        if (spec == null) {
            // ECB, stream and RSA ciphers are initialised without parameters; a chaining mode
            // always gets its IV spec here.
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, spec);
        }
        return cipher;
    }

    /**
     * True for the modes that need an IV; a transformation without a mode (e.g. "AES") runs in
     * ECB.
     */
    private static boolean isChainingMode(String transformation) {
        // For example, "AES/CBC/PKCS5Padding" gives the mode "CBC". Matching by prefix also
        // accepts forms such as "CFB8" or "OFB64".
        String[] parts = transformation.split("/");
        if (parts.length < 2) {
            return false;
        }
        String mode = parts[1].toUpperCase();
        return mode.startsWith("CBC") || mode.startsWith("CFB") || mode.startsWith("OFB") || mode.startsWith("PCBC")
                || mode.startsWith("CTR");
    }

    // ---------------------------------------------------------------------
    // Diffie-Hellman

    /**
     * Generates our own DH key pair on the same group parameters as the peer's public key.
     *
     * @param peerPublicKeyEncoded the peer's DH public key, X.509 encoded
     */
    public static KeyPair generateDHKeyPair(byte[] peerPublicKeyEncoded)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidAlgorithmParameterException {
        // Our pair must be on the peer's prime and generator, or the key agreement cannot combine
        // the two keys.
        DHPublicKey peer = (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(peerPublicKeyEncoded));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(peer.getParams(), secureRandom);
        return kpg.generateKeyPair();
    }

    /**
     * The raw DH shared secret of our private key and the peer's public key.
     *
     * @param peerPublicKeyEncoded the peer's DH public key, X.509 encoded
     */
    public static byte[] deriveDHSecretKey(PrivateKey privateKey, byte[] peerPublicKeyEncoded)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        PublicKey peer = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(peerPublicKeyEncoded));
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(privateKey);
        // True marks the last phase; a two-party agreement has only this one.
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    // ---------------------------------------------------------------------
    // Key check values

    /**
     * KCV of a clear key given in hex: 8 bytes is a DES key, 16 or 24 bytes a DES-EDE key (a
     * 16-byte key is used as K1 K2 K1), 32 bytes an AES key.
     */
    public static String getKCV(String hexKey) throws GeneralSecurityException {
        byte[] raw = EncodingUtil.hexBinDecode(hexKey);
        String algorithm;
        // Any other length is tried as AES and fails at cipher init unless it is 32 bytes, since
        // 16 and 24 are taken by DES-EDE above.
        if (raw.length == 8) {
            algorithm = "DES";
        } else if (raw.length == 16) {
            algorithm = "DESede";
            // K1 K2 becomes K1 K2 K1, giving the 24 bytes of a three-key DES-EDE key.
            raw = BinUtil.join(raw, BinUtil.subBytes(raw, 0, 8));
        } else if (raw.length == 24) {
            algorithm = "DESede";
        } else {
            algorithm = "AES";
        }
        return getKCV(new SecretKeySpec(raw, algorithm), algorithm, null);
    }

    /**
     * Key check value, 3 bytes as 6 upper-case hex digits. For a secret key it is the start of
     * one block of zeros encrypted in ECB mode; for an RSA key, public or private, the start of
     * the SHA-1 digest of the modulus, so both halves of a pair share one KCV; for other
     * asymmetric keys the start of the SHA-1 digest of the encoded key.
     *
     * @param completeAlgorithm e.g. "AES/CBC/PKCS5Padding"; only the algorithm part is used, and
     *            when it is null or blank the key's own algorithm
     */
    public static String getKCV(Key key, String completeAlgorithm, String provider) throws GeneralSecurityException {
        byte[] check;
        if (key instanceof RSAKey) {
            // The modulus is shared by both halves, which is why a public and a private key give
            // the same value.
            check = sha1Digest(unsignedBytes(((RSAKey) key).getModulus()));
        } else if (key instanceof PublicKey || key instanceof PrivateKey) {
            byte[] encoded = key.getEncoded();
            // getEncoded returns null for keys that cannot be exported, for example keys held in
            // hardware.
            if (encoded == null) {
                throw new InvalidKeyException("Key cannot be read to compute a KCV, algorithm=" + key.getAlgorithm());
            }
            check = sha1Digest(encoded);
        } else {
            String algorithm = isEmpty(completeAlgorithm) ? key.getAlgorithm() : completeAlgorithm.split("/")[0];
            // ECB with no padding turns one block of zeros into exactly one block, and it needs no
            // IV.
            Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, key, algorithm + "/ECB/NoPadding", provider, null);
            // Ciphers that report block size 0 get 8 bytes. Only the first 3 output bytes are used
            // either way.
            int blockSize = cipher.getBlockSize() > 0 ? cipher.getBlockSize() : 8;
            check = cipher.doFinal(new byte[blockSize]);
        }
        return EncodingUtil.toString(HexBin.encode(check, KCV_LENGTH));
    }

    private static byte[] unsignedBytes(BigInteger n) {
        byte[] b = n.toByteArray();
        // BigInteger adds a 0x00 sign byte when the top bit is set; a 2048-bit modulus then has
        // 257 bytes, cut back to 256 here. A single zero byte is kept as it is.
        if (b.length > 1 && b[0] == 0) {
            return Arrays.copyOfRange(b, 1, b.length);
        }
        return b;
    }

    // ---------------------------------------------------------------------

    private static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        // A named algorithm gets a new instance on every call; no name means the shared instance.
        return isEmpty(algorithm) ? secureRandom : SecureRandom.getInstance(algorithm);
    }

    private static boolean isEmpty(String s) {
        // Whitespace counts as empty, so a provider of " " means the JVM's preferred one.
        return s == null || s.trim().length() == 0;
    }
}
