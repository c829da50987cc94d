// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_MAC): a message authentication code named
// "HMAC/<digest>" (e.g. "HMAC/SHA1"), run by the JDK's JCE with an "HMAC" secret key.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JSAFE_MAC implements JSAFE_Object {
    private final String jceAlgorithm;
    private Mac mac;

    private JSAFE_MAC(String jceAlgorithm, Mac mac) {
        this.jceAlgorithm = jceAlgorithm;
        this.mac = mac;
    }

    public static JSAFE_MAC getInstance(String transformation, String device) throws NoSuchAlgorithmException {
        StandInSupport.device(device);
        String[] parts = transformation != null ? transformation.split("/") : new String[0];
        if (parts.length != 2 || !"HMAC".equalsIgnoreCase(parts[0])) {
            throw new NoSuchAlgorithmException("Unknown MAC: " + transformation);
        }
        String jceAlgorithm = "Hmac" + parts[1].toUpperCase().replace("-", "");
        return new JSAFE_MAC(jceAlgorithm, Mac.getInstance(jceAlgorithm));
    }

    /** The random is not needed by HMAC. */
    public void macInit(JSAFE_SecretKey key, SecureRandom random) throws GeneralSecurityException {
        if (key == null || !"HMAC".equals(key.algorithm())) {
            throw new InvalidKeyException("Key is not an HMAC key");
        }
        mac.init(new SecretKeySpec(key.jceKey(), jceAlgorithm));
    }

    public int getMACSize() {
        return mac.getMacLength();
    }

    public void macUpdate(byte[] input, int offset, int length) {
        mac.update(input, offset, length);
    }

    public void macFinal(byte[] output, int offset) throws GeneralSecurityException {
        mac.doFinal(output, offset);
    }

    @Override
    public void clearSensitiveData() {
        mac.reset();
    }
}
