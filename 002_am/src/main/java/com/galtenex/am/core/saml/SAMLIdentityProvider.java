/*
 * Exposes a SAML identity provider's settings, each read from its stored attributes with a
 * default, and lazily loads its signing key from a JKS keystore. getDigitalSignatureKeyPair fills
 * both volatile transient fields once, under the object's lock. getDigitalSignatureCertificate
 * calls it first so that the certificate is set before it is returned. Because the fields are
 * transient, a deserialized instance starts with them null and reloads from the keystore on first
 * use. getDigitalSignatureX509Certificate works apart from the keystore and parses a certificate
 * string attribute on each call.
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
import java.util.Map;

import org.jfree.util.Log;

public class SAMLIdentityProvider extends BaseObject implements IEditableSAMLIdentityProvider {
  private static final long serialVersionUID = 1L;
  /**
   * Cached result of the keystore load; volatile so that the unlocked null check in
   * getDigitalSignatureKeyPair sees a fully built pair.
   */
  private transient volatile KeyPair digitalSignatureKeyPair;
  private transient volatile Certificate digitalSignatureCertificate;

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
    return EnumConstant.ObjectClass.SAMLIdentityProvider;
  }

  @Override
  public String getIssuer() {
    return getAttributeStringValueWithDefault("Issuer");
  }

  @Override
  public KeyPair getDigitalSignatureKeyPair() {
    // Fast path without locking; the second check inside the lock stops two threads that both saw
    // null from loading the keystore twice.
    if (digitalSignatureKeyPair != null)
      return digitalSignatureKeyPair;
    synchronized (this) {
      if (digitalSignatureKeyPair != null)
        return digitalSignatureKeyPair;
      String keyStoreFilePath = getAttributeStringValueWithDefault("KeyStore");
      String keyStorePassphrase = getAttributeStringValueWithDefault("KeyStorePass");
      String keyAlias = getAttributeStringValueWithDefault("KeyAlias");

      KeyStore ks;
      KeyStore.PrivateKeyEntry keyEntry = null;
      PrivateKey privateKey = null;
      // The same passphrase unlocks both the keystore and the key entry below; any load failure,
      // such as a missing file, aborts with a runtime exception.
      try {
        ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keyStoreFilePath), keyStorePassphrase.toCharArray());
      } catch (Exception e) {
        throw new SystemException.JavaRuntimeException("Failed to load keystore", e);
      }
      // A failure here is logged, not thrown, and leaves privateKey null; examples are an alias
      // that holds only a certificate, so the PrivateKeyEntry cast fails, or an absent alias.
      try {
        keyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(keyAlias, new KeyStore.PasswordProtection(keyStorePassphrase.toCharArray()));
        digitalSignatureCertificate = keyEntry.getCertificate();
        privateKey = keyEntry.getPrivateKey();
      } catch (Exception e) {
        Log.info("Private key of digital signature keyAlias=" + keyAlias + " not loaded");
      }
      // Fallback when no private key entry was read: take the certificate alone, so the pair still
      // carries a public key, or fail if the alias has none.
      if (digitalSignatureCertificate == null) {
        try {
          digitalSignatureCertificate = ks.getCertificate(keyAlias);
        } catch (Exception e) {
          throw new SystemException.JavaRuntimeException("Failed to load certificate with alias=" + keyAlias, e);
        }
        if (digitalSignatureCertificate == null)
          throw new SystemException.JavaRuntimeException("Certificate with alias=" + keyAlias + " cannot be found");
      }
      // The public key always comes from the certificate; the private key is null when the entry
      // above could not be read.
      digitalSignatureKeyPair = new KeyPair(digitalSignatureCertificate.getPublicKey(), privateKey);
      return digitalSignatureKeyPair;
    }
  }

  @Override
  public Certificate getDigitalSignatureCertificate() {
    getDigitalSignatureKeyPair();
    return digitalSignatureCertificate;
  }

  @Override
  public int getAuthnRequestAcceptanceTimeInSecs() {
    return getAttributeIntegerValueWithDefault("AuthnRequestAcceptanceTime");
  }

  @Override
  public int getAuthnAssertionValidityTimeInSecs() {
    return getAttributeIntegerValueWithDefault("AuthnAssertValidity");
  }

  @Override
  public int getAuthnSessionLifetimeInSecs() {
    return getAttributeIntegerValueWithDefault("AuthnSessionLifetime");
  }

  @Override
  public String[] getArtifactResolutionSvc() {
    return getAttributeStringMultiValuesWithDefault("ArtifactResolveURLs");
  }

  @Override
  public String[] getSSOSvc() {
    return getAttributeStringMultiValuesWithDefault("SSOSvcURLs");
  }

  @Override
  public Boolean isAuthnReqRequiredSigning() {
    return getAttributeBooleanValueWithDefault("AuthnReqRequiredSigning");
  }

  @Override
  public String[] getAttributeQuerySvc() {
    return getAttributeStringMultiValuesWithDefault("AttrQuerySvcURLs");
  }

  @Override
  public Certificate getDigitalSignatureX509Certificate() {
    String certString = getAttributeStringValueWithDefault("PublicKeyString");
    try {
      // A null attribute yields null rather than an error; a malformed string is wrapped in a
      // runtime exception.
      if (null == certString)
        return null;
      return X509CertUtil.convert2X509(certString);
    } catch (Exception e) {
      throw new SystemException.JavaRuntimeException("Failed to convert public key to X509 Certificate", e);
    }
  }
}
