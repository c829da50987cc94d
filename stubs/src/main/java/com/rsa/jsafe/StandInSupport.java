// Stand-in for RSA BSAFE Crypto-J: internals shared by the com.rsa.jsafe stand-in classes (devices, the
// in-memory PKCS#11 tokens, byte helpers). Not part of the Crypto-J API.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StandInSupport {
    static final String DEVICE_JAVA = "Java";
    static final String DEVICE_NATIVE = "Native";
    static final String DEVICE_PKCS11 = "PKCS11";

    static final String FORMAT_CLEAR = "Clear";
    static final String FORMAT_KEYTOKEN = "KeyToken";
    static final String FORMAT_RSAPUBKEY = "RSAPublicKey";
    static final String FORMAT_RSAPRIKEYCRT = "RSAPrivateKeyCRT";

    private static final SecureRandom random = new SecureRandom();

    private StandInSupport() {
    }

    /** Java and Native run in the JDK; PKCS11 keeps generated private keys on an in-memory token. */
    static String device(String device) throws NoSuchAlgorithmException {
        for (String d : new String[] {DEVICE_JAVA, DEVICE_NATIVE, DEVICE_PKCS11}) {
            if (d.equalsIgnoreCase(device)) {
                return d;
            }
        }
        throw new NoSuchAlgorithmException("Unknown device: " + device);
    }

    /** "SHA1" -> "SHA-1", "SHA256" -> "SHA-256", others as given. */
    static String digest(String name) {
        return name.matches("SHA\\d+") ? "SHA-" + name.substring(3) : name;
    }

    static byte[] unsigned(BigInteger i) {
        byte[] b = i.toByteArray();
        return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** A DES-family key made odd-parity in every byte. */
    static byte[] withDesParity(byte[] key) {
        byte[] k = key.clone();
        for (int i = 0; i < k.length; i++) {
            int b = k[i] & 0xFE;
            k[i] = (byte) (b | ((Integer.bitCount(b) & 1) == 0 ? 1 : 0));
        }
        return k;
    }

    /** An 8- or 16-byte triple DES key as the 24-byte K1 K2 K3 the JCE takes (K1 K1 K1, K1 K2 K1). */
    static byte[] tripleDesKey(byte[] key) throws InvalidKeyException {
        switch (key.length) {
        case 8:
            return concat(key, key, key);
        case 16:
            return concat(key, Arrays.copyOf(key, 8));
        case 24:
            return key.clone();
        default:
            throw new InvalidKeyException("Triple DES key data must be 8, 16 or 24 bytes, not " + key.length);
        }
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }

    static byte[][] copy(byte[][] data) {
        byte[][] c = new byte[data.length][];
        for (int i = 0; i < data.length; i++) {
            c[i] = data[i] != null ? data[i].clone() : null;
        }
        return c;
    }

    static void wipe(byte[]... arrays) {
        for (byte[] a : arrays) {
            if (a != null) {
                Arrays.fill(a, (byte) 0);
            }
        }
    }

    /**
     * A PKCS#11 token of the stand-in: keys generated on it stay in memory for the process and are named
     * by a key token, {manufacturer ID, 20-byte key ID}.
     */
    static final class Token {
        static final byte[] MANUFACTURER_ID = "Stand-in".getBytes(StandardCharsets.US_ASCII);
        private static final Map<String, Token> tokens = new HashMap<String, Token>();

        private final Map<String, KeyPair> keys = new ConcurrentHashMap<String, KeyPair>();

        static synchronized Token get(String library, String label) {
            String name = library + "\u0000" + label;
            Token t = tokens.get(name);
            if (t == null) {
                t = new Token();
                tokens.put(name, t);
            }
            return t;
        }

        byte[][] store(KeyPair pair) {
            byte[] id = new byte[20];
            random.nextBytes(id);
            keys.put(new BigInteger(1, id).toString(16) + "/" + id.length, pair);
            return new byte[][] {MANUFACTURER_ID.clone(), id};
        }

        KeyPair find(byte[][] keyToken) throws InvalidKeyException {
            if (keyToken == null || keyToken.length != 2 || !Arrays.equals(MANUFACTURER_ID, keyToken[0]) || keyToken[1] == null) {
                throw new InvalidKeyException("Key token does not name a key of this token");
            }
            KeyPair pair = keys.get(new BigInteger(1, keyToken[1]).toString(16) + "/" + keyToken[1].length);
            if (pair == null) {
                throw new InvalidKeyException("No key with this key ID on the token");
            }
            return pair;
        }
    }

    /** The token of the first open session given, for keys held as key tokens. */
    static Token token(JSAFE_Session[] sessions) throws InvalidKeyException {
        if (sessions != null) {
            for (JSAFE_Session s : sessions) {
                if (s != null && s.isOpen()) {
                    return s.token;
                }
            }
        }
        throw new InvalidKeyException("A key token needs an open PKCS#11 session");
    }
}
