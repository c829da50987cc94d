// Stand-in for RSA BSAFE Crypto-J (com.rsa.jsafe.JSAFE_SecureRandom): the random generators by name, backed
// by the JDK: "SHA1Random" and "MD5Random" by SHA1PRNG (the JDK has no MD5 generator), "X931Random-6" by
// DRBG, "HWRandom/SHA1" by the platform's default generator. A seeded SHA1PRNG is deterministic, like the
// vendor's digest generators; autoseed seeds from the platform's entropy.
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class JSAFE_SecureRandom extends SecureRandom implements JSAFE_Object {
    private static final long serialVersionUID = 1L;

    private final String jceAlgorithm;
    private final Delegate delegate;

    /** Hands SecureRandom's calls to the JDK generator, which clearSensitiveData can replace. */
    private static final class Delegate extends SecureRandomSpi {
        private static final long serialVersionUID = 1L;
        SecureRandom random;

        Delegate(SecureRandom random) {
            this.random = random;
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }

    private JSAFE_SecureRandom(String jceAlgorithm, Delegate delegate) {
        super(delegate, null);
        this.jceAlgorithm = jceAlgorithm;
        this.delegate = delegate;
    }

    public static JSAFE_SecureRandom getInstance(String transformation, String device) throws NoSuchAlgorithmException {
        StandInSupport.device(device);
        String jceAlgorithm;
        if ("SHA1Random".equalsIgnoreCase(transformation) || "MD5Random".equalsIgnoreCase(transformation)) {
            jceAlgorithm = "SHA1PRNG";
        } else if ("X931Random-6".equalsIgnoreCase(transformation)) {
            jceAlgorithm = "DRBG";
        } else if ("HWRandom/SHA1".equalsIgnoreCase(transformation)) {
            jceAlgorithm = null;
        } else {
            throw new NoSuchAlgorithmException("Unknown random generator: " + transformation);
        }
        return new JSAFE_SecureRandom(jceAlgorithm, new Delegate(create(jceAlgorithm)));
    }

    private static SecureRandom create(String jceAlgorithm) throws NoSuchAlgorithmException {
        return jceAlgorithm != null ? SecureRandom.getInstance(jceAlgorithm) : new SecureRandom();
    }

    /** Seeds the generator from the platform's entropy. */
    public void autoseed() {
        delegate.random.setSeed(new SecureRandom().generateSeed(32));
    }

    /** Drops the generator's state; the next use starts a fresh, self-seeding generator. */
    @Override
    public void clearSensitiveData() {
        try {
            delegate.random = create(jceAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            delegate.random = new SecureRandom();
        }
    }
}
