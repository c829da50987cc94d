/*
 * Turns a data protection module's configured asymmetric keys into temporary end-to-end encrypted
 * sessions and then into AES session keys. initialize resolves up to six key attributes into a
 * dense index of usable key ids. getPublicKey gives the caller one randomly chosen public key and
 * a provider-generated random number inside a TemporaryE2eeSession. decryptSessionKey unwraps the
 * caller's session key with that key pair, checks and strips the random number, and stores key and
 * number on a DataProtectionSession. encrypt and decrypt then use that key with the number as IV;
 * initialize must run before getPublicKey, and decryptSessionKey before encrypt or decrypt.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ICryptoService;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.DataProtectionException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * This is a helper class to provide easier access for module developers to
 * implement Session-based data protection module.
 * <p>
 *
 * This class handles the temporary E2EE sessions and session-based cryptographic
 * operations. Session data is encrypted with AES/CBC/PKCS5Padding.
 *
 */
public class SessionBasedDataProtection {
    private static Logger log = Logger.getLogger(SessionBasedDataProtection.class);

    /**
     * Choice values offered for the RandomNumberForIV attribute, whose default is
     * ServerRandomNumber.
     */
    public enum RandomNumberType {
        ServerRandomNumber, NoRandomNumber,
    }

    /** Prefix of the name of the attributes holding asymmetric keys */
    public static final String ATTR_PREFIX_AsymmetricKey = "AsymmetricKey";

    /** Name of the attribute for asymmetric key 01 (mandatory) */
    public static final String ATTR_AsymmetricKey01 = "AsymmetricKey01";

    /** Name of the attribute for asymmetric key 02 */
    public static final String ATTR_AsymmetricKey02 = "AsymmetricKey02";

    /** Name of the attribute for asymmetric key 03 */
    public static final String ATTR_AsymmetricKey03 = "AsymmetricKey03";

    /** Name of the attribute for asymmetric key 04 */
    public static final String ATTR_AsymmetricKey04 = "AsymmetricKey04";

    /** Name of the attribute for asymmetric key 05 */
    public static final String ATTR_AsymmetricKey05 = "AsymmetricKey05";

    /** Name of the attribute for asymmetric key 06 */
    public static final String ATTR_AsymmetricKey06 = "AsymmetricKey06";

    /** Name of the attribute for the random number that will be used as IV */
    public static final String ATTR_RandomNumberForIV = "RandomNumberForIV";

    /**
     * Choice-list filter shared by all six key attributes, so only KeyInfo objects whose key type
     * is KeyPair and whose purpose is General can be picked.
     */
    private static final Criterion CRITERIA_ASYMMETRIC = Restrictions.conjunction()
            .add(Restrictions.eq("attr_KeyType", KeyInfo.KeyType.KeyPair.name()))
            .add(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.General.name()));

    /** Attribute definition for {@link #ATTR_AsymmetricKey01} */
    public static final AttributeDefinition DEF_AsymmetricKey01 = new AttributeDefinition(ATTR_AsymmetricKey01, AttributeTO.DataType.BASEOBJECT,
            AttributeTO.EncryptionFlag.NO, true).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(CRITERIA_ASYMMETRIC);

    /** Attribute definition for {@link #ATTR_AsymmetricKey02} */
    public static final AttributeDefinition DEF_AsymmetricKey02 = new AttributeDefinition(ATTR_AsymmetricKey02, AttributeTO.DataType.BASEOBJECT,
            AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(CRITERIA_ASYMMETRIC);

    /** Attribute definition for {@link #ATTR_AsymmetricKey03} */
    public static final AttributeDefinition DEF_AsymmetricKey03 = new AttributeDefinition(ATTR_AsymmetricKey03, AttributeTO.DataType.BASEOBJECT,
            AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(CRITERIA_ASYMMETRIC);

    /** Attribute definition for {@link #ATTR_AsymmetricKey04} */
    public static final AttributeDefinition DEF_AsymmetricKey04 = new AttributeDefinition(ATTR_AsymmetricKey04, AttributeTO.DataType.BASEOBJECT,
            AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(CRITERIA_ASYMMETRIC);

    /** Attribute definition for {@link #ATTR_AsymmetricKey05} */
    public static final AttributeDefinition DEF_AsymmetricKey05 = new AttributeDefinition(ATTR_AsymmetricKey05, AttributeTO.DataType.BASEOBJECT,
            AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(CRITERIA_ASYMMETRIC);

    /** Attribute definition for {@link #ATTR_AsymmetricKey06} */
    public static final AttributeDefinition DEF_AsymmetricKey06 = new AttributeDefinition(ATTR_AsymmetricKey06, AttributeTO.DataType.BASEOBJECT,
            AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(CRITERIA_ASYMMETRIC);

    /** Attribute definition for {@link #ATTR_RandomNumberForIV} */
    public static final AttributeDefinition DEF_RandomNumberForIV = new AttributeDefinition(ATTR_RandomNumberForIV, AttributeTO.DataType.STRING,
            AttributeTO.EncryptionFlag.NO, false).setChoiceList(RandomNumberType.values()).setDefaultValue(RandomNumberType.ServerRandomNumber);

    /** Array of default attribute definitions. */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_AsymmetricKey01, DEF_AsymmetricKey02, DEF_AsymmetricKey03, DEF_AsymmetricKey04, DEF_AsymmetricKey05,
        DEF_AsymmetricKey06, DEF_RandomNumberForIV,
    };

    /** Map of attribute definitions (name to definition) */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
            .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    private IServerContext serverContext;

    private IDataProtectionModule module;

    /**
     * Taken from the server context; every key lookup, unwrap and random-number request goes
     * through it.
     */
    private ICryptoService cryptoService;

    /**
     * Number of usable keys found by initialize, and also the next free index in keyIndexToIdMap;
     * getPublicKey draws indexes from 0 to maxIndex-1.
     */
    private int maxIndex;

    /**
     * Dense index of usable key ids: entries 0 to maxIndex-1 are filled with no gaps, even when
     * some key attributes are empty or fail.
     */
    private Map<Integer, String> keyIndexToIdMap = new HashMap<Integer, String>();

    /**
     * Reads AsymmetricKey01 to AsymmetricKey06 in order, keeping each key whose UUID resolves to
     * an id and whose public key can be fetched; an unset attribute is skipped silently, a failing
     * one with a warning. For example, if 01 and 03 are valid and 02 cannot be resolved, the map
     * becomes {0: id of 01, 1: id of 03} and maxIndex is 2. baseObj must be an
     * IDataProtectionModule, otherwise the cast fails.
     */
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        this.serverContext = ctx;
        this.module = (IDataProtectionModule) baseObj;
        this.cryptoService = serverContext.getCryptoService();

        String keyUUID;
        for (int i = 1; i <= 6; ++i) {
            // The format pads i to two digits, so i = 1 gives the attribute name AsymmetricKey01.
            keyUUID = module.getAttributeBaseObjectValueUUID(ATTR_PREFIX_AsymmetricKey + String.format("%1$02d", i));
            if (keyUUID != null) {
                String id = serverContext.getCachedObjectRepository().getId(keyUUID);
                if (TypeUtil.stringEmpty(id, true) == false) {
                    log.debug("Using key id=" + id + " as asymmetric key " + maxIndex);
                    // make sure this key exists, skip otherwise
                    try {
                        // A null result or any Throwable drops the key and leaves maxIndex
                        // unchanged.
                        KeyInfoTO.PublicKeyInfo pkInfo = this.cryptoService.getPublicKey(id, null);
                        if (pkInfo != null) {
                            log.debug("pk=" + pkInfo.getPk());
                            // The index is stored before incrementing, so stored indexes run from
                            // 0 upward.
                            keyIndexToIdMap.put(maxIndex, id);
                            ++maxIndex;
                        } else {
                            log.warn("Failed to retrieve public key for key id=" + id + ", skip this key. Public key info was NULL");
                        }
                    } catch (Throwable t) {
                        log.warn("Failed to retrieve public key for key id=" + id + ", skip this key. Exception occured, msg="
                                + t.getMessage(), t);
                    }
                } else {
                    log.warn("Key id of UUID=" + keyUUID + " cannot be resolved");
                }
            }
        }
        // With no usable key, getPublicKey could not draw an index, since its random bound must be
        // above zero, so setup fails here.
        if (maxIndex <= 0) {
            throw new SystemException.JavaRuntimeException("No valid asymmetric key for data protection module" + module.getId());
        }
    }

    /**
     * Unwraps a session key sent for a temporary session: label and ciphertext are hex decoded,
     * and the ciphertext is decrypted with the key pair chosen for that session, with the label
     * passed back as a hex string. The session's random number is then matched and removed, and
     * the result is stored on dpSession, which is returned.
     */
    public DataProtectionSession decryptSessionKey(ISession session, DataProtectionSession dpSession,
            TemporaryE2eeSession tempSession, String ciphertext, Map<String, String> params)
            throws DataProtectionException {
        //format: hex of label ':' hex of ciphertext
        byte[][] labelAndCipher = getLabelAndCiphertext(ciphertext);
        byte[] rawKey = cryptoService.decryptValueAsBinary(tempSession.getKeyId(), labelAndCipher[1], EncodingUtil.hexBinEncodeAsString(labelAndCipher[0]), null);
        // When the temporary session carries a random number, the decrypted bytes must end with
        // it. For example, 77 decrypted bytes and a 45-byte number compare bytes 32 to 76 and
        // leave a 32-byte key; a mismatch rejects the request.
        if (TypeUtil.stringEmpty(tempSession.getRandomNumberString(), true) == false) {
            log.debug("RN exists, let's compare it");
            byte[] rn = EncodingUtil.hexBinDecode(EncodingUtil.toBytes(tempSession.getRandomNumberString()));
            try {
                boolean result = TypeUtil.byteArrayEqual(rn, 0, rawKey, rawKey.length - rn.length, rn.length);
                if (result == true) {
                    // remove random number from end of string
                    byte[] newRawKey = new byte[rawKey.length - rn.length];
                    System.arraycopy(rawKey, 0, newRawKey, 0, newRawKey.length);
                    rawKey = newRawKey;
                } else {
                    throw new DataProtectionException("Failed on RN comparison, RN does not match");
                }
            } catch (DataProtectionException e) {
                throw e;
            } catch (Exception e) {
                throw new DataProtectionException("Failed on RN comparison, msg=" + e.getMessage(), e);
            }
        }
        // update dp session
        dpSession.setSessionKeyRaw(rawKey);
        // Building the AES key here, while none is cached yet, makes a bad raw key fail now as
        // InvalidKey rather than on the first encrypt or decrypt.
        getSessionKey(dpSession);
        // The hex random number is kept on dpSession because encrypt and decrypt decode it as
        // their IV.
        dpSession.setRandomNumber(tempSession.getRandomNumberString());
        return dpSession;
    }

    /**
     * Returns the cached AES key of dpSession, building it from the raw key bytes on first use.
     * The null check is repeated inside a lock on dpSession so concurrent callers build and set
     * the key only once.
     */
    private Key getSessionKey(DataProtectionSession dpSession) throws DataProtectionException {
        Key key = dpSession.getSessionKey();
        if (key == null) {
            synchronized (dpSession) {
                key = dpSession.getSessionKey();
                if (key == null) {
                    // generate secret key
                    try {
                        key = CryptoUtil.secretKeyFromTemplate(dpSession.getSessionKeyRaw(), "AES", null);
                        dpSession.setSessionKey(key);
                    } catch (Exception e) {
                        throw new DataProtectionException.InvalidKey("Session key cannot be created from its template, msg="
                                + e.getMessage(), e);
                    }
                }
            }
        }
        return key;
    }

    /**
     * Splits at the first colon only, so "aa:bb:cc" gives the label "aa" and the rest "bb:cc";
     * each part is hex decoded, index 0 holding the label and index 1 the ciphertext.
     */
    private byte[][] getLabelAndCiphertext(String labelAndCiphertext) throws DataProtectionException {
        //format: hex of label ':' hex of ciphertext
        String[] parts = labelAndCiphertext.split(":", 2);
        if (parts.length < 2) {
            throw new DataProtectionException("Invalid ciphertext format, missing ':'");
        }
        byte[][] labelCipher = new byte[2][];
        labelCipher[0] = EncodingUtil.hexBinDecode(EncodingUtil.toBytes(parts[0]));
        labelCipher[1] = EncodingUtil.hexBinDecode(EncodingUtil.toBytes(parts[1]));
        return labelCipher;
    }

    /**
     * Decrypts a hex-encoded ciphertext with the session's AES key in CBC mode with PKCS5 padding,
     * using the decoded session random number as IV. dpSession must already carry a raw key and a
     * random number, as decryptSessionKey sets them; any crypto failure is wrapped in a
     * DataProtectionException.
     */
    public byte[] decrypt(ISession session, DataProtectionSession dpSession, String ciphertext, Map<String, String> params)
            throws DataProtectionException {
        Key key = getSessionKey(dpSession);
        // ciphertext has to be hex encoded
        byte[] ciphertext_byte = EncodingUtil.hexBinDecode(ciphertext.getBytes());
        try {
            return CryptoUtil.decrypt(key, ciphertext_byte, "AES/CBC/PKCS5Padding", null,
                    EncodingUtil.hexBinDecode(EncodingUtil.toBytes(dpSession.getRandomNumber())));
        } catch (Exception e) {
            throw new DataProtectionException("Failed to decrypt using session key, msg=" + e.getMessage(), e);
        }
    }

    /**
     * Counterpart of decrypt with the same key, mode and IV, but it takes raw plaintext bytes and
     * returns raw ciphertext bytes, not hex.
     */
    public byte[] encrypt(ISession session, DataProtectionSession dpSession, byte[] plaintext, Map<String, String> params)
            throws DataProtectionException {
        Key key = getSessionKey(dpSession);

        try {
            return CryptoUtil.encrypt(key, plaintext, "AES/CBC/PKCS5Padding", null,
                    EncodingUtil.hexBinDecode(EncodingUtil.toBytes(dpSession.getRandomNumber())));
        } catch (Exception e) {
            throw new DataProtectionException("Failed to encrypt using session key, msg=" + e.getMessage(), e);
        }
    }

    /**
     * Picks one usable key at random, stores its id and public key on tempSession, and adds a
     * fresh random number that decryptSessionKey later expects at the end of the unwrapped key.
     * Needs a successful initialize, since nextInt rejects a bound of zero.
     */
    public TemporaryE2eeSession getPublicKey(ISession session, TemporaryE2eeSession tempSession, Map<String, String> params)
            throws DataProtectionException {
        Random rnd = new Random();
        int index = rnd.nextInt(maxIndex);
        String keyId = keyIndexToIdMap.get(index);
        tempSession.setKeyId(keyId);
        KeyInfoTO.PublicKeyInfo pk = cryptoService.getPublicKey(keyId, null);
        tempSession.setPublicKeyString(pk.getPk());

        tempSession.setKeyId(keyId);

        // generate the random number with the key's provider
        String keyUUID = serverContext.getCachedObjectRepository().getUUID(EnumConstant.ObjectClass.KeyInfo, keyId, null);
        IKeyInfo keyInfo = (IKeyInfo) this.serverContext.getCachedObjectRepository().getObjectByUUID(keyUUID);
        String keyProviderId = keyInfo.getKeyProviderId();
        // Asks the key's own provider for 32 + 13 = 45 bytes, which are stored as 90 hex
        // characters.
        byte[] rn = this.cryptoService.getSecureRandom(keyProviderId, 32 + 13, null);
        tempSession.setRandomNumberString(EncodingUtil.hexBinEncodeAsString(rn));
        return tempSession;
    }

    /**
     * Returns the shared static map itself, not a copy, so it is the same object for every
     * instance.
     */
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    /**
     * Returns the shared static array itself; changing its elements would affect every instance.
     */
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

}
