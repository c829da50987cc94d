/*
 * Encrypts, decrypts and produces random bytes with AES keys kept in a hardware security module,
 * reached through the JCProv wrapper classes. The initialize method must run first: it reads this
 * provider's JCProv system properties and picks the slot access object stored in jcprov, which
 * every later operation uses. Values are stored as a crypto descriptor followed by Base64 text.
 * Depending on the key's salting scheme, the first 16 bytes of the binary value may hold the IV or
 * a random part of it. The user PIN is decrypted again on each HSM call rather than kept in clear.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfo.CryptoDescriptor;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature.IEncrypt;
import com.galtenex.am.core.IModuleFeature.ISecureRandom;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;
import com.galtenex.am.dto.bean.KeyInfo.SaltingScheme;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.JcprovUtil;
import com.galtenex.am.util.JcprovUtil.JcprovException;
import com.galtenex.am.util.JcprovUtil.Mechanism;
import com.galtenex.am.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SafenetJcprovKeyProvider implements IKeyProviderHandler, IEncrypt, ISecureRandom {
    private static final Logger log = LogManager.getLogger(SafenetJcprovKeyProvider.class);

    public static final String PROP_JCPROV = "am.crypto.jcprov";
    public static final String PARAM_USERPIN = "userpin";

    /**
     * Names of the key provider attributes that choose the HSM slot. A label list takes precedence
     * over the numeric index.
     */
    public final static String ATTR_SlotIndex = "SlotIndex";
    public final static String ATTR_SlotLabel = "SlotLabel";
    public final static String ATTR_SlotLabelByServer = "SlotLabelByServer";
    /**
     * SlotIndex is an integer with a floor of 0. It is used only when no slot label applies.
     */
    public final static AttributeDefinition DEF_SlotIndex = new AttributeDefinition(ATTR_SlotIndex, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(0);
    public final static AttributeDefinition DEF_SlotLabel = new AttributeDefinition(ATTR_SlotLabel, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
    public final static AttributeDefinition DEF_SlotLabelByServer = new AttributeDefinition(ATTR_SlotLabelByServer, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * Array and map views of the same three definitions, returned by getAttributeDefinitions and
     * getAttributeDefinitionMap.
     */
    public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {DEF_SlotIndex, DEF_SlotLabel, DEF_SlotLabelByServer};
    public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    protected IServerContext serverContext;
    protected IKeyProvider keyProvider;
    /**
     * Holds all system properties under the jcprov prefix. thisJcprovParams narrows that set to
     * entries under this provider's id, and getUserPin reads the PIN from it.
     */
    protected Map<String, String> jcprovParams;
    protected Map<String, String> thisJcprovParams;
    /**
     * Set only by initialize. Before that call, every encrypt, decrypt, key or random method would
     * dereference null.
     */
    protected JcprovUtil.SelfManagedJcprov jcprov;

    protected KeyRepository kr = KeyRepository.getInstance();

    /**
     * Used only when no slot label is configured. It then holds the index the connection was
     * opened with.
     */
    private int slotIndex;

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        this.serverContext = ctx;
        this.keyProvider = (IKeyProvider) baseObj;

        try {
            log.info("Initializing Jcprov for keyProvider=" + this.keyProvider);

            // Properties are narrowed in two steps: first to the jcprov prefix, then to this
            // provider's id. Two providers can therefore each carry their own PIN.
            jcprovParams = MapUtil.filterByPrefix(MapUtil.toMap(System.getProperties(), new HashMap<String, String>()), "am.crypto.jcprov.", true, false);
            thisJcprovParams = MapUtil.filterByPrefix(jcprovParams, keyProvider.getId() + ".", true, false);

            String encpin = thisJcprovParams.get(PARAM_USERPIN);
            if (encpin != null) {
                String pin = BaseEncryptor.decryptPassphrase(encpin);
                if (!encpin.equals(pin)) {
                    log.info("The clear PIN value is acquired, it was encrypted");
                }
            }

            // Slot choice: no labels means the SlotIndex attribute is used; exactly one label
            // opens a normal connection by label; two or more labels give a failover connection
            // across all of them.
            String[] slotLabels = getHSMSlotLabels();
            if (slotLabels == null || slotLabels.length == 0) {
                this.slotIndex = keyProvider.getAttributeIntegerValueWithDefault(ATTR_SlotIndex);
                this.jcprov = new JcprovUtil.NormalJcprov(slotIndex);
            } else {
                if (slotLabels.length > 1) {
                    this.jcprov = new JcprovUtil.FailoverJcprov(slotLabels);
                } else {
                    this.jcprov = new JcprovUtil.NormalJcprov(slotLabels[0]);
                }
            }
        } catch (JcprovException e) {
            log.error("Failed to initialize Jcprov", e);
            throw new SystemException.JavaRuntimeException("Failed to initialize Jcprov", e);
        }
    }

    /**
     * Returns the trimmed slot labels for this server, or null when none are configured. The
     * server-specific attribute replaces SlotLabel only when it has an entry for this server's id.
     */
    public String[] getHSMSlotLabels() {
        String[] slotLabels = keyProvider.getAttributeStringMultiValuesWithDefault(DEF_SlotLabel.getName());

        // Format: "serverId,label1,label2|serverId2,label3"; an entry for this server overrides SlotLabel
        String byServer = keyProvider.getAttributeStringValueWithDefault(DEF_SlotLabelByServer.getName());
        if (byServer != null) {
            // Spaces around each pipe are removed so that entries written as "a | b" still match
            // on "|serverId,". Spaces around commas are left for the trim at the end.
            byServer = byServer.replaceAll("\\s*\\|\\s*", "|");
            String serverId = serverContext.getServerId();
            int start = -1;
            // The server id is matched together with its trailing comma, so an id that is a prefix
            // of another does not match. For example, "s1" does not match an entry "s10,x".
            if (byServer.startsWith(serverId + ",")) {
                start = serverId.length() + 1;
            } else {
                // Worked example: for "s1,a,b|s2,c" and server "s2", the pipe sits at index 6. The
                // start is 6 + 2 + 2 = 10, and the substring from there is "c".
                int i = byServer.indexOf("|" + serverId + ",");
                if (i >= 0) {
                    start = i + serverId.length() + 2;
                }
            }
            if (start >= 0) {
                int i = byServer.indexOf("|", start);
                // The slot list runs until the next pipe, or to the end of the string for the last
                // entry.
                String slots = i < 0 ? byServer.substring(start) : byServer.substring(start, i);
                slotLabels = slots.split(",");
            }
        }
        if (slotLabels == null || slotLabels.length == 0) {
            return null;
        }

        String[] slotLabelsTrimmed = new String[slotLabels.length];
        for (int i = 0; i < slotLabels.length; i++) {
            slotLabelsTrimmed[i] = slotLabels[i].trim();
        }
        return slotLabelsTrimmed;
    }

    /**
     * Decrypts the configured PIN each time it is called and wraps it as a one-element array for
     * the JCProv calls. It returns null when no PIN property exists for this provider.
     */
    private byte[][] getUserPin() {
        String encpin = thisJcprovParams.get(PARAM_USERPIN);
        if (encpin != null) {
            String pin = BaseEncryptor.decryptPassphrase(encpin);
            return new byte[][] {EncodingUtil.toBytes(pin)};
        }
        return null;
    }

    @Override
    public void stop() {
    }

    @Override
    public IKeyProvider getKeyProvider() {
        return this.keyProvider;
    }

    @Override
    public String[] getSupportedKeyInfoTemplateIds() {
        return new String[] {JcprovSymmetricKeyTemplate.class.getSimpleName()};
    }

    @Override
    public String[] getSupportedKeySetHandlers() {
        return new String[] {};
    }

    @Override
    public byte[] decryptValue(IKeyInfo keyInfo, String encryptedText, String salt, Map<String, String> params) {
        try {
            if (encryptedText == null || encryptedText.length() == 0) {
                return null;
            }

            CryptoDescriptor descriptor = CryptoUtilEx.parseCryptoDescriptor(encryptedText);
            if (descriptor == null) {
                throw new SystemException.SecurityException("Crypto descriptor is NULL");
            }

            String encryptedValueBase64Encoded = encryptedText.substring(descriptor.getIndexEnd());
            byte[] encryptedValue = EncodingUtil.base64Decode(EncodingUtil.toBytes(encryptedValueBase64Encoded));

            return decryptValueWithoutDescriptor(keyInfo, encryptedValue, salt, params);
        } catch (BaseRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException.SecurityException("Failed to decrypt value, msg=" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] decryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] encryptedValue, String salt, Map<String, String> params) {
        final Mechanism mechanism = JcprovSymmetricKeyTemplate.getMechanism(keyInfo);

        if (Mechanism.AES_CBC_PKCS5Padding == mechanism) {
            final String label = JcprovSymmetricKeyTemplate.getKeyLabel(keyInfo);
            try {
                byte[] ciphertext = encryptedValue;
                byte[] iv = new byte[0];
                SaltingScheme saltingScheme = keyInfo.getSaltingScheme();
                // In the XOR scheme the first 16 stored bytes are the random part. The IV is the
                // first 16 bytes of SHA-1(salt) XORed with that part, so decryption needs the same
                // salt that was used to encrypt.
                if (SaltingScheme.SHA1_IV_XOR.equals(saltingScheme)) {
                    byte[] saltBytes = (salt != null && salt.length() > 0) ? CryptoUtil.sha1Digest(salt) : new byte[20];
                    byte[][] split = bytesSplit(encryptedValue, 16);
                    byte[] ivFromCiphertext = split[0];
                    ciphertext = split[1];
                    iv = bytesXor(saltBytes, 0, ivFromCiphertext, 0, ivFromCiphertext.length);
                } else if (SaltingScheme.SHA1_IV.equals(saltingScheme)) {
                    byte[] saltBytes = (salt != null && salt.length() > 0) ? CryptoUtil.sha1Digest(salt) : new byte[20];
                    iv = new byte[16];
                    System.arraycopy(saltBytes, 0, iv, 0, iv.length);
                } else {
                    // With no salting scheme, the stored value begins with the 16-byte IV. An
                    // input shorter than 16 bytes fails inside bytesSplit.
                    byte[][] split = bytesSplit(encryptedValue, 16);
                    iv = split[0];
                    ciphertext = split[1];
                }

                byte[] cleartext = jcprov.decrypt(getUserPin(), label, JcprovUtil.HsmObjectClass.SecretKey, mechanism, ciphertext, iv);

                return cleartext;
            } catch (JcprovException e) {
                throw new SystemException.SecurityException("Failed to encrypt value, msg=" + e.getMessage(), e);
            }
        } else {
            throw new SystemException.SecurityException("Mechanism is not supported: " + mechanism);
        }
    }

    @Override
    public String encryptValue(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
        try {
            byte[] ciphertext = encryptValueWithoutDescriptor(keyInfo, clearTextAsByte, salt, params);
            String encryptedValueBase64Encoded = EncodingUtil.toString(EncodingUtil.base64Encode(ciphertext));

            Mechanism mechanism = JcprovSymmetricKeyTemplate.getMechanism(keyInfo);

            String descriptor = new CryptoDescriptor(mechanism.name(), keyInfo.getKeyId(), 0).getFormatted();
            return descriptor + encryptedValueBase64Encoded;
        } catch (BaseRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException.SecurityException("Failed to decrypt value, msg=" + e.getMessage(), e);
        }
    }

    @Override
    public String encryptValue(IKeyInfoSet keyInfoSet, int index, byte[] clearTextAsByte, String salt, Map<String, String> params) {
        return null;
    }

    @Override
    public byte[] encryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
        final Mechanism mechanism = JcprovSymmetricKeyTemplate.getMechanism(keyInfo);

        if (Mechanism.AES_CBC_PKCS5Padding == mechanism) {
            final String label = JcprovSymmetricKeyTemplate.getKeyLabel(keyInfo);
            try {
                byte[] cleartext = clearTextAsByte;
                byte[] iv = new byte[0];
                byte[] ivToStore = null;
                boolean storeIv = false;
                SaltingScheme saltingScheme = keyInfo.getSaltingScheme();
                if (SaltingScheme.SHA1_IV_XOR.equals(saltingScheme)) {
                    byte[] saltBytes = (salt != null && salt.length() > 0) ? CryptoUtil.sha1Digest(salt) : new byte[20];
                    // The stored part is the raw random value, not the IV. For example, random R
                    // and digest D give IV = D[0..16] XOR R, and R is written in front of the
                    // ciphertext.
                    byte[] random = jcprov.generateRandom(getUserPin(), 16);
                    iv = bytesXor(saltBytes, 0, random, 0, 16);
                    ivToStore = random;
                    storeIv = true;
                } else if (SaltingScheme.SHA1_IV.equals(saltingScheme)) {
                    // This IV depends only on the salt, so equal cleartext with equal salt gives
                    // equal ciphertext. storeIv stays false, and the output has no prefix.
                    byte[] saltBytes = (salt != null && salt.length() > 0) ? CryptoUtil.sha1Digest(salt) : new byte[20];
                    iv = new byte[16];
                    System.arraycopy(saltBytes, 0, iv, 0, iv.length);
                } else {
                    iv = jcprov.generateRandom(getUserPin(), 16);
                    storeIv = true;
                }

                byte[] ciphertext = jcprov.encrypt(getUserPin(), label, JcprovUtil.HsmObjectClass.SecretKey, mechanism, cleartext, iv);
                if (storeIv) {
                    // In the no-scheme branch the random IV itself is what gets stored.
                    if (ivToStore == null) {
                        ivToStore = iv;
                    }
                    // Prepend the stored IV (or random part) to the ciphertext
                    byte[] cipertextWithIv = new byte[ivToStore.length + ciphertext.length];
                    System.arraycopy(ivToStore, 0, cipertextWithIv, 0, ivToStore.length);
                    System.arraycopy(ciphertext, 0, cipertextWithIv, ivToStore.length, ciphertext.length);
                    ciphertext = cipertextWithIv;
                }
                return ciphertext;
            } catch (JcprovException e) {
                throw new SystemException.SecurityException("Failed to encrypt value, msg=" + e.getMessage(), e);
            }
        } else {
            throw new SystemException.SecurityException("Mechanism is not supported: " + mechanism);
        }
    }

    @Override
    public void generateKey(IKeyInfo keyInfo, Map<String, String> params) {
        String keyLabel = JcprovSymmetricKeyTemplate.getKeyLabel(keyInfo);
        try {
            if (KeyType.SecretKey == keyInfo.getKeyType()) {
                JcprovUtil.KeyWrapper key = jcprov.findKey(getUserPin(), keyLabel, JcprovUtil.HsmObjectClass.SecretKey);
                if (key == null) {
                    throw new SystemException.SecurityException("Secret key " + keyLabel + " cannot be found");
                }
            } else if (KeyType.KeyPair == keyInfo.getKeyType()) {
                JcprovUtil.KeyWrapper key = jcprov.findKey(getUserPin(), keyLabel, JcprovUtil.HsmObjectClass.PublicKey);
                if (key == null) {
                    throw new SystemException.SecurityException("Public key " + keyLabel + " cannot be found");
                }
                key = jcprov.findKey(getUserPin(), keyLabel, JcprovUtil.HsmObjectClass.PrivateKey);
                if (key == null) {
                    throw new SystemException.SecurityException("Private key " + keyLabel + " cannot be found");
                }
            }
        } catch (JcprovException e) {
            throw new SystemException.SecurityException("Failed to get KCV, msg=" + e.getMessage(), e);
        }
    }

    @Override
    public String[] getKCV(IKeyInfo keyInfo, Map<String, String> params) {
        String keyLabel = JcprovSymmetricKeyTemplate.getKeyLabel(keyInfo);
        if (KeyType.SecretKey == keyInfo.getKeyType()) {
            try {
                JcprovUtil.KeyWrapper key = jcprov.findKey(getUserPin(), keyLabel, JcprovUtil.HsmObjectClass.SecretKey);
                if (key == null) {
                    throw new SystemException.SecurityException("Secret key " + keyLabel + " cannot be found");
                }
                byte[] kcv = key.getCheckValue(null);
                return new String[] {EncodingUtil.hexBinEncodeAsString(kcv)};
            } catch (JcprovException e) {
                throw new SystemException.SecurityException("Failed to get KCV, msg=" + e.getMessage(), e);
            }
        }
        return new String[0];
    }

    @Override
    public byte[] getSecureRandom(int length, Map<String, String> params) {
        try {
            return jcprov.generateRandom(getUserPin(), length);
        } catch (JcprovException e) {
            throw new SystemException.SecurityException("Failed to encrypt value, msg=" + e.getMessage(), e);
        }
    }

    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    /**
     * XORs length bytes from each array, starting at the given offsets, into a new array. An input
     * is used in place when it already starts at 0 with exactly that length; otherwise that range
     * is copied first. Each array must hold offset plus length bytes, or arraycopy throws.
     */
    private static byte[] bytesXor(byte[] first, int firstIndex, byte[] second, int secondIndex, int length) {
        byte[] firstPart;
        // With a 20-byte SHA-1 digest and length 16, this test fails, so only the first 16 digest
        // bytes are copied and used.
        if (firstIndex == 0 && first.length == length) {
            firstPart = first;
        } else {
            firstPart = new byte[length];
            System.arraycopy(first, firstIndex, firstPart, 0, length);
        }

        byte[] secondPart;
        if (secondIndex == 0 && second.length == length) {
            secondPart = second;
        } else {
            secondPart = new byte[length];
            System.arraycopy(second, secondIndex, secondPart, 0, length);
        }

        byte[] xor = new byte[length];
        for (int i = 0; i < length; i++) {
            xor[i] = (byte) (firstPart[i] ^ secondPart[i]);
        }
        return xor;
    }

    /**
     * Splits the input into a new array holding the first firstBytesLength bytes and a new array
     * holding the rest. If the input is shorter than firstBytesLength, the second array size is
     * negative and creating it throws.
     */
    private static byte[][] bytesSplit(byte[] input, int firstBytesLength) {
        byte[][] result = new byte[2][];
        result[0] = new byte[firstBytesLength];
        result[1] = new byte[input.length - firstBytesLength];
        System.arraycopy(input, 0, result[0], 0, result[0].length);
        System.arraycopy(input, result[0].length, result[1], 0, result[1].length);
        return result;
    }

}
