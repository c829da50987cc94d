// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_KeyPair): RSA key-pair generation by the JDK. Made
// through PKCS#11 sessions (generateInit with sessions) the private key stays on the session's in-memory
// token and is handed out as a key token; otherwise both halves are in the clear.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

public class JSAFE_KeyPair implements JSAFE_Object {
    private JSAFE_KeyAttributes publicKeyAttributes;
    private JSAFE_KeyAttributes privateKeyAttributes;
    private int[] generateParams;
    private SecureRandom generateRandom;
    private JSAFE_Session[] generateSessions;
    private JSAFE_PublicKey publicKey;
    private JSAFE_PrivateKey privateKey;

    private JSAFE_KeyPair() {
    }

    public static JSAFE_KeyPair getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        StandInSupport.device(device);
        if (!"RSA".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("Unknown key pair algorithm: " + algorithm);
        }
        return new JSAFE_KeyPair();
    }

    public void setPublicKeyAttributes(JSAFE_KeyAttributes attributes) {
        this.publicKeyAttributes = attributes;
    }

    public void setPrivateKeyAttributes(JSAFE_KeyAttributes attributes) {
        this.privateKeyAttributes = attributes;
    }

    /**
     * params is {modulus bits, public exponent}; RSA takes no algorithm parameters. With sessions the
     * private key is made on their token.
     */
    public void generateInit(Object algorithmParams, int[] params, SecureRandom random, JSAFE_Session[] sessions)
            throws InvalidKeyException {
        if (params == null || params.length < 1) {
            throw new InvalidKeyException("RSA key generation needs the modulus size");
        }
        this.generateParams = params.clone();
        this.generateRandom = random;
        this.generateSessions = sessions;
    }

    /** As generateInit, in software; the JDK's RSA key generation already uses strong (probable) primes. */
    public void generateStrongInit(Object algorithmParams, int[] params, SecureRandom random) throws InvalidKeyException {
        generateInit(algorithmParams, params, random, null);
    }

    public void generate() throws GeneralSecurityException {
        if (generateParams == null) {
            throw new InvalidKeyException("generateInit has not been called");
        }
        BigInteger exponent = BigInteger.valueOf(generateParams.length > 1 ? generateParams[1] : 65537);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(generateParams[0], exponent);
        if (generateRandom != null) {
            g.initialize(spec, generateRandom);
        } else {
            g.initialize(spec);
        }
        KeyPair pair = g.generateKeyPair();
        if (generateSessions != null && generateSessions.length > 0) {
            byte[][] keyToken = StandInSupport.token(generateSessions).store(pair);
            publicKey = JSAFE_PublicKey.of((RSAPublicKey) pair.getPublic(), StandInSupport.copy(keyToken));
            privateKey = JSAFE_PrivateKey.of(null, keyToken);
        } else {
            publicKey = JSAFE_PublicKey.of((RSAPublicKey) pair.getPublic(), null);
            privateKey = JSAFE_PrivateKey.of((RSAPrivateCrtKey) pair.getPrivate(), null);
        }
    }

    public JSAFE_PublicKey getPublicKey() {
        return publicKey;
    }

    public JSAFE_PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public void clearSensitiveData() {
        if (publicKey != null) {
            publicKey.clearSensitiveData();
        }
        if (privateKey != null) {
            privateKey.clearSensitiveData();
        }
        generateParams = null;
        generateRandom = null;
        generateSessions = null;
    }
}
