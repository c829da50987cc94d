/*
 * Exposes a SAML service provider's settings, read from named attributes through the base object's
 * default-aware getters, and lazily loads three sets of key material from JKS keystores whose
 * path, passphrase and alias are also attributes. Enum-valued settings are stored as strings and
 * turned into constants by name. Each key pair getter opens its keystore once, caches the pair and
 * its certificate in volatile transient fields under a lock on this object, and returns the cache
 * on later calls. The certificate getters depend on those loads having run: two trigger the load
 * themselves, while the SSL client certificate is only set by getSSLClientAuthnKeyPair.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.util.X509CertUtil;

import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.jfree.util.Log;

public class SAMLServiceProvider extends BaseObject implements IEditableSAMLServiceProvider {
    private static final long serialVersionUID = 1L;
    /**
     * These caches are filled on first load and are not reset anywhere here. Because they are
     * transient, a deserialized copy starts empty and reloads from the keystore attributes on
     * first use.
     */
    private transient volatile KeyPair digitalSignatureKeyPair;
    private transient volatile Certificate digitalSignatureCertificate;
    private transient volatile KeyPair XMLEncryptionKeyPair;
    private transient volatile Certificate XMLEncryptionCertificate;
    private transient volatile KeyPair SSLClientAuthnKeyPair;
    private transient volatile X509Certificate SSLClientAuthnCertificate;

    public SAMLServiceProvider() {
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.SAMLServiceProvider;
    }

    @Override
    public boolean getAllowAllUsersAccess() {
        return getAttributeBooleanValueWithDefault("AllowAllUsersAccess");
    }

    @Override
    public String getIssuer() {
        return getAttributeStringValueWithDefault("Issuer");
    }

    @Override
    public String[] getACSUrls() {
        return getAttributeStringMultiValuesWithDefault("ACSUrls");
    }

    @Override
    public NameIdFormat getNameIdFormat() {
        String value = getAttributeStringValueWithDefault("NameIdFormat");
        // A null attribute yields null. Any other string must match a NameIdFormat constant name
        // exactly, or valueOf throws IllegalArgumentException.
        return value != null ? NameIdFormat.valueOf(value) : null;
    }

    @Override
    public NameIdValue getNameIdValue() {
        String value = getAttributeStringValueWithDefault("NameIdValue");
        // The same exact-name rule applies here and in the other enum getters below.
        return value != null ? NameIdValue.valueOf(value) : null;
    }

    @Override
    public String getNameIdResponseConfigUUID() {
        return getAttributeBaseObjectValueUUID("NameIdValueResponseConfig");
    }

    @Override
    public SignatureValidation getSignatureValidationSetting() {
        String value = getAttributeStringValueWithDefault("SignatureValidation");
        return value != null ? SignatureValidation.valueOf(value) : null;
    }

    @Override
    public String getResponseConfigUUID() {
        return getAttributeBaseObjectValueUUID("AuthnResponseConfig");
    }

    @Override
    public Certificate getX509Certificate() {
        // The service provider's certificate text comes from the PublicKeyString attribute. If
        // that text is absent, the result is null rather than an exception.
        String certString = getAttributeStringValueWithDefault("PublicKeyString");
        try {
            if (certString == null) {
                return null;
            }
            return X509CertUtil.convert2X509(certString);
        } catch (Exception e) {
            // Any conversion failure is rethrown unchecked. So when the stored text is present but
            // unparsable, callers such as getXMLEncryptionCertificate see an exception, not a
            // null.
            throw new SystemException.JavaRuntimeException("Failed to convert public key to X509 Certificate", e);
        }
    }

    @Override
    public boolean isResponseEncryptionRequired() {
        return getAttributeBooleanValueWithDefault("ResponseEncryption");
    }

    @Override
    public ResponseSignature getResponseSignatureScope() {
        String value = getAttributeStringValueWithDefault("ResponseSignature");
        return value != null ? ResponseSignature.valueOf(value) : null;
    }
    @Override
    public KeyPair getDigitalSignatureKeyPair(){
        // This is the fast path without locking: the volatile read sees a fully built pair once
        // another thread has published it.
        if(digitalSignatureKeyPair !=null){
            return digitalSignatureKeyPair;
        }
        synchronized(this){
            // The check is repeated under the lock, so two threads racing past the first check
            // load the keystore only once.
            if(digitalSignatureKeyPair !=null){
                return digitalSignatureKeyPair;
            }
            String keyStoreFilePath = getAttributeStringValueWithDefault("DigitalSignatureKeyStore");
            String keyStorePassphrase = getAttributeStringValueWithDefault("DigitalSignatureKeyStorePass");
            String keyAlias = getAttributeStringValueWithDefault("DigitalSignatureKeyAlias");
            KeyStore ks;
            PrivateKey privateKey = null;
            // Get a KeyStore object
            try {
                ks = KeyStore.getInstance("JKS");
                // A missing file, a wrong passphrase, or a null path or passphrase (through
                // toCharArray) all land in the catch and become one unchecked exception.
                ks.load(new FileInputStream(keyStoreFilePath), keyStorePassphrase.toCharArray());
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException("Failed to load digital signature keystore", e);
            }
            // bad practice- private key may have different password
            try {
                // Failures here are only logged. A missing alias makes getEntry return null, so
                // the next line throws. A certificate-only entry fails the cast. Both cases leave
                // the certificate and private key null and fall through to the lookup below.
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias, new KeyStore.PasswordProtection(keyStorePassphrase.toCharArray()));
                digitalSignatureCertificate = keyEntry.getCertificate();
                privateKey = keyEntry.getPrivateKey();
            } catch (Exception e) {
                Log.info("Private key of digital signature keyAlias="+ keyAlias + " not loaded");
            }
            // loading certificate failed, try to load it independently
            if(digitalSignatureCertificate == null ) {
                try {
                    // trusted certificate entry in the JKS, e.g. a .jks holding only trusted certificates
                    digitalSignatureCertificate = ks.getCertificate(keyAlias);
                } catch (Exception e) {
                    throw new SystemException.JavaRuntimeException("Failed to load certificate with digital signature alias="
                            + keyAlias, e);
                }
                // getCertificate returns null for an unknown alias, so a wrong alias finally fails
                // here.
                if(digitalSignatureCertificate == null){
                    throw new SystemException.JavaRuntimeException("Certificate with alias=" + keyAlias + " cannot be found");
                }
            }
            // privateKey may still be null at this point, giving a pair usable only for its public
            // key. The pair is published after the certificate field is set, so a reader that
            // passes the fast-path check also finds the certificate.
            digitalSignatureKeyPair = new KeyPair(digitalSignatureCertificate.getPublicKey(),privateKey);
            return digitalSignatureKeyPair;
        }
    }
    @Override
    public Certificate getDigitalSignatureCertificate(){
        // This call is made for its side effect. It guarantees the lazy load has set
        // digitalSignatureCertificate, and any load failure propagates from here.
        getDigitalSignatureKeyPair();
        return digitalSignatureCertificate;
    }

    @Override
    public Integer getAssertionAcceptanceTime() {
        return getAttributeIntegerValueWithDefault("AssertionAcceptanceTime");
    }

    @Override
    public KeyPair getXMLEncryptionKeyPair() {
        // This uses the same double-checked, load-once pattern as getDigitalSignatureKeyPair,
        // against the XMLEncryption keystore attributes. A missing private key is likewise logged
        // and tolerated.
        if(XMLEncryptionKeyPair !=null){
            return XMLEncryptionKeyPair;
        }
        synchronized(this){
            if(XMLEncryptionKeyPair !=null){
                return XMLEncryptionKeyPair;
            }
            String keyStoreFilePath = getAttributeStringValueWithDefault("XMLEncryptionKeyStore");
            String keyStorePassphrase = getAttributeStringValueWithDefault("XMLEncryptionKeyStorePass");
            String keyAlias = getAttributeStringValueWithDefault("XMLEncryptionKeyAlias");
            KeyStore ks;
            PrivateKey privateKey = null;
            // Get a KeyStore object
            try {
                ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(keyStoreFilePath), keyStorePassphrase.toCharArray());
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException("Failed to load digital signature keystore", e);
            }
            // bad practice- private key may have different password
            try {
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias, new KeyStore.PasswordProtection(keyStorePassphrase.toCharArray()));
                XMLEncryptionCertificate = keyEntry.getCertificate();
                privateKey = keyEntry.getPrivateKey();
            } catch (Exception e) {
                Log.info("Private key of XML Encryption keyAlias="+ keyAlias + " not loaded");
            }
            // loading certificate failed, try to load it independently
            if(XMLEncryptionCertificate == null ) {
                try {
                    // trusted certificate entry in the JKS, e.g. a .jks holding only trusted certificates
                    XMLEncryptionCertificate = ks.getCertificate(keyAlias);
                } catch (Exception e) {
                    throw new SystemException.JavaRuntimeException("Failed to load certificate with digital signature alias="
                            + keyAlias, e);
                }
                if(XMLEncryptionCertificate == null){
                    throw new SystemException.JavaRuntimeException("Certificate with alias=" + keyAlias + " cannot be found");
                }
            }
            XMLEncryptionKeyPair = new KeyPair(XMLEncryptionCertificate.getPublicKey(),privateKey);
            return XMLEncryptionKeyPair;
        }
    }
    // Uses the certificate from the SP public key string if present,
    // otherwise the one from the XML encryption keystore
    @Override
    public Certificate getXMLEncryptionCertificate(){
        Certificate certificate = null;
        try{
            certificate = getX509Certificate();
            if(certificate!=null){
                return certificate;
            }
        } catch (Exception e) {
            // A PublicKeyString that is present but unparsable fails here instead of falling back
            // to the keystore.
            throw new SystemException.JavaRuntimeException("Failed to get  SP Public key= ", e);
        }
        try {
            // This loads the keystore if needed; the certificate field is set whenever this call
            // returns normally.
            getXMLEncryptionKeyPair();
            return XMLEncryptionCertificate;
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException("Failed to get XML Encryption Certificate ", e);
        }

    }

    @Override
    public KeyPair getSSLClientAuthnKeyPair(){
        // This uses the same load-once locking as the other key pair getters.
        if(SSLClientAuthnKeyPair !=null){
            return SSLClientAuthnKeyPair;
        }
        synchronized(this){
            if(SSLClientAuthnKeyPair !=null){
                return SSLClientAuthnKeyPair;
            }
            String keyStoreFilePath = getAttributeStringValueWithDefault("SSLClientAuthnKeyStore");
            String keyStorePassphrase = getAttributeStringValueWithDefault("SSLClientAuthnKeyStorePass");
            String keyAlias = getAttributeStringValueWithDefault("SSLClientAuthnKeyStoreAlias");
            KeyStore ks;
            KeyStore.PrivateKeyEntry keyEntry;
            // Get a KeyStore object
            try {
                ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(keyStoreFilePath), keyStorePassphrase.toCharArray());
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException("Failed to load digital signature keystore", e);
            }
            // load private key
            try {
                // Unlike the other two loaders, a private key is mandatory here: an unreadable or
                // missing entry throws instead of being logged.
                keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias, new KeyStore.PasswordProtection(keyStorePassphrase.toCharArray()));
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException("Failed to load private key with digital signature keyAlias="
                        + keyAlias, e);
            }
            // The entry's certificate is cast to X509Certificate, so a non-X.509 certificate
            // throws ClassCastException, which this method does not catch.
            SSLClientAuthnCertificate =  (X509Certificate) keyEntry.getCertificate();
            // loading certificate failed, try to load it independently
            if(SSLClientAuthnCertificate == null ) {
                try {
                    // trusted certificate entry in the JKS, e.g. a .jks holding only trusted certificates
                    SSLClientAuthnCertificate = (X509Certificate) ks.getCertificate(keyAlias);
                } catch (Exception e) {
                    throw new SystemException.JavaRuntimeException("Failed to load certificate with digital signature alias="
                            + keyAlias, e);
                }
                if(XMLEncryptionCertificate == null){
                    throw new SystemException.JavaRuntimeException("Certificate with alias=" + keyAlias + " cannot be found");
                }
            }
            // Both halves come from the same keystore alias. The pair is published only after
            // SSLClientAuthnCertificate has been assigned.
            SSLClientAuthnKeyPair = new KeyPair(SSLClientAuthnCertificate.getPublicKey(),keyEntry.getPrivateKey());
            return SSLClientAuthnKeyPair;
        }
    }
    @Override
    public X509Certificate getSSLClientAuthnCertificate(){
        // This returns null until getSSLClientAuthnKeyPair has completed once on this instance,
        // since no other code here assigns the field.
        return  SSLClientAuthnCertificate;
    }
}
