/*
 * Acts as a small certificate authority: on first use it registers the Bouncy Castle provider and
 * loads or creates a PKCS12 keystore under the home directory holding a self-signed CA key and
 * certificate. It then loads or creates a JKS truststore holding that CA certificate and turns
 * every truststore entry into a PKIX trust anchor. Certificate signing requests in PEM are parsed,
 * checked against their own signature, signed by the CA as one-year certificates and returned in
 * PEM. Raw signatures are checked against a user certificate, which must also be current and chain
 * to a trust anchor. All state is static, and the keystore must be initialised before the
 * truststore because the truststore writes the CA certificate.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.dto.exception.PkiException;
import com.galtenex.am.util.EncodingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public class PkiService {

    private static Logger logger = Logger.getLogger(PkiService.class);

    private static PkiService instance = null;

    // Configurations for AM CA Keystore, under the home directory
    private static final String AM_CA_KEYSTORE_FILENAME = "conf/pkiService.keystore";

    /**
     * The same password protects the keystore file and the CA private-key entry inside it.
     */
    private static final char[] AM_CA_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    private static final String AM_CA_KEYSTORE_TYPE = "PKCS12";

    /**
     * Set by initKeystore, either by loading the file or by creating it.
     */
    private static KeyStore keystore = null;

    // Configurations for AM CA Truststore, under the home directory
    private static final String AM_CA_TRUSTSTORE_FILENAME = "conf/pkiService.truststore";
    
    private static final char[] AM_CA_TRUSTSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    private static final String AM_CA_TRUSTSTORE_TYPE = "JKS";

    private static KeyStore truststore = null;

    // Configurations for AM CA Root certificate used for signing
    private static final String AM_CA_ALIAS = "AM_CA";

    /**
     * Public half taken from the CA certificate, private half from the keystore entry under
     * AM_CA_ALIAS; signCsr uses the private key.
     */
    private static KeyPair caKeypair = null;

    private static X509Certificate caCert = null;

    /**
     * Replaced as a whole by initTruststore; PKIX path building in verifyRawSignature reads it.
     */
    private static Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

    private PkiService() {
        // Singleton
    }

    /**
     * The first call does all setup: provider registration, then keystore, then truststore, in
     * that order so caCert exists before the truststore stores it. Later calls return the same
     * instance without touching the files.
     */
    public static PkiService getInstance() throws Exception {
        if (PkiService.instance == null) {
            logger.info("Instantiating PkiService");
            Security.addProvider(new BouncyCastleProvider());
            initKeystore();
            initTruststore();

            PkiService.instance = new PkiService();
            logger.info("PkiService instantiated");
        }

        return PkiService.instance;
    }

    public String processCertificateSigningRequest(InputStream is, Map<String, String> params) throws Exception {
        return processCertificateSigningRequest(IOUtils.toString(is), params);
    }

    /**
     * The CSR's own signature is verified before signing, so a request whose key does not match
     * its signature is rejected and no certificate is issued.
     */
    public String processCertificateSigningRequest(String csr, Map<String, String> params) throws Exception {
        PKCS10CertificationRequest request = PkiUtil.toPKCS10(csr);

        if (!request.verify()) {
            throw new PkiException.SignatureVerificationFailedException("Signature verification in CSR failed.");
        }

        X509Certificate cert = signCsr(request);

        return PkiUtil.toPEM(cert);
    }

    public boolean verifyRawSignature(String message, String signature, String cert, Map<String, String> params) throws Exception {
        X509Certificate userCert = PkiUtil.toX509Cert(cert);
        
        // params must not be null; without a "SignatureAlgo" entry the signature is checked as
        // SHA256withRSA.
        String signatureAlgo = params.get("SignatureAlgo");
        if (signatureAlgo == null) {
            signatureAlgo = "SHA256withRSA";
        }

        // Check signature
        Signature sig = Signature.getInstance(signatureAlgo);
        sig.initVerify(userCert);
        // The message is turned into bytes with the platform default charset, so signer and
        // verifier must encode it the same way.
        sig.update(message.getBytes());
        if (!sig.verify(EncodingUtil.base64Decode(signature))) {
            throw new PkiException.SignatureVerificationFailedException();
        }

        // Check validity - expiry
        userCert.checkValidity();

        // The store holds only the user certificate, so a path can be built only when that
        // certificate was issued directly by one of the trust anchors.
        List<X509Certificate> certsAndCrls = new ArrayList<X509Certificate>();
        certsAndCrls.add(userCert);
        CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(certsAndCrls);
        CertStore store = CertStore.getInstance("Collection", ccsp);

        X509CertSelector targetConstraints = new X509CertSelector();
        targetConstraints.setCertificate(userCert);

        PKIXCertPathBuilderResult result;
        CertPathBuilder cpb;

        try {
            PKIXBuilderParameters pbParams = new PKIXBuilderParameters(getTrustAnchors(), targetConstraints);
            pbParams.addCertStore(store);
            // Revocation is not checked, so trust here means signature, validity period and issuer
            // only.
            pbParams.setRevocationEnabled(false);
            cpb = CertPathBuilder.getInstance("PKIX");
            result = (PKIXCertPathBuilderResult) cpb.build(pbParams);
        } catch (Exception e) {
            throw new PkiException.UntrustedCertException();
        }

        // Every failed check throws, so the method returns only true.
        return true;
    }

    private static void initKeystore() throws Exception {

        try {
            // A missing keystore file is the first-run case and leads to creating a new CA; other
            // load errors, such as a wrong password, propagate.
            loadKeystore();
        } catch (FileNotFoundException e) {
            createKeystore();
        }

        // The certificate is round-tripped through PEM so caCert is the JDK's X509Certificate
        // type, as toX509Cert produces.
        caCert = PkiUtil.toX509Cert(PkiUtil.toPEM(keystore.getCertificate(AM_CA_ALIAS)));
        caKeypair = new KeyPair(caCert.getPublicKey(), (PrivateKey) keystore.getKey(AM_CA_ALIAS, AM_CA_KEYSTORE_PASSWORD));
    }

    private static void loadKeystore() throws Exception {
        keystore = KeyStore.getInstance(AM_CA_KEYSTORE_TYPE);
        keystore.load(new FileInputStream(homeFile(AM_CA_KEYSTORE_FILENAME)), AM_CA_KEYSTORE_PASSWORD);
    }

    /**
     * Generates a 2048-bit RSA key pair and a self-signed certificate valid for ten years from
     * now, with the same name as issuer and subject. The serial is the current time in
     * milliseconds. The result is written to the keystore file as a single-certificate chain.
     */
    private static void createKeystore() throws Exception {
        // Generate the CA key pair
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, new SecureRandom());
        KeyPair keypair = keyGen.generateKeyPair();

        // Generate the self-signed CA certificate
        BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());
        Calendar startDate = new GregorianCalendar();
        Calendar expiryDate = new GregorianCalendar();
        expiryDate.add(Calendar.YEAR, 10);
        X509Name dnName = new X509Name("C=SG,ST=Singapore,L=Singapore,O=Acme Labs,OU=ENG,CN=AM5 CA,E=ca@acme.example");

        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(serialNumber);
        certGen.setIssuerDN(dnName);
        certGen.setSubjectDN(dnName);
        certGen.setNotBefore(startDate.getTime());
        certGen.setNotAfter(expiryDate.getTime());
        certGen.setPublicKey(keypair.getPublic());
        certGen.setSignatureAlgorithm("SHA256withRSA");

        X509Certificate cert = certGen.generate(keypair.getPrivate(), "BC");

        // Create the keystore
        keystore = KeyStore.getInstance(AM_CA_KEYSTORE_TYPE);
        // Loading with null input initialises an empty keystore before entries are added.
        keystore.load(null, null);
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = cert;
        keystore.setKeyEntry(AM_CA_ALIAS, keypair.getPrivate(), AM_CA_KEYSTORE_PASSWORD, chain);
        keystore.store(new FileOutputStream(homeFile(AM_CA_KEYSTORE_FILENAME)), AM_CA_KEYSTORE_PASSWORD);
    }

    private static void initTruststore() throws Exception {

        try {
            loadTruststore();
        } catch (FileNotFoundException e) {
            createTruststore();
        }

        // Each alias in the truststore becomes a trust anchor with no name constraints, so
        // certificates added to the file by hand are trusted as well.
        Set<TrustAnchor> ta = new HashSet<TrustAnchor>();
        Enumeration<String> aliases = truststore.aliases();
        while (aliases.hasMoreElements()) {
            ta.add(new TrustAnchor((X509Certificate) truststore.getCertificate(aliases.nextElement()), null));
        }
        setTrustAnchors(ta);
    }

    private static void loadTruststore() throws Exception {
        truststore = KeyStore.getInstance(AM_CA_TRUSTSTORE_TYPE);
        truststore.load(new FileInputStream(homeFile(AM_CA_TRUSTSTORE_FILENAME)), AM_CA_TRUSTSTORE_PASSWORD);
        // The CA certificate is written back under its alias on every load, so the truststore on
        // disk always holds the current CA.
        truststore.setCertificateEntry(AM_CA_ALIAS, caCert);
        truststore.store(new FileOutputStream(homeFile(AM_CA_TRUSTSTORE_FILENAME)), AM_CA_TRUSTSTORE_PASSWORD);
    }

    private static void createTruststore() throws Exception {
        truststore = KeyStore.getInstance(AM_CA_TRUSTSTORE_TYPE);
        truststore.load(null, null);
        truststore.setCertificateEntry(AM_CA_ALIAS, caCert);
        truststore.store(new FileOutputStream(homeFile(AM_CA_TRUSTSTORE_FILENAME)), AM_CA_TRUSTSTORE_PASSWORD);
    }

    /**
     * Issuer is the CA subject and subject and key come from the CSR, valid from now for one year.
     * It carries authority and subject key identifiers and is signed with the CA private key
     * through the Bouncy Castle provider. The serial is the current time in milliseconds.
     */
    private static X509Certificate signCsr(PKCS10CertificationRequest request) throws Exception {
        // Generate the certificate
        BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());
        Calendar startDate = new GregorianCalendar();
        Calendar expiryDate = new GregorianCalendar();
        expiryDate.add(Calendar.YEAR, 1);

        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(serialNumber);
        certGen.setIssuerDN(caCert.getSubjectX500Principal());
        certGen.setSubjectDN(request.getCertificationRequestInfo().getSubject());
        certGen.setNotBefore(startDate.getTime());
        certGen.setNotAfter(expiryDate.getTime());
        certGen.setPublicKey(request.getPublicKey());
        certGen.setSignatureAlgorithm("SHA256withRSA");

        certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(request.getPublicKey()));

        X509Certificate cert = certGen.generate(caKeypair.getPrivate(), "BC");

        return cert;
    }

    private static File homeFile(String name) {
        File file = new File(SystemProperties.getHomeDir(), name);
        // Parent directories are created so that the first store of a new keystore or truststore
        // under conf can succeed.
        file.getParentFile().mkdirs();
        return file;
    }

    private static Set<TrustAnchor> getTrustAnchors() {
        // Locks on the set object currently held, then returns that same object without copying
        // it.
        synchronized (trustAnchors) {
            return trustAnchors;
        }
    }

    private static void setTrustAnchors(Set<TrustAnchor> ta) {
        synchronized (trustAnchors) {
            trustAnchors = ta;
        }
    }

    private static class PkiUtil {
        public static String toPEM(X509Certificate cert) throws Exception {
            StringWriter sw = new StringWriter();
            // Writing the certificate through the PEM writer and closing it flushes the full
            // armored text into the string buffer.
            PEMWriter pemWriter = new PEMWriter(sw);
            pemWriter.writeObject(cert);
            pemWriter.close();
            return sw.toString();
        }

        public static String toPEM(Certificate cert) throws Exception {
            StringWriter sw = new StringWriter();
            PEMWriter pemWriter = new PEMWriter(sw);
            pemWriter.writeObject(cert);
            pemWriter.close();
            return sw.toString();
        }

        public static X509Certificate toX509Cert(String pemFormatCertString) throws Exception {
            X509Certificate cert = null;

            // the JDK's (SUN) X.509 certificate, which its PKIX path builder accepts
            PEMReader reader = new PEMReader(new StringReader(pemFormatCertString), null, "SUN");

            try {
                // A non-certificate PEM object fails the cast; that failure, a parse error and
                // empty input (null) are all reported as InvalidX509CertFormatException.
                cert = (X509Certificate) reader.readObject();

                if (cert == null) {
                    throw new PkiException.InvalidX509CertFormatException();
                }
            } catch (Exception e) {
                throw new PkiException.InvalidX509CertFormatException();
            } finally {
                reader.close();
            }

            return cert;
        }

        public static PKCS10CertificationRequest toPKCS10(String pemFormatCsrString) throws Exception {
            // Parse CSR from PEM format
            PKCS10CertificationRequest request = null;

            PEMReader reader = new PEMReader(new StringReader(pemFormatCsrString));

            try {
                // As with certificates, a wrong PEM type, a parse error or empty input all surface
                // as InvalidCSRFormatException.
                request = (PKCS10CertificationRequest) reader.readObject();

                if (request == null) {
                    throw new PkiException.InvalidCSRFormatException();
                }
            } catch (Exception e) {
                throw new PkiException.InvalidCSRFormatException();
            } finally {
                reader.close();
            }

            return request;
        }

        /**
         * Builds a readable summary of version, subject and key algorithm, one per line, with no
         * newline after the algorithm.
         */
        public static String toString(PKCS10CertificationRequest request) throws Exception {
            String ret = "";

            ret += "Version: " + request.getCertificationRequestInfo().getVersion() + "\n";
            ret += "Subject: " + request.getCertificationRequestInfo().getSubject() + "\n";

            // Print Subject Public Key Info
            ret += "Subject Public Key Info:\n";
            PublicKey key = request.getPublicKey();
            ret += "    Algorithm: " + key.getAlgorithm();

            return ret;
        }
    }

}
