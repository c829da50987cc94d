/*
 * Routes encryption, decryption, HMAC, random-byte, key-generation and key-lookup requests to the
 * key provider that owns each key. Most public methods resolve an IKeyInfo from the shared
 * KeyRepository, find the provider handler in the server context by the key's provider id, cast it
 * to the capability interface the operation needs, and delegate. Failures inside those try blocks
 * go through handleException, which logs and rethrows. encodeKey and decodeKey protect stored key
 * material in a format chosen per key, using either a wrapping key looked up by UUID or a key
 * derived from the basic domain's UUID. Purpose-based lookups and active-key selection go through
 * the system key provider.
 */
package com.galtenex.am.crypto;

import com.galtenex.am.core.ICryptoService;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfo.CryptoDescriptor;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature.IEncrypt;
import com.galtenex.am.core.IModuleFeature.IExternalizedCrypto;
import com.galtenex.am.core.IModuleFeature.IHmac;
import com.galtenex.am.core.IModuleFeature.IProvideAsymmetricKeys;
import com.galtenex.am.core.IModuleFeature.ISecureRandom;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.impl.SEKMaintainer;
import com.galtenex.am.core.impl.SystemKeyProvider;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfo.EncodingFormat;
import com.galtenex.am.dto.bean.KeyInfo.Purpose;
import com.galtenex.am.dto.bean.KeyInfoTO.PublicKeyInfo;
import com.galtenex.am.dto.bean.KeyInfoTO.SymmetricKeyInfo;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.obf.crypto.IKeyDerivator;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;

import java.security.Key;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import static com.galtenex.am.util.BinUtil.join;
import static com.galtenex.am.util.BinUtil.subBytesMultiple;
import static com.galtenex.am.util.BinUtil.xor;
import static com.galtenex.am.util.CryptoUtil.getSecureRandomBytes;
import static com.galtenex.am.util.CryptoUtil.sha1Digest;

public class CryptoService implements ICryptoService {

    private static final Logger log = LogManager.getLogger(CryptoService.class);

    /**
     * One repository instance shared by every CryptoService; all key lookups by id, UUID or
     * criteria go through it.
     */
    private static final KeyRepository kr = KeyRepository.getInstance();

    /**
     * System property read once in the constructor; when true, encodeKey moves editable keys from
     * the PBKDF2 domain-master-key format to the wrapped format.
     */
    public static final String PROP_DMK_USE_PBE = "am.crypto.dmk.use-pbe";
    /**
     * Names passed to IKeyDerivator.Factory: V1 is used by getDomainMasterKey and V2 by
     * getDomainMasterKey_PBKDF2, so both encode and decode of a format must pick the same one.
     */
    public static final String KEY_DERIVATOR_AxMxDerivatorV1 = "AxMxDerivatorV1";
    public static final String KEY_DERIVATOR_AxMxDerivatorV2 = "AxMxDerivatorV2";

    private final IServerContext serverContext;
    /**
     * Fixed for the life of the instance; changing the property later has no effect on an existing
     * service.
     */
    private final boolean usePbeForDmk;

    public CryptoService(IServerContext serverContext) {

        this.serverContext = serverContext;
        String usePbeForDmkString = System.getProperty(PROP_DMK_USE_PBE);
        // Trimmed then parsed case-insensitively, so " TRUE " gives true while "yes", an empty
        // value or an absent property all give false.
        this.usePbeForDmk = usePbeForDmkString != null ? Boolean.parseBoolean(usePbeForDmkString.trim()) : false;
    }

    /**
     * Get the system key provider.
     */
    private IKeyProviderHandler getSystemKeyProviderHandler() {
        // Looks the provider up through the J2seServerContext singleton rather than the injected
        // serverContext; callers cast the result to SystemKeyProvider, so a different handler type
        // under that name fails with ClassCastException.
        return J2seServerContext.getInstance().getKeyProviderHandler("SystemKeyProvider");
    }

    @Override
    public String encryptValue(Purpose purpose, String clearText, String salt, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(purpose);
        // The purpose only selects which key to use; the delegated keyId overload applies no
        // purpose check of its own.
        IKeyInfo keyInfo = ((SystemKeyProvider)getSystemKeyProviderHandler()).getKeyInfoByPurpose(purpose, params);
        // The text is turned into bytes with EncodingUtil, so decryptValue must use the matching
        // EncodingUtil.toString to get the same string back.
        return encryptValue(keyInfo.getId(), EncodingUtil.toBytes(clearText), salt, params);
    }

    @Override
    public String decryptValue(String encryptedText, String salt, Map<String, String> params) {
        byte[] decrypted = decryptValueAsBinary(encryptedText, salt, params);
        // A null encrypted text comes back as null here without any decryption attempt.
        return decrypted == null ? null : EncodingUtil.toString(decrypted);
    }

    @Override
    public byte[] decryptValueAsBinary(String keyId, byte[] encryptedValue, String salt, Map<String, String> params) {
        byte[] result = null;
        try {
            IKeyInfo keyInfo = kr.findKeyById(keyId);
            // Raw decryption without an embedded descriptor is allowed only for General and
            // DataProtection keys; an unknown id makes getPurpose throw, which handleException
            // turns into a SecurityException.
            if (!Purpose.General.equals(keyInfo.getPurpose()) &&
                    !Purpose.DataProtection.equals(keyInfo.getPurpose())) {
                throw new SystemException.SecurityException("The purpose of this key," + keyId + ", is " + keyInfo.getPurpose() + ". " +
                        "Only general purpose key can be used to decrypt freely");
            }
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            IEncrypt encryptHandler = castIEncrypt(handler);
            result = encryptHandler.decryptValueWithoutDescriptor(keyInfo, encryptedValue, salt, params);
        } catch (Throwable t) {
            handleException("Exception in decryptValueAsBinary, keyId=" + keyId, t);
        }
        return result;
    }

    /**
     * Looks the key up by UUID and skips both the purpose check and handleException, so encodeKey,
     * decodeKey and testKey can unwrap with keys of any purpose and see the provider's own
     * exception.
     */
    private byte[] decryptValueAsBinaryByKeyUUID(String keyUUID, byte[] encryptedValue, String salt, Map<String, String> params) {
        IKeyInfo keyInfo = kr.findKeyByUUID(keyUUID);
        IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
        IEncrypt encryptHandler = castIEncrypt(handler);
        return encryptHandler.decryptValueWithoutDescriptor(keyInfo, encryptedValue, salt, params);
    }

    @Override
    public String encryptValue(Purpose purpose, byte[] clearValue, String salt, Map<String, String> params) {
        IKeyInfo keyInfo = ((SystemKeyProvider)getSystemKeyProviderHandler()).getKeyInfoByPurpose(purpose, params);
        return encryptValue(keyInfo.getId(), clearValue, salt, params);
    }

    @Override
    public byte[] decryptValueAsBinary(String encryptedText, String salt, Map<String, String> params) {

        if (encryptedText == null) {
            return null;
        }
        byte[] result = null;
        // Placeholder so the log message still names something when descriptor parsing fails
        // before the key is known.
        String keyId = "(have not been resolved yet)";
        try {
            // The encrypted text carries a descriptor naming the key id; the full text, descriptor
            // included, is then handed to the provider's decryptValue.
            CryptoDescriptor cd = CryptoUtilEx.parseCryptoDescriptor(encryptedText);
            if (cd == null) {
                throw new SystemException.SecurityException("Failed to get crypto descriptor from encrypted data");
            }

            IKeyInfo keyInfo = kr.findKeyById(cd.getKeyId());
            // Replaces the placeholder with the resolved id, so a later failure is logged against
            // the real key.
            keyId = keyInfo.getKeyId();
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            IEncrypt encryptHandler = castIEncrypt(handler);
            result = encryptHandler.decryptValue(keyInfo, encryptedText, salt, params);
        } catch (Throwable t) {
            handleException("Exception in decryptValueAsBinary, keyId=" + keyId, t);
        }
        return result;
    }

    @Override
    public String encryptValue(String keyId, byte[] clearValue, String salt, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(keyId);
        String result = null;
        try {
            IKeyInfo keyInfo = kr.findKeyById(keyId);
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            IEncrypt encryptHandler = castIEncrypt(handler);
            // Unlike encryptValueAsBinary, no purpose check is applied here; the provider produces
            // text that includes a descriptor, which decryptValueAsBinary(String, ...) later
            // parses to find the key.
            result = encryptHandler.encryptValue(keyInfo, clearValue, salt, params);
        } catch (Throwable t) {
            handleException("Exception in encryptValue, keyId=" + keyId, t);
        }
        return result;
    }

    @Override
    public byte[] encryptValueAsBinary(String keyId, byte[] clearValue, String salt, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(keyId);
        byte[] result = null;
        try {
            IKeyInfo keyInfo = kr.findKeyById(keyId);
            // Encryption without a descriptor is stricter than the matching decrypt: only General
            // keys pass, DataProtection keys are rejected.
            if (!Purpose.General.equals(keyInfo.getPurpose())) {
                throw new SystemException.SecurityException("The purpose of this key," + keyId + ", is " + keyInfo.getPurpose() + ". " +
                        "Only general purpose key can be used to encrypt freely");
            }
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            IEncrypt encryptHandler = castIEncrypt(handler);
            result = encryptHandler.encryptValueWithoutDescriptor(keyInfo, clearValue, salt, params);
        } catch (Throwable t) {
            handleException("Exception in encryptValueAsBinary, keyId=" + keyId, t);
        }
        return result;
    }

    /**
     * UUID-based counterpart of decryptValueAsBinaryByKeyUUID with the same lack of purpose check
     * and exception handling; used for key wrapping and key self-tests.
     */
    private byte[] encryptValueAsBinaryByKeyUUID(String keyUUID, byte[] clearValue, String salt, Map<String, String> params) {
        IKeyInfo keyInfo = kr.findKeyByUUID(keyUUID);
        IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
        IEncrypt encryptHandler = castIEncrypt(handler);
        return encryptHandler.encryptValueWithoutDescriptor(keyInfo, clearValue, salt, params);
    }


    @Override
    public String encryptValue(String keyInfoSpecId, int index, byte[] clearValue, String salt, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(keyInfoSpecId);
        return null;
    }

    /**
     * A null key info is rejected here with a message naming the cause, rather than failing on
     * getKeyProviderId.
     */
    private IKeyProviderHandler getKeyProviderHandler(IKeyInfo keyInfo) {
        if (keyInfo == null) {
            throw new SystemException.JavaRuntimeException("Failed to get key provider, KeyInfo should not be NULL");
        }
        return getKeyProviderHandler(keyInfo.getKeyProviderId());
    }

    private IKeyProviderHandler getKeyProviderHandler(String providerId) {
        // The provider id stored on the key selects the module handler, so a key always goes to
        // the provider that created it.
        IKeyProviderHandler handler = (IKeyProviderHandler) serverContext.getModuleHandler(ObjectClass.KeyProvider, providerId);
        if (handler == null) {
            throw new SecurityException("Failed to find key provider for provider id=" + providerId);
        }
        return handler;
    }

    /**
     * Capability check: providers expose operations by implementing feature interfaces, and a
     * provider lacking the needed one fails with MethodNotSupported instead of a
     * ClassCastException.
     */
    private IEncrypt castIEncrypt(IKeyProviderHandler handler) {
        if (handler instanceof IEncrypt) {
            return (IEncrypt) handler;
        }
        throw new SystemException.JavaRuntimeException.MethodNotSupported("The key provider does not implement " +
            IEncrypt.class.getName());
    }

    private IHmac castIHmac(IKeyProviderHandler handler) {
        if (handler instanceof IHmac) {
            return (IHmac) handler;
        }
        throw new SystemException.JavaRuntimeException.MethodNotSupported("The key provider does not implement " + IHmac.class.getName());
    }

    private ISecureRandom castISecureRandom(IKeyProviderHandler handler) {
        if (handler instanceof ISecureRandom) {
            return (ISecureRandom) handler;
        }
        throw new SystemException.JavaRuntimeException.MethodNotSupported("The key provider does not implement " + ISecureRandom.class.getName());
    }

    private IProvideAsymmetricKeys castIProvideAsymmetricKeys(IKeyProviderHandler handler) {
        if (handler instanceof IProvideAsymmetricKeys) {
            return (IProvideAsymmetricKeys) handler;
        }
        throw new SystemException.JavaRuntimeException.MethodNotSupported("The key provider does not implement " + IProvideAsymmetricKeys.class.getName());
    }

    private IExternalizedCrypto castIExternalizedCrypto(IKeyProviderHandler handler) {
        if (handler instanceof IExternalizedCrypto) {
            return (IExternalizedCrypto) handler;
        }
        throw new SystemException.JavaRuntimeException.MethodNotSupported("The key provider does not implement " + IExternalizedCrypto.class.getName());
    }

    @Override
    public void generateKey(IEditableKeyInfo keyInfo, Map<String, String> params) {
        try {
            // A null key info fails here, and handleException reports it as a SecurityException.
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            // Multiple threads may attempt to generate the key at the same time.
            // To avoid synchronizing on the whole system, we do that on the key info object.
            synchronized (keyInfo) {
                // Generation and persistence run under the same monitor, so concurrent callers
                // holding the same key info object do them one after another; separate objects
                // describing the same key do not share this lock.
                castIEncrypt(handler).generateKey(keyInfo, params);
                KeyRepository.setKeyInfoAttributesPermanently(keyInfo);
            }
        } catch (Throwable t) {
            handleException("Failed to generate key, keyInfo=" + keyInfo, t);
        }
    }

    @Override
    public String getActiveKeyIdFor(Purpose purpose) {
        Preconditions.ensureParametersNotNull(purpose);
        try {
            // Any failure, including a handler that is not a SystemKeyProvider, is reported
            // through handleException, so the null return below is reached only if handleException
            // returns, which it does only for a null throwable.
            return ((SystemKeyProvider)getSystemKeyProviderHandler()).getActiveKeyIdFor(purpose);
        } catch (Throwable t) {
            handleException("Failed to get active key for purpose=" + purpose, t);
        }
        return null;
    }

    @Override
    public void setActiveKey(Purpose purpose, IKeyInfo keyInfo) {
        Preconditions.ensureParametersNotNull(purpose, keyInfo);
        try {
            ((SystemKeyProvider)getSystemKeyProviderHandler()).setActiveKey(purpose, keyInfo, null);
        } catch (Throwable t) {
            handleException("Failed to set active key, purpose=" + purpose + ", keyId=" + keyInfo.getKeyId(), t);
        }
    }

    @Override
    public byte[] encodeKey(IKeyInfo keyInfo, byte[] decoded) {
        try {
            // The cast assumes every key passed in is an IEditableKeyInfo; otherwise the
            // ClassCastException is caught below and rethrown as a SecurityException. Switching
            // the format here changes the key info itself, so its stored format follows what was
            // actually used.
            if (((IEditableKeyInfo)keyInfo).isEditable() && usePbeForDmk && EncodingFormat.DOMAIN_MASTERKEY_PBKDF2 == keyInfo.getEncodingFormat()) {
                ((IEditableKeyInfo) keyInfo).setEncodingFormat(EncodingFormat.DOMAIN_MASTERKEY_WRAPPED);
            }
            byte[] encoded = null;

            if (EncodingFormat.RAW == keyInfo.getEncodingFormat()) {
                // RAW stores the key bytes unchanged; the same array is returned, not a copy.
                encoded = decoded;
            } else if (EncodingFormat.JCEKEY_WRAPPED == keyInfo.getEncodingFormat()) {
                String wrapperKeyUUID = keyInfo.getEncoderWrapperKeyUUID();
                log.info("Key is to be wrapped by other key, wrapper key's UUID=" + wrapperKeyUUID);
                // The wrapping key is found by the UUID recorded on this key and encrypts without
                // salt, so decodeKey must also pass a null salt.
                encoded = encryptValueAsBinaryByKeyUUID(wrapperKeyUUID, decoded, null, null);
            } else if (EncodingFormat.JCEKEY_WRAPPED_2 == keyInfo.getEncodingFormat()) {
                String wrapperKeyUUID = keyInfo.getEncoderWrapperKeyUUID();
                log.info("Key is to be wrapped by other key, wrapper key's UUID=" + wrapperKeyUUID);
                // Same as JCEKEY_WRAPPED except this key's own UUID is passed as the salt, tying
                // the wrapped bytes to this key; decodeKey passes the same UUID.
                encoded = encryptValueAsBinaryByKeyUUID(wrapperKeyUUID, decoded, keyInfo.getUUID(), null);
            } else if (EncodingFormat.DOMAIN_MASTERKEY_WRAPPED == keyInfo.getEncodingFormat()) {
                // Encrypts with the key derived by the V1 derivator from the basic domain's UUID,
                // so encoded keys can only be read back under a domain with the same UUID.
                encoded = CryptoUtil.pbeEncrypt(getDomainMasterKey(), decoded);
            } else if (EncodingFormat.DOMAIN_MASTERKEY_PBKDF2 == keyInfo.getEncodingFormat()) {
                // The salt is a SHA-1 digest of this key's UUID; it feeds both the PBKDF2
                // derivation and the IV, so each key gets its own derived key.
                byte[] saltBytes = sha1Digest(keyInfo.getUUID());
                byte[] random = getSecureRandomBytes(16);
                // The IV is the xor of the first 16 salt bytes and 16 fresh random bytes; only the
                // random part is stored, and decodeKey recomputes the IV from the UUID.
                byte[] iv = xor(saltBytes, 0, random, 0, 16);
                byte[] ivToStore = random;
                Key key = getDomainMasterKey_PBKDF2(saltBytes);
                // The derived key's encoded bytes are reused as an AES key, so their length must
                // be a valid AES key size.
                Key aesKey = CryptoUtil.secretKeyFromTemplate(key.getEncoded(), "AES", null);
                byte[] encryptedTemp = CryptoUtil.encrypt(aesKey, decoded, "AES/CBC/PKCS5Padding", null, iv, false);
                // Output layout is 16 random bytes followed by the ciphertext; for example a
                // 32-byte key padded by PKCS5 to 48 bytes gives 64 encoded bytes.
                encoded = join(ivToStore, encryptedTemp);
            } else {
                throw new SystemException.SecurityException("Encoding format not supported, encodingFormat=" + keyInfo.getEncodingFormat());
            }
            return encoded;
        } catch (Exception ex) {
            throw new SystemException.SecurityException(ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] decodeKey(IKeyInfo keyInfo, byte[] encoded) {
        try {
            byte[] decoded = null;

            if (EncodingFormat.RAW == keyInfo.getEncodingFormat()) {
                decoded = encoded;
            } else if (EncodingFormat.JCEKEY_WRAPPED == keyInfo.getEncodingFormat()) {
                String wrapperKeyUUID = keyInfo.getEncoderWrapperKeyUUID();
                log.info("Key is wrapped by other key, wrapper key's UUID=" + wrapperKeyUUID);
                decoded = decryptValueAsBinaryByKeyUUID(wrapperKeyUUID, encoded, null, null);
            } else if (EncodingFormat.JCEKEY_WRAPPED_2 == keyInfo.getEncodingFormat()) {
                String wrapperKeyUUID = keyInfo.getEncoderWrapperKeyUUID();
                log.info("Key is wrapped by other key, wrapper key's UUID=" + wrapperKeyUUID);
                decoded = decryptValueAsBinaryByKeyUUID(wrapperKeyUUID, encoded, keyInfo.getUUID(), null);
            } else if (EncodingFormat.DOMAIN_MASTERKEY_WRAPPED == keyInfo.getEncodingFormat()) {
                decoded = CryptoUtil.pbeDecrypt(getDomainMasterKey(), encoded);
            } else if (EncodingFormat.DOMAIN_MASTERKEY_PBKDF2 == keyInfo.getEncodingFormat()) {
                byte[] saltBytes = sha1Digest(keyInfo.getUUID());
                // Splits the stored bytes into the 16-byte random prefix and the rest; for a
                // 64-byte input that is 16 and 48 bytes.
                byte[][] ivAndCiphertext = subBytesMultiple(encoded, 0, 16, encoded.length - 16);
                // Rebuilds the same IV encodeKey used by xoring the stored random bytes with the
                // first 16 salt bytes again.
                byte[] iv = xor(saltBytes, 0, ivAndCiphertext[0], 0, 16);
                Key key = getDomainMasterKey_PBKDF2(saltBytes);
                Key aesKey = CryptoUtil.secretKeyFromTemplate(key.getEncoded(), "AES", null);
                decoded = CryptoUtil.decrypt(aesKey, ivAndCiphertext[1], "AES/CBC/PKCS5Padding", null, iv);
            } else {
                throw new SystemException.SecurityException("Encoding format not supported, encodingFormat=" + keyInfo.getEncodingFormat());
            }
            return decoded;
        } catch (Exception ex) {
            throw new SystemException.SecurityException(ex.getMessage(), ex);
        }
    }

    private Key getDomainMasterKey() {
        try {
            IKeyDerivator derivator = IKeyDerivator.Factory.getDerivator(KEY_DERIVATOR_AxMxDerivatorV1);
            // The derivation input is the basic domain's UUID as characters, with no salt; every
            // key encoded in the wrapped format shares this one derived key.
            return derivator.deriveKey(serverContext.getBasicDomain().getUUID().toCharArray(), null, null);
        } catch (Exception ex) {
            throw new SystemException.JavaRuntimeException("Failed to generate domain master key, msg=" + ex.getMessage(), ex);
        }
    }

    private Key getDomainMasterKey_PBKDF2(byte[] salt) {
        try {
            IKeyDerivator derivator = IKeyDerivator.Factory.getDerivator(KEY_DERIVATOR_AxMxDerivatorV2);
            // Same secret input as getDomainMasterKey but with the per-key salt, so each
            // PBKDF2-encoded key derives a different key.
            return derivator.deriveKey(serverContext.getBasicDomain().getUUID().toCharArray(), salt, null);
        } catch (Exception ex) {
            throw new SystemException.JavaRuntimeException("Failed to generate domain master PBKDF2 key , msg=" + ex.getMessage(), ex);
        }
    }

    public void initializeKeyInfoSets() {
        // A null criteria is passed, and every listed key info set id is requested from the server
        // context.
        Collection<String> ids = kr.listKeyInfoSetIdsByCriteria(serverContext.getServerSession(), null);
        for (String i: ids) {
            // The returned handler is discarded; the call is made only for whatever the server
            // context does when a key info set handler is requested.
            serverContext.getModuleHandler(ObjectClass.KeyInfoSet, i);
        }
    }

    @Override
    public PublicKeyInfo getPublicKey(String keyId, Map<String, String> params) {
        PublicKeyInfo result = null;
        try {
            IKeyInfo keyInfo = kr.findKeyById(keyId);
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            result = castIProvideAsymmetricKeys(handler).getPublicKey(keyInfo, params);
        } catch (Throwable t) {
            handleException("Failed get public key, keyId=" + keyId, t);
        }
        return result;
    }

    @Override
    public String[] getKCV(String keyId, Map<String, String> params) {
        String[] result = null;
        try {
            IKeyInfo keyInfo = kr.findKeyById(keyId);
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            result = castIEncrypt(handler).getKCV(keyInfo, params);
        } catch (Throwable t) {
            handleException("Failed get KCV, keyId=" + keyId, t);
        }
        return result;
    }

    @Override
    public void testKey(String keyId, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(keyId);
        try {
            // A fixed block of 16 zero bytes is encrypted and decrypted by UUID; a mismatch after
            // the round trip fails the test.
            byte[] clear = new byte[16];
            IKeyInfo keyInfo = kr.findKeyById(keyId);
            byte[] encrypted = encryptValueAsBinaryByKeyUUID(keyInfo.getUUID(), clear, null, null);
            byte[] decrypted = decryptValueAsBinaryByKeyUUID(keyInfo.getUUID(), encrypted, null, null);
            if (!Arrays.equals(clear, decrypted)) {
                throw new SystemException.JavaRuntimeException("Decrypted value is different from the original clear value");
            }
        } catch (Throwable t) {
            handleException("Exception when testing key, keyId=" + keyId, t);
        }
    }

    public SymmetricKeyInfo getSessionKey(int keyIndex, Map<String, String> params) {
        // The session key index is mapped to a key id by SEKMaintainer; getActiveSessionKeyIndex
        // maps back the other way.
        String keyId = SEKMaintainer.toKeyId(keyIndex);
        IKeyInfo keyInfo = kr.findKeyById(keyId);
        // Returns null rather than throwing when no key exists or the key is not for session
        // encryption; only the system key provider may decode session keys.
        if (keyInfo != null && keyInfo.getPurpose() == KeyInfo.Purpose.SessionEncryption) {
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            if (handler instanceof SystemKeyProvider) {
                return ((SystemKeyProvider)handler).decodeSessionKey(keyInfo);
            }
            throw new SystemException.SecurityException("Failed to retrieve session key; the key provider " +
                    "of the specified key is not the default key provider");
        }
        return null;
    }
    @Override
    public int getActiveSessionKeyIndex() {
        // A failed lookup has already thrown through handleException, so the id passed on comes
        // from a successful lookup.
        String keyId = getActiveKeyIdFor(KeyInfo.Purpose.SessionEncryption);
        return SEKMaintainer.getKeyIndex(keyId);
    }

    @Override
    public byte[] getSecureRandom(String keyProviderId, int length, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(keyProviderId);
        try {
            ISecureRandom handler = castISecureRandom(getKeyProviderHandler(keyProviderId));
            // The length is passed to the provider unchecked; zero or negative values are left to
            // the provider.
            return handler.getSecureRandom(length, params);
        } catch (Throwable t) {
            handleException("Exception in getSecureRandom, keyProviderId=" + keyProviderId + ", length=" + length, t);
        }
        return null;
    }

    @Override
    public SymmetricKeyInfo getSymmetricKey(String keyId) {
        IKeyInfo keyInfo = kr.findKeyById(keyId);
        // Only KeyDerivation keys are exported; any other purpose or an unknown id yields null,
        // and a provider lacking IExternalizedCrypto throws MethodNotSupported outside any
        // handleException wrapping.
        if (keyInfo != null && keyInfo.getPurpose() == KeyInfo.Purpose.KeyDerivation) {
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            return castIExternalizedCrypto(handler).getSymmetricKeyInfo(keyInfo);
        }
        return null;
    }

    @Override
    public PublicKeyInfo getPrivateKeyForDPModule(String keyId) {
        IKeyInfo keyInfo = kr.findKeyById(keyId);
        // Allows DataProtection and KeyDerivation keys; the result type is PublicKeyInfo even
        // though the provider is asked for the private key.
        if (keyInfo != null && ((keyInfo.getPurpose() == KeyInfo.Purpose.DataProtection) ||
                                keyInfo.getPurpose() == KeyInfo.Purpose.KeyDerivation)) {
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            return castIExternalizedCrypto(handler).getPrivateKey(keyInfo);
        }
        return null;
    }

    @Override
    public String hmacSHA256(String keyId, byte[] clearText, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(keyId);
        String result = null;
        try {
            IKeyInfo keyInfo = kr.findKeyById(keyId);
            // HMAC is allowed only with General or DataIntegrity keys.
            if (!Purpose.General.equals(keyInfo.getPurpose()) &&
                    !Purpose.DataIntegrity.equals(keyInfo.getPurpose())) {
                throw new SystemException.SecurityException("The purpose of this key," + keyId + ", is " + keyInfo.getPurpose() + ". " +
                        "Only general purpose key can be used to hmac freely");
            }
            IKeyProviderHandler handler = getKeyProviderHandler(keyInfo);
            IHmac hmacHandler = castIHmac(handler);
            // The caller's params are not forwarded; the provider always receives null.
            result = hmacHandler.hmacSHA256(keyInfo, clearText, null);
        } catch (Throwable t) {
            handleException("HMAC SHA 256 Failed, keyId=" + keyId, t);
        }
        return result;
    }

    /**
     * Always ends in a throw when t is non-null, which is why callers place a return after their
     * catch. Errors are rethrown unchanged; anything else, including SecurityExceptions raised by
     * the purpose checks, is replaced by a SecurityException carrying only the given message, with
     * the original kept only in the log.
     */
    private void handleException(String message, Throwable t) {
        if (t == null) {
            return;
        }
        String msg = t.getMessage();
        if (msg == null) {
            // Some exceptions have no message, so the class's simple name is logged in its place.
            msg = t.getClass().getSimpleName();
        }
        log.error(message + ", msg=" + msg, t);
        if (t instanceof Error) {
            throw (Error) t;
        } else {
            throw new SystemException.SecurityException(message);
        }
    }

}
