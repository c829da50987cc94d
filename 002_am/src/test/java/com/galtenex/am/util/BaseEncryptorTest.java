package com.galtenex.am.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.galtenex.am.util.encryptor.PbeEncryptor;
import com.galtenex.am.util.encryptor.TripleDesEncryptor;

/**
 * EncryptorUtil prints "&lt;encryptorId&gt;:&lt;encrypted&gt;" for a passphrase; the server reads such
 * settings (e.g. the database password) back with BaseEncryptor.decryptPassphrase.
 */
public class BaseEncryptorTest {

    @Test
    public void decryptsWhatEncryptorUtilPrints() {
        // Both encryptor kinds are run with the same salt; decryptPassphrase must rebuild a fresh
        // one from the id prefix alone.
        for (BaseEncryptor e : new BaseEncryptor[] { new TripleDesEncryptor(), new PbeEncryptor() }) {
            e.setUserSalt("s@lt 1");
            // The non-ASCII character means the round trip covers more than plain ASCII bytes.
            String value = e.getEncryptorId() + ":" + e.encryptAndEncode("db-pässword");
            // a fresh encryptor, rebuilt from the id and its salt, must open it
            assertEquals(value, "db-pässword", BaseEncryptor.decryptPassphrase(value));
        }
    }

    @Test
    public void valuesNotNamingAnEncryptorComeBackUnchanged() {
        assertNull(BaseEncryptor.decryptPassphrase(null));
        // The last value has the id:text shape but names no known encryptor, so it must come back
        // as given.
        for (String clear : new String[] { "plain", "jdbc:derby:am", "TripleDesEncryptor-zz:abc" }) {
            assertEquals(clear, BaseEncryptor.decryptPassphrase(clear));
        }
    }
}
