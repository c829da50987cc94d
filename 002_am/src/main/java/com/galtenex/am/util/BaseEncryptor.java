package com.galtenex.am.util;

import com.galtenex.am.util.encryptor.Base64Encoder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Base of the passphrase encryptors in com.galtenex.am.util.encryptor, and the way back from an
 * encrypted passphrase to the clear one.
 * <p>
 * An encrypted passphrase is written as "&lt;encryptorId&gt;:&lt;Base64 of the encrypted
 * UTF-8 bytes&gt;". The encryptor id is the encryptor's class name without package, followed, for
 * an encryptor with a user salt, by '-' and the salt's UTF-8 bytes in hex, so the id alone
 * rebuilds the encryptor that can decrypt the value.
 */
public abstract class BaseEncryptor implements IEncryptor {

    private static final Logger log = Logger.getLogger(BaseEncryptor.class);

    /**
     * Base64 text holds no ':', so the first ':' always ends the encryptor id.
     */
    private static final char ID_SEPARATOR = ':';

    /**
     * Java class names hold no '-', so the first '-' ends the class name.
     */
    private static final char SALT_SEPARATOR = '-';

    /** Package of the encryptor classes, with the trailing dot. */
    private static final String ENCRYPTOR_PACKAGE = ClassLoaderUtil.getPackageName(Base64Encoder.class) + '.';

    /**
     * The encryptors offered by EncryptorUtil. Filled by the first call of
     * {@link #getAllEncryptors(ClassLoader)} unless set before.
     */
    public static IEncryptor[] allEncryptors;

    /**
     * Properties of the current thread, read by {@link #getThreadProperty(String)}.
     */
    protected static final ThreadLocal<Properties> threadProperties = ThreadLocal.withInitial(Properties::new);

    protected abstract byte[] decrypt(byte[] inputBytes);

    public String getEncryptorShortName() {
        return ClassUtil.getClassShortName(getClass());
    }

    public String getEncryptorId() {
        // Only encryptors that support a user salt add one, and an empty salt gives the bare name.
        // For example, salt "ab" adds '-' and the hex of the bytes 0x61, 0x62.
        String salt = isUserSaltSupported() ? getUserSalt() : null;
        if (salt == null || salt.length() == 0) {
            return getEncryptorShortName();
        }
        return getEncryptorShortName() + SALT_SEPARATOR + EncodingUtil.hexBinEncodeAsString(EncodingUtil.toBytes(salt));
    }

    /**
     * @return Base64 of the encrypted UTF-8 bytes of the passphrase
     */
    public String encryptAndEncode(String passphrase) {
        return EncodingUtil.base64EncodeAsString(encrypt(EncodingUtil.toBytes(passphrase)));
    }

    /**
     * Reverse of {@link #encryptAndEncode(String)}.
     */
    protected String decodeAndDecrypt(String encoded) {
        return EncodingUtil.toString(decrypt(EncodingUtil.base64Decode(encoded)));
    }

    /**
     * Encryptors without a user salt ignore it.
     */
    public void setUserSalt(String salt) {
    }

    public String getUserSalt() {
        return null;
    }

    /**
     * @return the current thread's property, or null when it has none of that name
     */
    protected static String getThreadProperty(String name) {
        return threadProperties.get().getProperty(name);
    }

    /**
     * The concrete encryptor classes of the encryptor package, one instance each, in name order.
     * The classes are listed from the JAR that holds the package; when the classes are not in a
     * JAR, none are found and {@link #allEncryptors} should be set instead.
     */
    public static IEncryptor[] getAllEncryptors(ClassLoader loader) {
        // A value set before the first call is kept, and no classes are listed.
        if (allEncryptors == null) {
            List<IEncryptor> found = new ArrayList<IEncryptor>();
            try {
                List<?> classNames = ClassLoaderUtil.getClassesOfSamePackage(loader, Base64Encoder.class);
                if (classNames == null) {
                    log.warn("Encryptor classes are not in a JAR, no encryptor found");
                } else {
                    for (Object name : classNames) {
                        // Each class is initialized when loaded; classes that yield no encryptor
                        // come back null and are left out.
                        IEncryptor e = newEncryptor(Class.forName((String) name, true, loader));
                        if (e != null) {
                            found.add(e);
                        }
                    }
                }
            } catch (Exception e) {
                // A listing failure keeps whatever was found before it, possibly nothing, and that
                // result stays for later calls.
                log.warn("Failed to list encryptors, msg=" + e.getMessage(), e);
            }
            // Name order makes the array the same on every run.
            Collections.sort(found, new Comparator<IEncryptor>() {
                public int compare(IEncryptor a, IEncryptor b) {
                    return a.getEncryptorShortName().compareTo(b.getEncryptorShortName());
                }
            });
            allEncryptors = found.toArray(new IEncryptor[found.size()]);
        }
        return allEncryptors;
    }

    /**
     * Decrypts a passphrase written by {@link #encryptAndEncode(String)} with its encryptor id in
     * front. A value that does not start with the id of an encryptor is returned unchanged, so
     * clear passphrases pass through.
     */
    public static String decryptPassphrase(String passphrase) {
        if (passphrase == null) {
            return null;
        }
        int sep = passphrase.indexOf(ID_SEPARATOR);
        // No ':' at all, or a ':' at position 0, means there is no encryptor id.
        if (sep <= 0) {
            return passphrase;
        }
        BaseEncryptor encryptor = forEncryptorId(passphrase.substring(0, sep));
        if (encryptor == null) {
            return passphrase;
        }
        // Everything after the first ':' is the Base64 text.
        return encryptor.decodeAndDecrypt(passphrase.substring(sep + 1));
    }

    /**
     * @return the encryptor the id names, with its user salt set, or null when the id names none
     */
    private static BaseEncryptor forEncryptorId(String encryptorId) {
        String name = encryptorId;
        String salt = null;
        int sep = encryptorId.indexOf(SALT_SEPARATOR);
        // Because sep must be above 0, a leading '-' stays in the name and fails the identifier
        // check below.
        if (sep > 0) {
            name = encryptorId.substring(0, sep);
            try {
                salt = EncodingUtil.toString(EncodingUtil.hexBinDecode(encryptorId.substring(sep + 1)));
            } catch (IllegalArgumentException e) {
                // Hex that cannot be decoded names no encryptor, so the value passes through
                // unchanged.
                return null;
            }
        }
        // Only a plain identifier is accepted, so the id can only name a class directly in the
        // encryptor package.
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return null;
        }
        Class<?> clazz;
        try {
            // Loaded and initialized with this class's loader.
            clazz = Class.forName(ENCRYPTOR_PACKAGE + name, true, BaseEncryptor.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        IEncryptor e = newEncryptor(clazz);
        // decodeAndDecrypt is declared here, so only a BaseEncryptor can decrypt the value.
        if (!(e instanceof BaseEncryptor)) {
            return null;
        }
        if (salt != null) {
            e.setUserSalt(salt);
        }
        return (BaseEncryptor) e;
    }

    /**
     * @return a new instance when the class is a concrete public encryptor with a no-argument
     *         constructor, else null
     */
    private static IEncryptor newEncryptor(Class<?> clazz) {
        int mod = clazz.getModifiers();
        // Interfaces, abstract classes and non-public classes are passed over without trying a
        // constructor.
        if (!IEncryptor.class.isAssignableFrom(clazz) || clazz.isInterface() || Modifier.isAbstract(mod) || !Modifier.isPublic(mod)) {
            return null;
        }
        try {
            // Needs a public no-argument constructor; anything the constructor throws also gives
            // null.
            return (IEncryptor) clazz.getConstructor().newInstance();
        } catch (Exception e) {
            log.debug("Not an encryptor that can be created, class=" + clazz.getName() + ", msg=" + e.getMessage());
            return null;
        }
    }
}
