package com.galtenex.am.dto.bean;

/**
 * KeyInfo provides information about key. Doesn't contain actual
 * key data.
 */
public enum KeyInfo {
  /**
   * No constants; the enum only serves as a namespace for the nested key metadata enums.
   */
  ;

  public enum Algorithm {
    DESede, AES, RSA
  }

  /**
   * Governs in what format the lock key will appear when it is submitted
   * to the crypto engine.
   */
  public enum EncodingFormat {
    /**
     * Order matters if ordinal values are stored; add new formats at the end only.
     */
    RAW, 
    AM4COMPATIBLE_MASTERKEY_WRAPPED,
    AM4COMPATIBLE_BASE64_ENCODED,
    DOMAIN_MASTERKEY_WRAPPED,
    JCEKEY_WRAPPED, 
    DOMAIN_MASTERKEY_PBKDF2,
    JCEKEY_WRAPPED_2,
  }

  public enum Mode {
    NONE, CBC, CFB, ECB, OFB, PCBC, SSL
  }

  public enum Padding {
    NoPadding, PKCS5Padding, PKCS1Padding, OAEPWithSHA1AndMGF1Padding
  }

  /** Defines a KeyPair vs a simple secret key. */
  public enum KeyType {
    KeyPair, SecretKey
  }

  /** Defines the appending method, if any, to use for the Key string. */
  public enum SaltingScheme {
    /**
     * Order matters if ordinal values are stored; add new schemes at the end only.
     */
    SHA1_IV,
    SHA1_IV_XOR
  }

  /** Defines the allowed purpose for a key usage. */
  public enum Purpose {
    /**
     * Order matters if ordinal values are stored; add new purposes at the end only.
     */
    AttributeEncryption, // encrypt/decrypt attributes
    SessionEncryption, // encrypt/decrypt comm session
    KeyWrapping, // encrypt/decrypt a key value
    General, // encrypt/decrypt AM secrets
    PINEncryption, // encrypt/decrypt token PIN
    TokenEncryption, // encrypt/decrypt token secret
    KeyDerivation, // encrypt/decrypt purpose to generate a key
    DataProtection, // encrypt/decrypt non-key data
    DataIntegrity; // sign/verify data
  }

  public enum KeyStoreType {
    PKCS11, AM_SYSTEM_STORE
  }
  
}
