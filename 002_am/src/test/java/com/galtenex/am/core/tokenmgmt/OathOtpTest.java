package com.galtenex.am.core.tokenmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import com.galtenex.am.core.auth.PasswordFormat;
import com.galtenex.am.dto.exception.SystemException;

/**
 * The OTP checks of OathHotpHandler, OathTotpHandler and OathOcraHandler read their token's policy
 * from the running server's cache, so these tests make the calls those handlers make, with the
 * values in the form the handlers pass them, and compare with the published RFC vectors.
 */
public class OathOtpTest {

    // RFC 4226 / 6238 / 6287 keys: "1234567890" repeated to 20, 32 and 64 bytes
    private static final String SEED20 = "3132333435363738393031323334353637383930";
    /**
     * 40 + 24 = 64 hex digits, i.e. 32 bytes.
     */
    private static final String SEED32 = SEED20 + "313233343536373839303132";
    /**
     * 3 × 40 + 8 = 128 hex digits, i.e. 64 bytes.
     */
    private static final String SEED64 = SEED20 + SEED20 + SEED20 + "31323334";

    @Test
    public void hotpAsTheHandlerChecksItMatchesRfc4226() throws Exception {
        // Expected values for counters 0 to 9, six digits each.
        String[] expected = { "755224", "287082", "359152", "969429", "338314",
                "254676", "287922", "162583", "399871", "520489" };
        for (int c = 0; c < expected.length; c++) {
            // OathHotpHandler: generateOTP(token.getSuite(), Hex.decode(seed), counter, length, false, -1)
            assertEquals("counter " + c, expected[c], OATHBasedOTPGenerator.generateOTP(
                    OATHTokenFactory.HMAC_SHA1, Hex.decode(SEED20.getBytes()), c, 6, false, -1));
        }
    }

    /** OathTotpHandler: 30 s steps counted from the token's initial time (0), as unpadded hex. */
    private static String totp(String seed, long unixSeconds, String suite) {
        // Milliseconds over 30000 ms steps. For 1111111109 s that is 1111111109000 / 30000 =
        // 37037036, passed as hex "23523EC".
        long step = unixSeconds * 1000 / 30000;
        // The digit count is passed as the string "8".
        return TOTP.generateTOTP(seed, Long.toHexString(step), String.valueOf(8L), suite);
    }

    @Test
    public void totpMatchesRfc6238ForEachHmacWithLeadingZeros() {
        // Each expected value begins with 0, so the result must be zero-padded to eight digits.
        assertEquals("07081804", totp(SEED20, 1111111109L, "HmacSHA1"));
        assertEquals("68084774", totp(SEED32, 1111111109L, "HmacSHA256"));
        assertEquals("25091201", totp(SEED64, 1111111109L, "HmacSHA512"));
    }

    /** The handler's own conversion of the challenge into the OCRA question. */
    private static String question(String suite, String challenge) throws Exception {
        // Reached by reflection, so renaming formatChallenge or changing its parameter types
        // breaks this test only at run time.
        Method m = OathOcraHandler.class.getDeclaredMethod("formatChallenge", String.class, String.class);
        m.setAccessible(true);
        // The suite is upper-cased before the call, as the handler passes it.
        return (String) m.invoke(new OathOcraHandler(), suite.toUpperCase(), challenge);
    }

    @Test
    public void ocraAsTheHandlerVerifiesItMatchesRfc6287() throws Exception {
        String s = "OCRA-1:HOTP-SHA1-6:QN08";
        // Empty strings stand for the counter, PIN, session and timestamp that this suite does not
        // use.
        assertEquals("237653", OCRA.generateOCRA(s, SEED20, "", question(s, "00000000"), "", "", ""));
        // 22222222 is 153158E, an odd number of hex digits
        assertEquals("653583", OCRA.generateOCRA(s, SEED20, "", question(s, "22222222"), "", "", ""));

        s = "OCRA-1:HOTP-SHA512-8:C-QN08"; // verifyByCounter passes Long.toHexString(counter)
        assertEquals("07016083", OCRA.generateOCRA(s, SEED64, Long.toHexString(0), question(s, "00000000"), "", "", ""));
        assertEquals("63947962", OCRA.generateOCRA(s, SEED64, Long.toHexString(1), question(s, "11111111"), "", "", ""));

        s = "OCRA-1:HOTP-SHA512-8:QN08-T1M"; // verifyByTimeStamp passes the step as unpadded hex
        assertEquals("55907591", OCRA.generateOCRA(s, SEED64, "", question(s, "11111111"), "", "", Long.toHexString(0x132d0b6)));

        s = "OCRA-1:HOTP-SHA256-8:QA08"; // alphanumeric challenge goes in as its bytes
        assertEquals("28247970", OCRA.generateOCRA(s, SEED32, "", question(s, "CLI22220SRV11110"), "", "", ""));
    }

    @Test
    public void suiteTellsCounterFromTimeAndMalformedSuiteFails() {
        // T1M means a 60 s step. SHA512, 8 response digits and an 8-digit numeric challenge (QN08)
        // follow from the rest of the suite.
        OathOCRASuite t = new OathOCRASuite("OCRA-1:HOTP-SHA512-8:QN08-T1M");
        assertTrue(t.isUseTimeStamp());
        assertFalse(t.isUseCounter());
        assertEquals(60, t.getTimeInterval());
        assertEquals(512, t.getShaType());
        assertEquals(8, t.getResponseLength());
        assertEquals(8, t.getChallengeLength());
        assertEquals(PasswordFormat.Numeric, t.getChallengeFormat());

        // C selects a counter, PSHA1 a hashed PIN, and QA10 a mixed-case alphanumeric challenge.
        OathOCRASuite c = new OathOCRASuite("OCRA-1:HOTP-SHA256-6:C-QA10-PSHA1");
        assertTrue(c.isUseCounter());
        assertFalse(c.isUseTimeStamp());
        assertTrue(c.isUseHashedPin());
        assertEquals(6, c.getResponseLength());
        assertEquals(PasswordFormat.MixedcaseAlphanumeric, c.getChallengeFormat());

        try {
            // An unsupported hash is rejected when the suite is parsed, as a JavaRuntimeException.
            new OathOCRASuite("OCRA-1:HOTP-MD5-6:QN08");
            fail("unsupported hash accepted");
        } catch (SystemException.JavaRuntimeException expected) {
        }
    }
}
