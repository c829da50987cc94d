package com.galtenex.am.util;

import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * This class provides convenience methods to get Key, KeyPair, and perform DESede encryption/decryption using the
 * Java JCE PKCS11Provider {@link KeyStore} API, by taking care of the PKCS11 config file path, the underlying PKCS11
 * provider instantiation, the KeyStore loading, and the PIN specification. When no implementation (or Auto) is given
 * to the constructor, the type of the PKCS11 implementation to be used is detected automatically
 * - the Sun JCE PKCS11 provider will be used typically when the Sun JVM is in use, while the IBM JCE PKCS11 provider
 * will be used if the IBM JVM is in use.
 */
public class Pkcs11Util {

    public enum Implementation {
        Sun("sun.security.pkcs11.SunPKCS11",    "SunPKCS11-",    "PKCS11"),
        IBM("com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl", "IBMPKCS11Impl-", "PKCS11IMPLKS"),
        Auto    ("",         "",          "")
        ;

        public final String providerClass;
        public final String providerPrefix;
        public final String keystoreType;

        private Implementation(String providerClass, String providerPrefix, String keystoreType) {
            this.providerClass = providerClass;
            this.providerPrefix = providerPrefix;
            this.keystoreType = keystoreType;
        }
    }

    private static Logger logger = Logger.getLogger(Pkcs11Util.class);

    private Implementation implementation;
    private String providerName;

    /**
     * Creates a PKCS11 helper.
     * @param implementation the provider type
     * @param pkcs11ConfigPath the pkcs11config file path
     * @param pin the User Pin to access the PKCS11 KeyStore of the hardware HSM
     * @throws FileNotFoundException if the pkcs11ConfigPath doesn't exist
     */
    public Pkcs11Util(Implementation implementation, String pkcs11ConfigPath, char[] pin) throws FileNotFoundException {

        // check existence of pkcs11 config file
        FileUtil.LoadedFile file = FileUtil.getFileInputStream(pkcs11ConfigPath, null);
        // A copy found only on the classpath is rejected. The path string itself is handed to the
        // provider, which needs a real file-system path.
        if (file == null || file.isLoadedFromClassPath) {
            logger.error("PKCS11 config file with path: " + pkcs11ConfigPath + " cannot be found");
            throw new FileNotFoundException("PKCS11 config file with path: " + pkcs11ConfigPath + " cannot be found");
        } else {
            logger.info("PKCS11 config file is loaded from: " + file.fullPath + " for instance " + toString());
        }

        // Auto is resolved here, so the stored implementation is never Auto. Its empty class name
        // and keystore type could not be passed to KeyStore.getInstance.
        if (implementation == null || implementation == Implementation.Auto) {
            implementation = detectImplementation();
        }
        this.implementation = implementation;
        logger.info("PKCS11 implementation is set to " + implementation.name());

        // Instantiate the PKCS11 Java security provider based on the pkcs11 config file (esp. the slot index)
        Provider prov = null;
        try {
            prov = createProvider(implementation, pkcs11ConfigPath);
        } catch (Exception e) {

            // Reflection and provider errors are rethrown unchecked, so FileNotFoundException
            // stays the constructor's only checked exception.
            logger.error("Failed to create provider, exception=" + e.getClass().getName() + ", msg=" + e.getMessage(), e);
            throw new RuntimeException("Failed to create provider, exception=" + e.getClass().getName() + ", msg=" + e.getMessage(), e);
        }
        // Only the name is kept. Every later KeyStore and Cipher lookup finds the provider through
        // java.security.Security by this name.
        providerName = prov.getName();
        logger.info("Java security provider name: " + providerName);


        // Get the PKCS11 java Keystore, and load the Keystore based on the user PIN
        try {
            // Only this load receives the PIN. Every later KeyStore in this class is loaded with a
            // null PIN through the same provider name, and this instance is discarded.
            KeyStore ks = KeyStore.getInstance(implementation.keystoreType, providerName);
            ks.load(null, pin);
        } catch (Exception e) {
            logger.error("Failed to get keystore instance, exception=" + e.getClass().getName() + ", msg=" + e.getMessage(), e);
            throw new RuntimeException("Failed to get keystore instance, exception=" + e.getClass().getName() + ", msg=" + e.getMessage(), e);
        }
    }

    /**
     * Auto detect the implementation to be used depending on the java.vm.vendor system property, falling back to
     * Sun when the vendor is not recognised.
     * @return the detected Implementation type
     */
    private static Implementation detectImplementation() {
        Implementation impl;
        String vendor = System.getProperty("java.vm.vendor", "Sun");
        // IBM is tested first, so a vendor string containing both IBM and Sun selects IBM. A
        // missing property defaults to "Sun".
        if (vendor.matches(".*IBM.*")) {
            impl = Implementation.IBM;
            logger.debug("Detected that java.vm.vendor was IBM");
        } else if (vendor.matches(".*Sun.*")) {
            impl = Implementation.Sun;
            logger.debug("Detected that java.vm.vendor was Sun");
        } else {
            impl = Implementation.Sun;
            logger.debug("Failed to figure out PKCS11 impelementation based on java.vm.vendor, set to fallback value: Sun");
        }
        return impl;
    }

    /**
     * Create the java security provider for PKCS11.
     * @param impl the PKCS11 implementation whose provider class is instantiated
     * @param pkcs11ConfigPath the PKCS11 config file path
     * @return the Provider instance
     * @throws ClassNotFoundException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private Provider createProvider(Implementation impl, String pkcs11ConfigPath) throws ClassNotFoundException,
            SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {

        Provider p = null;
        // Provider.configure does not change the registered SunPKCS11 template. It returns a new
        // provider bound to this config file.
        if (impl == Implementation.Sun) {
            // Java 9 and later: the JDK's SunPKCS11 provider is configured with the config file
            Provider sun = Security.getProvider("SunPKCS11");
            if (sun == null) {
                // This is thrown as a checked reflection-style exception so the constructor's
                // catch wraps it like the IBM failures.
                throw new ClassNotFoundException("The JDK has no SunPKCS11 provider");
            }
            p = sun.configure(pkcs11ConfigPath);
        } else {
            @SuppressWarnings("unchecked")
            Class<Provider> cls = (Class<Provider>)Class.forName(impl.providerClass);
            Constructor<Provider> constructor = cls.getConstructor(String.class);
            p = constructor.newInstance(pkcs11ConfigPath);
        }

        // when the provider is already registered and it has the same name (i.e shadowing)
        // this new provider will not be inserted
        int result = Security.addProvider(p);
        // if security provider cannot be added
        // override reference with existing provider
        if ( result < 0 ) {
            // Reuse the registered provider of that name, so a second helper built from the same
            // config shares the first helper's provider instead of its own fresh one.
            p = Security.getProvider(p.getName());
            logger.warn("Security provider cannot be added, since there is an existing security provider, result="
                    + result + ", existing provider=" + p);
        } else {
            logger.debug("Adding security provider: " + p + ", position=" + result);
        }

        return p;
    }

    /**
     * Get the name of the provider.
     * @return the provider name
     */
    public String getProvider() {
        return providerName;
    }

    public Implementation getImplementation() {
        return implementation;
    }



    /**
     * Get the key associated with the given alias.
     * @param keyAlias the key alias
     * @return the key, or null if there is none
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public Key getKey(String keyAlias) throws KeyStoreException, IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // A fresh KeyStore is loaded on each call, so entries added after construction, e.g. by
        // generateSecretKey, are visible.
        KeyStore ks = KeyStore.getInstance(implementation.keystoreType, providerName);
        ks.load(null, null);

        // KeyStore.getKey returns null for an unknown alias rather than throwing.
        Key key = ks.getKey(keyAlias, null);

        return key;
    }

    /**
     * Get a key pair.
     * @param certAlias the alias of the certificate to retrieve the public key
     * @param privKeyAlias the alias of the private key
     * @return the key pair
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public KeyPair getKeyPair(String certAlias, String privKeyAlias) throws KeyStoreException, IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException {

        KeyStore ks = KeyStore.getInstance(implementation.keystoreType, providerName);
        ks.load(null, null);

        // The public key comes from the certificate entry, so the certificate alias and private
        // key alias may differ.
        Certificate cert = ks.getCertificate(certAlias);
        if (cert == null) {
            throw new SystemException.SecurityException("Certificate, " + certAlias + ", cannot be found");
        }

        Key key = ks.getKey(privKeyAlias, null);
        if (key == null) {
            throw new SystemException.SecurityException("Key, " + privKeyAlias + ", cannot be found");
        }
        // A secret key under the alias would otherwise cause a ClassCastException in the KeyPair
        // construction below.
        if (! (key instanceof PrivateKey)) {
            throw new SystemException.SecurityException("Key, " + privKeyAlias + ", is not a private key, key="+key);
        }

        return new KeyPair(cert.getPublicKey(), (PrivateKey)key);
    }

    /**
     * Given a DES EDE key template, return the DES EDE key.
     *
     * @param keyTemplate - byte[], template for the key. The parity of this template is ignored
     * @param provider - provider name
     * @return the derived DES EDE key.
     */
    static Key desEdeTemplateToKey(byte[] keyTemplate, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, InvalidKeySpecException {
        // DESedeKeySpec uses the first 24 bytes of the template and throws InvalidKeyException if
        // fewer than 24 are given.
        DESedeKeySpec ks = new DESedeKeySpec(keyTemplate);

        SecretKeyFactory desEdeFactory = null;
        if (provider == null) {
            // A null provider lets the JCE pick the first factory that supports DESede.
            desEdeFactory = SecretKeyFactory.getInstance("DESede");
        } else {
            desEdeFactory = SecretKeyFactory.getInstance("DESede", provider);
        }
        SecretKey derivedKey = desEdeFactory.generateSecret(ks);
        return derivedKey;
    }

    private static final byte[] ivbytes = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final IvParameterSpec iv = new IvParameterSpec(ivbytes);

    /**
     * Encrypt some data using DES EDE.
     *
     * @param alias - token alias
     * @param data  - data to encrypt
     */
    byte[] desEdeEncrypt(String alias, byte[] data)
    throws KeyStoreException, IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException {
        return desEdeEncrypt(getKey(alias), data, providerName);
    }

    /**
     * Encrypt some data using DES EDE.
     *
     * @param key - the key to encrypt with
     * @param data  - data to encrypt
     * @param provider - provider name, or null for the default provider
     */
    public byte[] desEdeEncrypt(Key key, byte[] data, String provider) throws
            IOException, CertificateException, NoSuchProviderException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            IllegalBlockSizeException {

        Cipher c = null;
        if (provider != null) {
            // With NoPadding, data must be a multiple of 8 bytes or doFinal throws
            // IllegalBlockSizeException. Pair this with appendPkcs5Padding, e.g. 13 bytes become
            // 16.
            c = Cipher.getInstance("DESede/CBC/NoPadding", provider);
        } else {
            c = Cipher.getInstance("DESede/CBC/NoPadding");
        }

        // Encryption and decryption share the same fixed IV, so output from desEdeEncrypt decrypts
        // with desEdeDecrypt under the same key.
        c.init(Cipher.ENCRYPT_MODE, key, iv);

        return c.doFinal(data);
    }

    /**
     * Decrypt some data using DES EDE.
     *
     * @param alias - token alias
     * @param data  - data to decrypt
     */
    byte[] desEdeDecrypt(String alias, byte[] data)
    throws KeyStoreException, IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException {
        return desEdeDecrypt(getKey(alias), data, providerName);
    }

    /**
     * Decrypt some data using DES EDE.
     *
     * @param key - the key to decrypt with
     * @param data  - data to decrypt
     * @param provider - provider name, or null for the default provider
     */
    public byte[] desEdeDecrypt(Key key, byte[] data, String provider) throws IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException {

        Cipher c = null;
        if (provider != null) {
            c = Cipher.getInstance("DESede/CBC/NoPadding", provider);
        } else {
            // A null provider name selects the first installed provider that supports the
            // transformation, which may not be the PKCS11 one.
            c = Cipher.getInstance("DESede/CBC/NoPadding");
        }

        c.init(Cipher.DECRYPT_MODE, key, iv);

        return c.doFinal(data);
    }

    /**
     * Append  PKCS#5 padding to the given text.
     * @param clearText
     * @return the padded byte array
     */
    public static byte[] appendPkcs5Padding(byte[] clearText) {
        // PKCS5

        int padLen = 8 - (clearText.length % 8);
        // padLen is always 1 to 8, so at least one byte is added. 13 bytes give padLen 3 and 16
        // bytes ending 03 03 03, while 16 bytes give 24 bytes ending in eight 0x08.
        int paddedLen = clearText.length + padLen;
        byte[] paddedText = new byte[paddedLen];

        System.arraycopy(clearText, 0, paddedText, 0, clearText.length);
        for (int i = clearText.length; i < paddedLen; i++) {
            paddedText[i] = (byte)padLen;
        }

        return paddedText;
    }

    /**
     * Remove PKCS#5 padding from the given text.
     * @param text the padded text
     * @return the original text
     */
    public static byte[] removePkcs5Padding(byte[] text) {

        // The last byte is the pad count. 16 bytes ending in 0x03 yield 13 bytes, and an empty
        // array throws ArrayIndexOutOfBoundsException.
        int padLen = text[text.length - 1];

        int unpaddedLen = text.length - padLen;
        byte[] unpaddedText = new byte[unpaddedLen];

        System.arraycopy(text, 0, unpaddedText, 0, unpaddedLen);
        return unpaddedText;
    }

    /**
     * Truncate the leading zeros of a byte array.
     * @param b the byte array to work with
     * @return a new byte array with all leading zeros trimmed
     */
    private static byte[] truncateLeadingZeros(byte[] b) {
        // The same array is returned when there is nothing to strip. Otherwise a copy is made,
        // e.g. {0,0,5} becomes {5}, and an all-zero array becomes an empty array.
        if (b == null || b.length == 0 || b[0] != 0) {
            return b;
        }
        int i = 0;
        while (i < b.length && b[i] == 0) {
            i++;
        }
        byte[] r = new byte[b.length - i];
        System.arraycopy(b, i, r, 0, r.length);
        return r;
    }


    /**
     * Generate and store a DES/EDE key in the HSM.
     * @param keyLabel the label for the generate key.
     * @throws Exception on any error
     */
    public SecretKey generateDesEdeKey(String keyLabel) throws Exception {
        // Key size 0 and a null random algorithm are passed through to
        // CryptoUtil.generateSecretKey as given.
        return generateSecretKey(keyLabel, "DESede", 0, null);
    }

    public SecretKey generateSecretKey(String keyLabel, String secretKeyAlgorithm, int keySize, String secureRandomAlgorithm) {
        try {
            KeyStore ks = KeyStore.getInstance(implementation.keystoreType, providerName);
            ks.load(null, null);

            // generate the pkcs11 secret key and store it under the given label
            SecretKey secretKey = CryptoUtil.generateSecretKey(secretKeyAlgorithm, keySize, secureRandomAlgorithm, providerName);
            KeyStore.SecretKeyEntry skEntry =
                new KeyStore.SecretKeyEntry(secretKey);
            // The entry is stored under keyLabel, replacing any existing entry with that alias in
            // this KeyStore view.
            ks.setEntry(keyLabel, skEntry, null);
            // store persists the new entry to the token. Without it the key exists only in this
            // KeyStore instance.
            ks.store(null, null);

            // return the generated secret key
            return secretKey;
        } catch (BaseRuntimeException ex) {
            // BaseRuntimeException passes through unchanged. Everything else, including Errors, is
            // wrapped once, so callers see no checked exceptions.
            throw ex;
        } catch(Throwable ex) {
            throw new BaseRuntimeException(ex);
        }
    }


    void testKeyStore() throws KeyStoreException, IOException,
    NoSuchAlgorithmException, CertificateException, NoSuchProviderException,
    UnrecoverableKeyException {
        KeyStore ks = KeyStore.getInstance(implementation.keystoreType, providerName);
        ks.load(null, null);

        // enumerate aliases
        List<String> aliases = new ArrayList<String>();
        // Aliases are collected before any entry is queried, so per-entry lookups do not run while
        // the enumeration is being read.
        Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            aliases.add(alias);
        }

        // get details of each entry
        for (String alias : aliases) {
            System.out.println("\n\n***** Alias: "+alias+", isKeyEntry: "+ks.isKeyEntry(alias)+", isCertificateEntry: "+ks.isCertificateEntry(alias));

            // Key and certificate reads are isolated per alias, so one unreadable entry is printed
            // and the listing continues.
            try {
                Key key = ks.getKey(alias, null);
                System.out.println("  *** Key           : "+key);
                if (key != null) {
                    System.out.println("  *** KeyClass      : "+key.getClass().getName());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                Certificate cert = ks.getCertificate(alias);
                System.out.println("  *** Cert          : "+cert);
                if (cert != null) {
                    System.out.println("  *** CertClass     : "+cert.getClass().getName());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void main(String[] args) throws Exception {

        System.out.println("\n\n== Test Utilities for Sun JCE PKCS11 ==");

        System.out.println("\nSyntax: \n\t"+Pkcs11Util.class.getName()+" <pkcs11-config-file-path> <pkcs11-user-pin> [<second-pkcs11-config-file-path>]");

        String pkcs11path = (args.length > 0? args[0] : "E:/pkcs.cfg");
        String userpin = (args.length > 1? args[1] : "000000");

        System.out.println("\nPKCS11 config file path: \n\t"+pkcs11path);

        SystemProperties.getHomeDir();
        Pkcs11Util helper = new Pkcs11Util(null, pkcs11path, userpin.toCharArray());

        System.out.println("\n\n**** 1. Test list all entries in PKCS11 keystore ****");
        helper.testKeyStore();



        // Without a third argument this reuses the first config path, which exercises the
        // existing-provider branch of createProvider.
        Pkcs11Util helper2 = new Pkcs11Util(null, (args.length > 2? args[2] : pkcs11path), userpin.toCharArray());
        System.out.println("\n\n**** 1. Test list all entries in PKCS11 keystore ****");
        helper2.testKeyStore();


        System.out.println("\n\n**** 1. Test list all entries in PKCS11 keystore ****");
        // Listing the first helper again checks that it still works after a second helper was
        // created.
        helper.testKeyStore();



        System.out.println("\n\n== this is the end of the test ==");

    }
}
