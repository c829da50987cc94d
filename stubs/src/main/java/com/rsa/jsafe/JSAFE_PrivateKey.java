// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_PrivateKey): an RSA private key, as
// "RSAPrivateKeyCRT" key data ({modulus, public exponent, private exponent, p, q, d mod p-1, d mod q-1,
// q^-1 mod p}, unsigned big-endian) or as a "KeyToken" ({manufacturer ID, key ID}) naming a key kept on a
// PKCS#11 token, which never leaves it in the clear.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

public class JSAFE_PrivateKey implements JSAFE_Object {
    private RSAPrivateCrtKey key;
    private byte[][] keyToken;

    private JSAFE_PrivateKey() {
    }

    public static JSAFE_PrivateKey getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        StandInSupport.device(device);
        // Only "RSA" is accepted here. Crypto-J's own private key class also covers other
        // algorithms such as DSA, which this stub rejects with NoSuchAlgorithmException.
        if (!"RSA".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("Unknown private key algorithm: " + algorithm);
        }
        return new JSAFE_PrivateKey();
    }

    static JSAFE_PrivateKey of(RSAPrivateCrtKey key, byte[][] keyToken) {
        JSAFE_PrivateKey k = new JSAFE_PrivateKey();
        k.key = key;
        k.keyToken = keyToken;
        return k;
    }

    public void setKeyData(String format, byte[][] keyData) throws InvalidKeyException {
        if (StandInSupport.FORMAT_RSAPRIKEYCRT.equals(format)) {
            if (keyData == null || keyData.length != 8) {
                throw new InvalidKeyException("RSAPrivateKeyCRT key data is eight byte arrays");
            }
            BigInteger[] v = new BigInteger[8];
            for (int i = 0; i < 8; i++) {
                if (keyData[i] == null) {
                    throw new InvalidKeyException("RSAPrivateKeyCRT key data is eight byte arrays");
                }
                v[i] = new BigInteger(1, keyData[i]);
            }
            try {
                key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
                        new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
                keyToken = null;
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException("Invalid RSA private key data", e);
            }
        } else if (StandInSupport.FORMAT_KEYTOKEN.equals(format)) {
            if (keyData == null || keyData.length != 2 || keyData[0] == null || keyData[1] == null) {
                throw new InvalidKeyException("KeyToken key data is two byte arrays");
            }
            keyToken = StandInSupport.copy(keyData);
            key = null;
        } else {
            throw new InvalidKeyException("Private key data format not supported: " + format);
        }
    }

    public byte[][] getKeyData(String format) throws InvalidKeyException {
        if (StandInSupport.FORMAT_RSAPRIKEYCRT.equals(format) && key != null) {
            return new byte[][] {StandInSupport.unsigned(key.getModulus()), StandInSupport.unsigned(key.getPublicExponent()),
                    StandInSupport.unsigned(key.getPrivateExponent()), StandInSupport.unsigned(key.getPrimeP()),
                    StandInSupport.unsigned(key.getPrimeQ()), StandInSupport.unsigned(key.getPrimeExponentP()),
                    StandInSupport.unsigned(key.getPrimeExponentQ()), StandInSupport.unsigned(key.getCrtCoefficient())};
        }
        if (StandInSupport.FORMAT_KEYTOKEN.equals(format) && keyToken != null) {
            return StandInSupport.copy(keyToken);
        }
        throw new InvalidKeyException("Private key data is not available as " + format);
    }

    /** The JCE key; a key token is looked up on the token of the sessions. */
    PrivateKey jceKey(JSAFE_Session[] sessions) throws InvalidKeyException {
        if (key != null) {
            return key;
        }
        if (keyToken != null) {
            return StandInSupport.token(sessions).find(keyToken).getPrivate();
        }
        throw new InvalidKeyException("Private key has no key data");
    }

    @Override
    public void clearSensitiveData() {
        key = null;
        keyToken = null;
    }
}
