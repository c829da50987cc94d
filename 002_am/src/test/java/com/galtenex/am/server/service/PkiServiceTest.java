/*
 * Exercises the PkiService singleton of the started server, whose key store file lives in conf
 * under the home directory. A fresh RSA key signs a CSR, and the service returns a PEM certificate
 * for it. Signatures made with that key must verify against that certificate. The service must
 * throw distinct PkiException subtypes for altered data, for a certificate from another issuer and
 * for input that is not a CSR.
 */
package com.galtenex.am.server.service;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.dto.exception.PkiException;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.util.EncodingUtil;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/**
 * The CA under the home directory signs a CSR; signatures with the key verify against the
 * certificate it issued, and not for other data or a certificate from another CA.
 */
public class PkiServiceTest {

    /**
     * An empty parameter map, shared by every call to the service.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    @Test
    public void signsCsrAndVerifiesSignaturesAgainstItsCertificates() throws Exception {
        StartedServer.context();
        PkiService pki = PkiService.getInstance();
        assertTrue(new File(StartedServer.home(), "conf/pkiService.keystore").isFile());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair key = kpg.generateKeyPair();
        X500Principal alice = new X500Principal("CN=alice, O=Acme");
        // The CSR is signed with the matching private key and passed as PEM text; the result is
        // the issued certificate in PEM form.
        String cert = pki.processCertificateSigningRequest(
                pem(new PKCS10CertificationRequest("SHA256withRSA", alice, key.getPublic(), null, key.getPrivate())), params);

        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key.getPrivate());
        s.update("pay 100".getBytes());
        String sig = EncodingUtil.base64EncodeAsString(s.sign());
        // The signature is sent base64-encoded over the exact bytes that were signed.
        assertTrue(pki.verifyRawSignature("pay 100", sig, cert, params));
        try {
            // A mismatch throws instead of returning false.
            pki.verifyRawSignature("pay 900", sig, cert, params);
            fail("tampered data");
        } catch (PkiException.SignatureVerificationFailedException expected) {
        }

        // A certificate for the same subject and key, but with the issuer Other CA and signed by
        // alice's own key, valid for one day (86,400,000 ms).
        X509V3CertificateGenerator other = new X509V3CertificateGenerator();
        other.setSerialNumber(BigInteger.ONE);
        other.setIssuerDN(new X500Principal("CN=Other CA"));
        other.setSubjectDN(alice);
        other.setNotBefore(new Date());
        other.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        other.setPublicKey(key.getPublic());
        other.setSignatureAlgorithm("SHA256withRSA");
        try {
            // The signature itself is valid for this key, so the only reason to refuse is the
            // untrusted issuer.
            pki.verifyRawSignature("pay 100", sig, pem(other.generate(key.getPrivate())), params);
            fail("certificate from another CA");
        } catch (PkiException.UntrustedCertException expected) {
        }
        try {
            pki.processCertificateSigningRequest("not a CSR", params);
            fail("garbage CSR");
        } catch (PkiException.InvalidCSRFormatException expected) {
        }
    }

    /**
     * Writes any object that PEMWriter supports, such as a CSR or a certificate, as PEM text;
     * close flushes the writer into the StringWriter.
     */
    private static String pem(Object o) throws Exception {
        StringWriter sw = new StringWriter();
        PEMWriter w = new PEMWriter(sw);
        w.writeObject(o);
        w.close();
        return sw.toString();
    }
}
