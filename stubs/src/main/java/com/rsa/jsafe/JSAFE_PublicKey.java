// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_PublicKey): an RSA public key, as "RSAPublicKey" key
// data ({modulus, public exponent}, unsigned big-endian) or as a "KeyToken" ({manufacturer ID, key ID})
// naming a key on a PKCS#11 token.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class JSAFE_PublicKey implements JSAFE_Object {
    private RSAPublicKey key;
    private byte[][] keyToken;

    private JSAFE_PublicKey() {
    }

    public static JSAFE_PublicKey getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        StandInSupport.device(device);
        // Only "RSA" is accepted here. Crypto-J's own public key class also covers other
        // algorithms such as DSA, which this stub rejects with NoSuchAlgorithmException.
        if (!"RSA".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("Unknown public key algorithm: " + algorithm);
        }
        return new JSAFE_PublicKey();
    }

    static JSAFE_PublicKey of(RSAPublicKey key, byte[][] keyToken) {
        JSAFE_PublicKey k = new JSAFE_PublicKey();
        k.key = key;
        k.keyToken = keyToken;
        return k;
    }

    /** Key data in the default format, "RSAPublicKey". */
    public void setKeyData(byte[][] keyData) throws InvalidKeyException {
        setKeyData(StandInSupport.FORMAT_RSAPUBKEY, keyData);
    }

    public void setKeyData(String format, byte[][] keyData) throws InvalidKeyException {
        if (keyData == null || keyData.length != 2 || keyData[0] == null || keyData[1] == null) {
            throw new InvalidKeyException(format + " key data is two byte arrays");
        }
        if (StandInSupport.FORMAT_RSAPUBKEY.equals(format)) {
            try {
                key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, keyData[0]), new BigInteger(1, keyData[1])));
                keyToken = null;
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException("Invalid RSA public key data", e);
            }
        } else if (StandInSupport.FORMAT_KEYTOKEN.equals(format)) {
            keyToken = StandInSupport.copy(keyData);
            key = null;
        } else {
            throw new InvalidKeyException("Public key data format not supported: " + format);
        }
    }

    /** Key data in the default format, "RSAPublicKey". */
    public byte[][] getKeyData() throws InvalidKeyException {
        return getKeyData(StandInSupport.FORMAT_RSAPUBKEY);
    }

    public byte[][] getKeyData(String format) throws InvalidKeyException {
        if (StandInSupport.FORMAT_RSAPUBKEY.equals(format) && key != null) {
            return new byte[][] {StandInSupport.unsigned(key.getModulus()), StandInSupport.unsigned(key.getPublicExponent())};
        }
        if (StandInSupport.FORMAT_KEYTOKEN.equals(format) && keyToken != null) {
            return StandInSupport.copy(keyToken);
        }
        throw new InvalidKeyException("Public key data is not available as " + format);
    }

    /** The JCE key; a key token is looked up on the token of the sessions. */
    RSAPublicKey jceKey(JSAFE_Session[] sessions) throws InvalidKeyException {
        if (key != null) {
            return key;
        }
        if (keyToken != null) {
            return (RSAPublicKey) StandInSupport.token(sessions).find(keyToken).getPublic();
        }
        throw new InvalidKeyException("Public key has no key data");
    }

    @Override
    public void clearSensitiveData() {
        key = null;
        keyToken = null;
    }
}
