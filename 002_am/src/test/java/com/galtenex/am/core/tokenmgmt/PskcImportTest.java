package com.galtenex.am.core.tokenmgmt;

import static org.junit.Assert.assertEquals;

import ietf.params.xml.ns.keyprov.pskc.KeyContainerType;
import ietf.params.xml.ns.keyprov.pskc.ObjectFactory;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamSource;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import com.galtenex.am.server.service.OATHTokenSeedData;

/**
 * PskcSerializer turns a PSKC file into tokens through PSKCKeyContainerWrapper and one
 * PSKCKeyPackageWrapper per KeyPackage; making the tokens then needs the running server, so these
 * tests stop at the PSKCKeyPackageTypeTO the token is built from. Its clearSecret is the hex seed
 * the OTP handlers decode.
 */
public class PskcImportTest {

    /**
     * The 20 ASCII bytes used as the key in the RFC 4226 vectors.
     */
    private static final byte[] RFC_KEY = "12345678901234567890".getBytes();

    /** Binds the document with the object factories PskcSerializer registers. */
    private static PSKCKeyPackageTypeTO readFirstKeyPackage(String xml) throws Exception {
        // The same four factories PskcSerializer registers, so documents bind here as they do on
        // import.
        JAXBContext context = JAXBContext.newInstance(new Class[] { ObjectFactory.class,
                com.rsasecurity.rsalabs.pkcs.schemas.pkcs_5v2_0_.ObjectFactory.class,
                org.w3._2001._04.xmlenc_.ObjectFactory.class, org.w3._2009.xmlenc11_.ObjectFactory.class },
                new HashMap<String, Object>());
        @SuppressWarnings("unchecked")
        KeyContainerType kc = ((JAXBElement<KeyContainerType>) context.createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml)))).getValue();
        // The container TO is built first because every key package wrapper is given it.
        PSKCKeyContainerTO to = new PSKCKeyContainerWrapper(kc, null).toPSKCKeyContainerTO();
        // Only the first KeyPackage is read; a document without one throws
        // IndexOutOfBoundsException.
        return new PSKCKeyPackageWrapper(kc.getKeyPackage().get(0), to).toPSKCKeyPackageTypeTO();
    }

    @Test
    public void seedFileWrittenByServerReadsBackWithSerialAndSecret() throws Exception {
        // A document as the server writes it: time-based, 8 digits, 30 s steps, with the RFC key
        // as the secret.
        String xml = OATHTokenSeedData.serialize(Arrays.asList(
                OATHTokenSeedData.newInstance("Galtenex", "GT0001", "GT-T8")
                        .setAlgorithm(OATHTokenSeedData.TIME_BASED).setResponseLength(8)
                        .setTimeInterval(30).setSecret(RFC_KEY)));

        PSKCKeyPackageTypeTO kp = readFirstKeyPackage(xml);
        assertEquals("GT0001", kp.serialNumber);
        assertEquals("Galtenex", kp.manufacturer);
        assertEquals(OathToken.oathAlgorithm.t.toString(), kp.keyAlgorithm);
        assertEquals(Integer.valueOf(30), kp.timeInterval);
        assertEquals(Long.valueOf(8), kp.responseFormatLength);
        // Bouncy Castle hex is lower-case, so clearSecret is lower-cased first and only the digits
        // are compared: 40 hex digits for 20 bytes.
        assertEquals(new String(Hex.encode(RFC_KEY)), kp.clearSecret.toLowerCase());
    }

    /** The HOTP example of RFC 6030 (figure 2), whose key is the RFC 4226 test key. */
    @Test
    public void rfc6030PlainSecretGivesTheRfc4226Token() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<KeyContainer Version=\"1.0\" Id=\"exampleID1\" xmlns=\"urn:ietf:params:xml:ns:keyprov:pskc\">\n"
                + " <KeyPackage>\n"
                + "  <DeviceInfo><Manufacturer>Manufacturer</Manufacturer><SerialNo>987654321</SerialNo></DeviceInfo>\n"
                + "  <Key Id=\"12345678\" Algorithm=\"urn:ietf:params:xml:ns:keyprov:pskc:hotp\">\n"
                + "   <AlgorithmParameters><ResponseFormat Length=\"8\" Encoding=\"DECIMAL\"/></AlgorithmParameters>\n"
                + "   <Data>\n"
                + "    <Secret><PlainValue>MTIzNDU2Nzg5MDEyMzQ1Njc4OTA=</PlainValue></Secret>\n"
                + "    <Counter><PlainValue>0</PlainValue></Counter>\n"
                + "   </Data>\n"
                + "  </Key>\n"
                + " </KeyPackage>\n"
                + "</KeyContainer>\n";

        PSKCKeyPackageTypeTO kp = readFirstKeyPackage(xml);
        assertEquals("987654321", kp.serialNumber);
        assertEquals("12345678", kp.keyId);
        // The HOTP algorithm URN maps to the h algorithm.
        assertEquals(OathToken.oathAlgorithm.h.toString(), kp.keyAlgorithm);
        // The stored Counter is read as a Long. It is unboxed when passed to generateOTP below.
        assertEquals(Long.valueOf(0), kp.counter);
        // OathHotpHandler decodes the stored seed as hex: counter 0, 6 digits gives 755224
        assertEquals("755224", OATHBasedOTPGenerator.generateOTP(OATHTokenFactory.HMAC_SHA1,
                Hex.decode(kp.clearSecret.getBytes()), kp.counter, 6, false, -1));
    }
}
