// Part of the stand-in for SafeNet JCPROV and Eracom JCPROV: the in-memory PKCS#11 engine behind
// safenet.jcprov.Cryptoki and eracom_tech.jcprov.Cryptoki (not a class of either library). Each library's
// Cryptoki holds one engine, so the two keep apart their set-up (read under their own property prefix),
// tokens, sessions and logins, as two native libraries would. See safenet.jcprov.Cryptoki for the
// set-up properties and what the calls answer.
package safenet.jcprov;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import safenet.jcprov.constants.CKA;
import safenet.jcprov.constants.CKK;
import safenet.jcprov.constants.CKM;
import safenet.jcprov.constants.CKO;
import safenet.jcprov.constants.CKR;
import safenet.jcprov.constants.CKS;
import safenet.jcprov.constants.CKZ;
import safenet.jcprov.constants.CK_KEY_TYPE;
import safenet.jcprov.constants.CK_OBJECT_CLASS;
import safenet.jcprov.constants.CK_RV;
import safenet.jcprov.constants.CK_USER_TYPE;
import safenet.jcprov.params.CK_RSA_PKCS_OAEP_PARAMS;

public class CryptokiEngine {
    private final Logger log;

    private final String propertyPrefix;

    private static final String MANUFACTURER = "Stand-in";

    private static final long CKF_RW_SESSION = 2L;
    private static final long CKF_SERIAL_SESSION = 4L;
    private static final long CK_UNAVAILABLE_INFORMATION = -1L;
    private static final long CKG_MGF1_SHA1 = 1L;
    private static final long CKU_SO = 0L;
    private static final long CKU_USER = 1L;

    private final Object lock = new Object();
    private boolean initialized = false;
    /** Built by the first C_Initialize and kept for the process, so keys outlive C_Finalize. */
    private List<Token> tokens = null;
    private final Map<Long, Session> sessions = new HashMap<Long, Session>();
    private long nextSessionHandle = 1;
    private long nextObjectHandle = 1;
    private static final SecureRandom random = new SecureRandom();

    /**
     * @param propertyPrefix the prefix of the set-up properties, e.g. "safenet.jcprov.standin."
     * @param library the library's Cryptoki class, which names the log
     */
    public CryptokiEngine(String propertyPrefix, Class<?> library) {
        this.propertyPrefix = propertyPrefix;
        this.log = Logger.getLogger(library.getName());
    }

    private static final class Token {
        final int slotId;
        final String label;
        final Map<Long, TokenObject> objects = new LinkedHashMap<Long, TokenObject>();
        boolean loggedIn;
        int sessionCount;
        int rwSessionCount;

        Token(int slotId, String label) {
            this.slotId = slotId;
            this.label = label;
        }
    }

    private static final class TokenObject {
        final long handle;
        final long objectClass;
        final byte[] label;
        final long keyType;
        /** A SecretKey, PublicKey or PrivateKey. */
        final Key key;
        /** For RSA keys: the public half, null when the key store does not hold it. */
        final RSAPublicKey rsaPublic;

        TokenObject(long handle, long objectClass, byte[] label, long keyType, Key key, RSAPublicKey rsaPublic) {
            this.handle = handle;
            this.objectClass = objectClass;
            this.label = label;
            this.keyType = keyType;
            this.key = key;
            this.rsaPublic = rsaPublic;
        }

        boolean isPrivate() {
            return objectClass != CKO.PUBLIC_KEY.longValue();
        }
    }

    private static final class Session {
        final long handle;
        final Token token;
        final long flags;
        List<Long> found;
        int foundIndex;
        Cipher encrypt;
        Cipher decrypt;

        Session(long handle, Token token, long flags) {
            this.handle = handle;
            this.token = token;
            this.flags = flags;
        }
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Library

    public CK_RV C_Initialize(Object pInitArgs) {
        // pInitArgs is never read, so locking flags, mutex callbacks and a non-null reserved field
        // change nothing here, where PKCS#11 has the library check them and answer
        // CKR_ARGUMENTS_BAD when they are inconsistent. A key store that fails to load gives
        // DEVICE_ERROR and leaves tokens null, so the next C_Initialize reads the properties
        // again.
        synchronized (lock) {
            if (initialized) {
                return CKR.CRYPTOKI_ALREADY_INITIALIZED;
            }
            if (tokens == null) {
                try {
                    tokens = loadTokens();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Failed to load the stand-in tokens", e);
                    return CKR.DEVICE_ERROR;
                }
            }
            initialized = true;
            return CKR.OK;
        }
    }

    public CK_RV C_Finalize(Object pReserved) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            if (pReserved != null) {
                return CKR.ARGUMENTS_BAD;
            }
            sessions.clear();
            for (Token t : tokens) {
                t.loggedIn = false;
                t.sessionCount = 0;
                t.rwSessionCount = 0;
            }
            initialized = false;
            return CKR.OK;
        }
    }

    public CK_RV C_GetInfo(CK_INFO pInfo) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
        }
        if (pInfo == null) {
            return CKR.ARGUMENTS_BAD;
        }
        // These are fixed answers (version 2.20, this manufacturer and description, flags 0), not
        // the identification a vendor library reports of itself.
        pInfo.cryptokiVersion = new CK_VERSION(2, 20);
        pInfo.manufacturerID = padded(MANUFACTURER, 32);
        pInfo.flags = 0L;
        pInfo.libraryDescription = padded("In-memory PKCS#11 stand-in", 32);
        pInfo.libraryVersion = new CK_VERSION(1, 0);
        return CKR.OK;
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Slots and tokens

    public CK_RV C_GetSlotList(CK_BBOOL tokenPresent, long[] pSlotList, LongRef pulCount) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            if (pulCount == null) {
                return CKR.ARGUMENTS_BAD;
            }
            // every slot holds a token, so tokenPresent selects the same list
            int count = tokens.size();
            if (pSlotList == null) {
                pulCount.value = count;
                return CKR.OK;
            }
            if (pSlotList.length < count) {
                pulCount.value = count;
                return CKR.BUFFER_TOO_SMALL;
            }
            for (int i = 0; i < count; i++) {
                pSlotList[i] = tokens.get(i).slotId;
            }
            pulCount.value = count;
            return CKR.OK;
        }
    }

    public CK_RV C_GetSlotInfo(long slotID, CK_SLOT_INFO pInfo) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Token token = token(slotID);
            if (token == null) {
                return CKR.SLOT_ID_INVALID;
            }
            if (pInfo == null) {
                return CKR.ARGUMENTS_BAD;
            }
            pInfo.slotDescription = padded("In-memory slot " + token.slotId, 64);
            pInfo.manufacturerID = padded(MANUFACTURER, 32);
            // These are fixed values: each slot reports a present, non-removable hardware token
            // (no CKF_REMOVABLE_DEVICE) with version 1.0.
            pInfo.flags = 1L | 4L; // CKF_TOKEN_PRESENT | CKF_HW_SLOT
            pInfo.hardwareVersion = new CK_VERSION(1, 0);
            pInfo.firmwareVersion = new CK_VERSION(1, 0);
            return CKR.OK;
        }
    }

    public CK_RV C_GetTokenInfo(long slotID, CK_TOKEN_INFO pInfo) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Token token = token(slotID);
            if (token == null) {
                return CKR.SLOT_ID_INVALID;
            }
            if (pInfo == null) {
                return CKR.ARGUMENTS_BAD;
            }
            pInfo.label = padded(token.label, 32);
            pInfo.manufacturerID = padded(MANUFACTURER, 32);
            pInfo.model = padded("In-memory token", 16);
            // "<hsm serial>:<slot>", the form in which tokens of one HSM share the part before ':'
            pInfo.serialNumber = padded("standin:" + token.slotId, 16);
            // The token flags are fixed, so PIN-state flags such as count-low or locked never
            // appear, and every memory size reports CK_UNAVAILABLE_INFORMATION.
            pInfo.flags = 1L | 4L | 8L | 1024L; // RNG, LOGIN_REQUIRED, USER_PIN_INITIALIZED, TOKEN_INITIALIZED
            pInfo.sessionCount = token.sessionCount;
            pInfo.rwSessionCount = token.rwSessionCount;
            pInfo.totalPublicMemory = CK_UNAVAILABLE_INFORMATION;
            pInfo.freePublicMemory = CK_UNAVAILABLE_INFORMATION;
            pInfo.totalPrivateMemory = CK_UNAVAILABLE_INFORMATION;
            pInfo.freePrivateMemory = CK_UNAVAILABLE_INFORMATION;
            pInfo.hardwareVersion = new CK_VERSION(1, 0);
            pInfo.firmwareVersion = new CK_VERSION(1, 0);
            return CKR.OK;
        }
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Sessions

    public CK_RV C_OpenSession(long slotID, long flags, Object pApplication, Object notify,
            CK_SESSION_HANDLE phSession) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Token token = token(slotID);
            if (token == null) {
                return CKR.SLOT_ID_INVALID;
            }
            if ((flags & CKF_SERIAL_SESSION) == 0) {
                return CKR.SESSION_PARALLEL_NOT_SUPPORTED;
            }
            if (phSession == null) {
                return CKR.ARGUMENTS_BAD;
            }
            // pApplication and notify are never used, so no notification callback is ever made. No
            // session limit is kept either, so CKR_SESSION_COUNT never comes back.
            Session s = new Session(nextSessionHandle++, token, flags);
            sessions.put(s.handle, s);
            token.sessionCount++;
            if ((flags & CKF_RW_SESSION) != 0) {
                token.rwSessionCount++;
            }
            phSession.value = s.handle;
            return CKR.OK;
        }
    }

    public CK_RV C_CloseSession(CK_SESSION_HANDLE hSession) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            sessions.remove(s.handle);
            s.token.sessionCount--;
            if ((s.flags & CKF_RW_SESSION) != 0) {
                s.token.rwSessionCount--;
            }
            // the login belongs to the application's sessions on the token and ends with the last
            if (s.token.sessionCount == 0) {
                s.token.loggedIn = false;
            }
            return CKR.OK;
        }
    }

    public CK_RV C_GetSessionInfo(CK_SESSION_HANDLE hSession, CK_SESSION_INFO pInfo) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            if (pInfo == null) {
                return CKR.ARGUMENTS_BAD;
            }
            boolean rw = (s.flags & CKF_RW_SESSION) != 0;
            pInfo.slotID = s.token.slotId;
            // Only user or public states are reported. An SO login sets the same token-wide flag,
            // so CKS_RW_SO_FUNCTIONS never appears, and deviceError is always 0.
            if (s.token.loggedIn) {
                pInfo.state = rw ? CKS.RW_USER_FUNCTIONS : CKS.RO_USER_FUNCTIONS;
            } else {
                pInfo.state = rw ? CKS.RW_PUBLIC_SESSION : CKS.RO_PUBLIC_SESSION;
            }
            pInfo.flags = s.flags;
            pInfo.deviceError = 0L;
            return CKR.OK;
        }
    }

    public CK_RV C_Login(CK_SESSION_HANDLE hSession, CK_USER_TYPE userType, byte[] pPin, long ulPinLen) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            // CKU_SO is let in just like CKU_USER, with the same PIN and the same token-wide flag.
            // So CKR_SESSION_READ_ONLY_EXISTS (an SO login while read-only sessions are open) and
            // CKR_USER_ANOTHER_ALREADY_LOGGED_IN, which PKCS#11 defines, never come back.
            // CKU_CONTEXT_SPECIFIC gives USER_TYPE_INVALID.
            if (userType == null || (userType.longValue() != CKU_USER && userType.longValue() != CKU_SO)) {
                return CKR.USER_TYPE_INVALID;
            }
            if (s.token.loggedIn) {
                return CKR.USER_ALREADY_LOGGED_IN;
            }
            if (pPin == null || ulPinLen <= 0 || ulPinLen > pPin.length) {
                return CKR.PIN_INCORRECT;
            }
            // Only the first ulPinLen bytes are compared: a pin property of "1234" accepts pPin
            // "12345" with ulPinLen 4. Failures are not counted, so the PIN never locks and
            // CKR_PIN_LOCKED never comes back.
            String expected = System.getProperty(propertyPrefix + "pin");
            if (expected != null && !Arrays.equals(expected.getBytes(StandardCharsets.UTF_8),
                    Arrays.copyOf(pPin, (int) ulPinLen))) {
                return CKR.PIN_INCORRECT;
            }
            s.token.loggedIn = true;
            return CKR.OK;
        }
    }

    public CK_RV C_Logout(CK_SESSION_HANDLE hSession) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            if (!s.token.loggedIn) {
                return CKR.USER_NOT_LOGGED_IN;
            }
            s.token.loggedIn = false;
            return CKR.OK;
        }
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Objects

    public CK_RV C_FindObjectsInit(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE[] pTemplate, long ulCount) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            if (s.found != null) {
                return CKR.OPERATION_ACTIVE;
            }
            if (ulCount < 0 || (ulCount > 0 && (pTemplate == null || ulCount > pTemplate.length))) {
                return CKR.ARGUMENTS_BAD;
            }
            List<Long> found = new ArrayList<Long>();
            for (TokenObject o : s.token.objects.values()) {
                if (isVisible(s, o) && matches(o, pTemplate, (int) ulCount)) {
                    found.add(o.handle);
                }
            }
            s.found = found;
            s.foundIndex = 0;
            return CKR.OK;
        }
    }

    public CK_RV C_FindObjects(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE[] phObject, long ulMaxObjectCount,
            LongRef pulObjectCount) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            if (s.found == null) {
                return CKR.OPERATION_NOT_INITIALIZED;
            }
            if (phObject == null || pulObjectCount == null || ulMaxObjectCount < 0 || ulMaxObjectCount > phObject.length) {
                return CKR.ARGUMENTS_BAD;
            }
            int n = 0;
            while (n < ulMaxObjectCount && s.foundIndex < s.found.size()) {
                if (phObject[n] == null) {
                    return CKR.ARGUMENTS_BAD;
                }
                phObject[n++].value = s.found.get(s.foundIndex++);
            }
            pulObjectCount.value = n;
            return CKR.OK;
        }
    }

    public CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE hSession) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            if (s.found == null) {
                return CKR.OPERATION_NOT_INITIALIZED;
            }
            s.found = null;
            return CKR.OK;
        }
    }

    /**
     * Fills each attribute of the template, PKCS#11 style: a byte[] buffer is written and valueLen set
     * to the length; a null pValue only gets valueLen; a buffer that is too short, an attribute the
     * object lacks or a secret value leaves valueLen at -1 and makes the call return BUFFER_TOO_SMALL,
     * ATTRIBUTE_TYPE_INVALID or ATTRIBUTE_SENSITIVE, while the other attributes are still filled.
     */
    public CK_RV C_GetAttributeValue(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE[] pTemplate,
            long ulCount) {
        TokenObject o;
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            Session s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            o = hObject != null ? s.token.objects.get(hObject.value) : null;
            if (o == null || !isVisible(s, o)) {
                return CKR.OBJECT_HANDLE_INVALID;
            }
        }
        if (pTemplate == null || ulCount < 0 || ulCount > pTemplate.length) {
            return CKR.ARGUMENTS_BAD;
        }
        CK_RV result = CKR.OK;
        for (int i = 0; i < ulCount; i++) {
            CK_RV rv = getAttribute(o, pTemplate[i]);
            if (rv != CKR.OK && result == CKR.OK) {
                result = rv;
            }
        }
        return result;
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Encryption

    public CK_RV C_EncryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, CK_OBJECT_HANDLE hKey) {
        return cryptInit(hSession, pMechanism, hKey, true);
    }

    public CK_RV C_Encrypt(CK_SESSION_HANDLE hSession, byte[] pData, long ulDataLen, byte[] pEncryptedData,
            LongRef pulEncryptedDataLen) {
        return crypt(hSession, pData, ulDataLen, pEncryptedData, pulEncryptedDataLen, true);
    }

    public CK_RV C_DecryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, CK_OBJECT_HANDLE hKey) {
        return cryptInit(hSession, pMechanism, hKey, false);
    }

    public CK_RV C_Decrypt(CK_SESSION_HANDLE hSession, byte[] pEncryptedData, long ulEncryptedDataLen, byte[] pData,
            LongRef pulDataLen) {
        return crypt(hSession, pEncryptedData, ulEncryptedDataLen, pData, pulDataLen, false);
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Digest and random

    public CK_RV C_Digest(CK_SESSION_HANDLE hSession, byte[] pData, long ulDataLen, byte[] pDigest,
            LongRef pulDigestLen) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            if (session(hSession) == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            // no C_DigestInit has started a digest operation on this session
            return CKR.OPERATION_NOT_INITIALIZED;
        }
    }

    public CK_RV C_GenerateRandom(CK_SESSION_HANDLE hSession, byte[] pRandomData, long ulRandomLen) {
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            if (session(hSession) == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
        }
        if (pRandomData == null || ulRandomLen < 0 || ulRandomLen > pRandomData.length) {
            return CKR.ARGUMENTS_BAD;
        }
        byte[] r = new byte[(int) ulRandomLen];
        // The random bytes come from the JDK's SecureRandom in this process, not from a token's
        // generator, though the token flags report CKF_RNG.
        random.nextBytes(r);
        System.arraycopy(r, 0, pRandomData, 0, r.length);
        return CKR.OK;
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Internals

    private Token token(long slotID) {
        for (Token t : tokens) {
            if (t.slotId == slotID) {
                return t;
            }
        }
        return null;
    }

    private Session session(CK_SESSION_HANDLE hSession) {
        return hSession != null ? sessions.get(hSession.value) : null;
    }

    private static boolean isVisible(Session s, TokenObject o) {
        return !o.isPrivate() || s.token.loggedIn;
    }

    /** The stand-in searches by class, label and key type; a template naming another attribute finds nothing. */
    private static boolean matches(TokenObject o, CK_ATTRIBUTE[] template, int count) {
        for (int i = 0; i < count; i++) {
            CK_ATTRIBUTE a = template[i];
            if (a == null || a.type == null) {
                return false;
            }
            long type = a.type.longValue();
            if (type == CKA.CLASS.longValue()) {
                Long v = longOf(a.pValue);
                if (v == null || v.longValue() != o.objectClass) {
                    return false;
                }
            } else if (type == CKA.KEY_TYPE.longValue()) {
                Long v = longOf(a.pValue);
                if (v == null || v.longValue() != o.keyType) {
                    return false;
                }
            } else if (type == CKA.LABEL.longValue()) {
                if (!(a.pValue instanceof byte[])) {
                    return false;
                }
                byte[] b = (byte[]) a.pValue;
                int len = (int) Math.min(Math.max(a.valueLen, 0), b.length);
                if (!Arrays.equals(Arrays.copyOf(b, len), o.label)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private static Long longOf(Object v) {
        if (v instanceof CK_OBJECT_CLASS) {
            return ((CK_OBJECT_CLASS) v).longValue();
        }
        if (v instanceof CK_KEY_TYPE) {
            return ((CK_KEY_TYPE) v).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return null;
    }

    /**
     * Only class, label and key type are answered, plus value length, check value and value for
     * secret keys, and modulus bits, modulus and public exponent for RSA keys. Attributes that
     * every PKCS#11 key carries, such as CKA_TOKEN, CKA_ID or CKA_ENCRYPT, give
     * ATTRIBUTE_TYPE_INVALID here.
     */
    private static CK_RV getAttribute(TokenObject o, CK_ATTRIBUTE a) {
        if (a == null || a.type == null) {
            return CKR.ARGUMENTS_BAD;
        }
        long type = a.type.longValue();
        if (type == CKA.CLASS.longValue()) {
            return putLong(a, o.objectClass);
        }
        if (type == CKA.LABEL.longValue()) {
            return putBytes(a, o.label);
        }
        if (type == CKA.KEY_TYPE.longValue()) {
            return putLong(a, o.keyType);
        }
        if (o.key instanceof SecretKey) {
            if (type == CKA.VALUE_LEN.longValue()) {
                return putLong(a, secretLength(o));
            }
            if (type == CKA.CHECK_VALUE.longValue()) {
                try {
                    return putBytes(a, checkValue(o));
                } catch (GeneralSecurityException e) {
                    a.valueLen = CK_UNAVAILABLE_INFORMATION;
                    return CKR.GENERAL_ERROR;
                }
            }
            if (type == CKA.VALUE.longValue()) {
                // The value of every secret key is refused. No CKA_SENSITIVE or CKA_EXTRACTABLE
                // attribute is consulted, as it would be on a real token.
                a.valueLen = CK_UNAVAILABLE_INFORMATION;
                return CKR.ATTRIBUTE_SENSITIVE;
            }
        } else {
            BigInteger modulus = o.rsaPublic != null ? o.rsaPublic.getModulus() : ((RSAKey) o.key).getModulus();
            BigInteger exponent = o.rsaPublic != null ? o.rsaPublic.getPublicExponent()
                    : (o.key instanceof RSAPrivateCrtKey ? ((RSAPrivateCrtKey) o.key).getPublicExponent() : null);
            if (type == CKA.MODULUS_BITS.longValue()) {
                return putLong(a, modulus.bitLength());
            }
            if (type == CKA.MODULUS.longValue()) {
                return putBytes(a, unsigned(modulus));
            }
            if (type == CKA.PUBLIC_EXPONENT.longValue() && exponent != null) {
                return putBytes(a, unsigned(exponent));
            }
        }
        // An RSA private key's private exponent and primes also end here as
        // ATTRIBUTE_TYPE_INVALID, where a sensitive key on a PKCS#11 token answers
        // ATTRIBUTE_SENSITIVE.
        a.valueLen = CK_UNAVAILABLE_INFORMATION;
        return CKR.ATTRIBUTE_TYPE_INVALID;
    }

    private static CK_RV putBytes(CK_ATTRIBUTE a, byte[] value) {
        if (a.pValue == null) {
            a.valueLen = value.length;
            return CKR.OK;
        }
        if (!(a.pValue instanceof byte[])) {
            a.valueLen = CK_UNAVAILABLE_INFORMATION;
            return CKR.ARGUMENTS_BAD;
        }
        byte[] buffer = (byte[]) a.pValue;
        if (buffer.length < value.length) {
            a.valueLen = CK_UNAVAILABLE_INFORMATION;
            return CKR.BUFFER_TOO_SMALL;
        }
        System.arraycopy(value, 0, buffer, 0, value.length);
        a.valueLen = value.length;
        return CKR.OK;
    }

    private static CK_RV putLong(CK_ATTRIBUTE a, long value) {
        Object p = a.pValue;
        if (p instanceof CKO) {
            CK_OBJECT_CLASS holder = new CK_OBJECT_CLASS();
            holder.setValue(value);
            a.pValue = holder;
        } else if (p instanceof CK_OBJECT_CLASS) {
            ((CK_OBJECT_CLASS) p).setValue(value);
        } else if (p instanceof CKK) {
            CK_KEY_TYPE holder = new CK_KEY_TYPE();
            holder.setValue(value);
            a.pValue = holder;
        } else if (p instanceof CK_KEY_TYPE) {
            ((CK_KEY_TYPE) p).setValue(value);
        } else if (p instanceof Long) {
            if (!writeInto((Long) p, value)) {
                a.pValue = Long.valueOf(value);
            }
        } else if (p != null) {
            a.valueLen = CK_UNAVAILABLE_INFORMATION;
            return CKR.ARGUMENTS_BAD;
        }
        a.valueLen = 8;
        return CKR.OK;
    }

    /*
     * The native library writes a CK_ULONG result straight into the Long object the caller passed, and
     * callers read that same object afterwards (e.g. "Long modLength = new Long(0)" for
     * CKA_MODULUS_BITS). The stand-in does the same through sun.misc.Unsafe. A Long that may be the
     * shared Long.valueOf cache entry is never written; the attribute then gets a new Long instead.
     */
    private static final sun.misc.Unsafe UNSAFE;
    private static final long LONG_VALUE_OFFSET;
    static {
        sun.misc.Unsafe unsafe = null;
        long offset = -1;
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (sun.misc.Unsafe) f.get(null);
            offset = unsafe.objectFieldOffset(Long.class.getDeclaredField("value"));
        } catch (Throwable t) {
            Logger.getLogger(CryptokiEngine.class.getName()).log(Level.FINE, "Long results are handed back as new objects", t);
            unsafe = null;
        }
        UNSAFE = unsafe;
        LONG_VALUE_OFFSET = offset;
    }

    private static boolean writeInto(Long holder, long value) {
        if (UNSAFE == null || holder == Long.valueOf(holder.longValue())) {
            return false;
        }
        UNSAFE.putLong(holder, LONG_VALUE_OFFSET, value);
        return true;
    }

    private CK_RV cryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM mech, CK_OBJECT_HANDLE hKey, boolean encrypt) {
        Session s;
        TokenObject o;
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            if ((encrypt ? s.encrypt : s.decrypt) != null) {
                return CKR.OPERATION_ACTIVE;
            }
            o = hKey != null ? s.token.objects.get(hKey.value) : null;
            if (o == null || !isVisible(s, o)) {
                return CKR.KEY_HANDLE_INVALID;
            }
        }
        if (mech == null || mech.mechanism == null) {
            return CKR.MECHANISM_INVALID;
        }
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        long m = mech.mechanism.longValue();
        Cipher cipher;
        try {
            // Only AES_CBC_PAD, DES3_CBC and RSA_PKCS_OAEP are set up; others, such as AES_ECB or
            // RSA_PKCS, answer MECHANISM_INVALID. No CKA_ENCRYPT or CKA_DECRYPT usage is checked.
            // Only OAEP restricts the key, encrypting with the public object and decrypting with
            // the private one.
            if (m == CKM.AES_CBC_PAD.longValue()) {
                if (o.keyType != CKK.AES.longValue()) {
                    return CKR.KEY_TYPE_INCONSISTENT;
                }
                byte[] iv = iv(mech, 16);
                if (iv == null) {
                    return CKR.MECHANISM_PARAM_INVALID;
                }
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(mode, new SecretKeySpec(o.key.getEncoded(), "AES"), new IvParameterSpec(iv));
            } else if (m == CKM.DES3_CBC.longValue()) {
                if (o.keyType != CKK.DES2.longValue() && o.keyType != CKK.DES3.longValue()) {
                    return CKR.KEY_TYPE_INCONSISTENT;
                }
                byte[] iv = iv(mech, 8);
                if (iv == null) {
                    return CKR.MECHANISM_PARAM_INVALID;
                }
                cipher = Cipher.getInstance("DESede/CBC/NoPadding");
                cipher.init(mode, new SecretKeySpec(o.key.getEncoded(), "DESede"), new IvParameterSpec(iv));
            } else if (m == CKM.RSA_PKCS_OAEP.longValue()) {
                if (o.keyType != CKK.RSA.longValue()) {
                    return CKR.KEY_TYPE_INCONSISTENT;
                }
                long needed = encrypt ? CKO.PUBLIC_KEY.longValue() : CKO.PRIVATE_KEY.longValue();
                if (o.objectClass != needed) {
                    return CKR.KEY_FUNCTION_NOT_PERMITTED;
                }
                if (!(mech.pParameter instanceof CK_RSA_PKCS_OAEP_PARAMS)) {
                    return CKR.MECHANISM_PARAM_INVALID;
                }
                CK_RSA_PKCS_OAEP_PARAMS p = (CK_RSA_PKCS_OAEP_PARAMS) mech.pParameter;
                // OAEP accepts only SHA-1 with MGF1-SHA1. SHA-256 or any other MGF, which PKCS#11
                // defines, answers MECHANISM_PARAM_INVALID.
                if (p.hashAlg == null || p.hashAlg.longValue() != CKM.SHA_1.longValue() || p.mgf != CKG_MGF1_SHA1) {
                    return CKR.MECHANISM_PARAM_INVALID;
                }
                byte[] label = new byte[0];
                if (p.pSourceData != null && p.ulSourceDataLen > 0) {
                    if (p.source == null || p.source.longValue() != CKZ.DATA_SPECIFIED.longValue()
                            || p.ulSourceDataLen > p.pSourceData.length) {
                        return CKR.MECHANISM_PARAM_INVALID;
                    }
                    label = Arrays.copyOf(p.pSourceData, (int) p.ulSourceDataLen);
                }
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                cipher.init(mode, o.key, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
                        new PSource.PSpecified(label)));
            } else {
                return CKR.MECHANISM_INVALID;
            }
        } catch (InvalidKeyException e) {
            return CKR.KEY_TYPE_INCONSISTENT;
        } catch (InvalidAlgorithmParameterException e) {
            return CKR.MECHANISM_PARAM_INVALID;
        } catch (GeneralSecurityException e) {
            log.log(Level.WARNING, "Cipher set-up failed", e);
            return CKR.GENERAL_ERROR;
        }
        synchronized (lock) {
            if (sessions.get(s.handle) != s) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            if (encrypt) {
                s.encrypt = cipher;
            } else {
                s.decrypt = cipher;
            }
            return CKR.OK;
        }
    }

    /**
     * Single-part encrypt/decrypt. A null output buffer only asks for the length and keeps the
     * operation; a buffer that is too short answers BUFFER_TOO_SMALL and keeps it too; any other outcome
     * ends it.
     */
    private CK_RV crypt(CK_SESSION_HANDLE hSession, byte[] in, long inLen, byte[] out, LongRef outLen, boolean encrypt) {
        Session s;
        Cipher cipher;
        synchronized (lock) {
            if (!initialized) {
                return CKR.CRYPTOKI_NOT_INITIALIZED;
            }
            s = session(hSession);
            if (s == null) {
                return CKR.SESSION_HANDLE_INVALID;
            }
            cipher = encrypt ? s.encrypt : s.decrypt;
            if (cipher == null) {
                return CKR.OPERATION_NOT_INITIALIZED;
            }
        }
        if (outLen == null || inLen < 0 || (inLen > 0 && (in == null || inLen > in.length))) {
            endOperation(s, encrypt);
            return CKR.ARGUMENTS_BAD;
        }
        byte[] result;
        try {
            synchronized (cipher) {
                // A length query (null out) runs the whole operation too. doFinal leaves the JCE
                // cipher ready again with the same key and IV, so the next call repeats the
                // operation. For OAEP, that call's ciphertext is a fresh encryption of the same
                // length.
                result = cipher.doFinal(in != null ? in : new byte[0], 0, (int) inLen);
            }
        } catch (IllegalBlockSizeException e) {
            endOperation(s, encrypt);
            return encrypt ? CKR.DATA_LEN_RANGE : CKR.ENCRYPTED_DATA_LEN_RANGE;
        } catch (BadPaddingException e) {
            endOperation(s, encrypt);
            return encrypt ? CKR.GENERAL_ERROR : CKR.ENCRYPTED_DATA_INVALID;
        }
        outLen.value = result.length;
        if (out == null) {
            return CKR.OK;
        }
        if (out.length < result.length) {
            return CKR.BUFFER_TOO_SMALL;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        endOperation(s, encrypt);
        return CKR.OK;
    }

    private void endOperation(Session s, boolean encrypt) {
        synchronized (lock) {
            if (encrypt) {
                s.encrypt = null;
            } else {
                s.decrypt = null;
            }
        }
    }

    private static byte[] iv(CK_MECHANISM mech, int length) {
        if (!(mech.pParameter instanceof byte[]) || mech.parameterLen != length) {
            return null;
        }
        byte[] p = (byte[]) mech.pParameter;
        return p.length >= length ? Arrays.copyOf(p, length) : null;
    }

    /** CKA_VALUE_LEN in bytes; a two-key triple DES key (K1 K2 K1) counts 16. */
    private static long secretLength(TokenObject o) {
        return o.keyType == CKK.DES2.longValue() ? 16 : o.key.getEncoded().length;
    }

    /** The usual key check value: the first three bytes of a zero block encrypted with the key. */
    private static byte[] checkValue(TokenObject o) throws GeneralSecurityException {
        Cipher c;
        byte[] zeros;
        if (o.keyType == CKK.AES.longValue()) {
            c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(o.key.getEncoded(), "AES"));
            zeros = new byte[16];
        } else if (o.keyType == CKK.DES.longValue()) {
            c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(o.key.getEncoded(), "DES"));
            zeros = new byte[8];
        } else {
            c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(o.key.getEncoded(), "DESede"));
            zeros = new byte[8];
        }
        return Arrays.copyOf(c.doFinal(zeros), 3);
    }

    private static byte[] unsigned(BigInteger i) {
        byte[] b = i.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            return Arrays.copyOfRange(b, 1, b.length);
        }
        return b;
    }

    private static byte[] padded(String s, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) ' ');
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(v, 0, b, 0, Math.min(v.length, length));
        return b;
    }

    private List<Token> loadTokens() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (String l : System.getProperty(propertyPrefix + "tokens", "standin").split(",")) {
            if (l.trim().length() > 0) {
                labels.add(l.trim());
            }
        }
        if (labels.isEmpty()) {
            labels.add("standin");
        }

        KeyStore ks = null;
        char[] password = System.getProperty(propertyPrefix + "keystore.password", "").toCharArray();
        String path = System.getProperty(propertyPrefix + "keystore");
        if (path != null && path.trim().length() > 0) {
            ks = KeyStore.getInstance(new File(path.trim()), password);
        }

        List<Token> result = new ArrayList<Token>();
        // Objects come from the key store, not from a token. Each token gets its own copies, with
        // handles numbered across tokens. Two labels and one RSA key entry with its certificate
        // give slot 0 handles 1 (private) and 2 (public), and slot 1 handles 3 and 4. So a handle
        // from one token is invalid in a session of the other.
        for (int slot = 0; slot < labels.size(); slot++) {
            Token token = new Token(slot, labels.get(slot));
            if (ks != null) {
                for (String alias : Collections.list(ks.aliases())) {
                    addEntry(token, ks, alias, password);
                }
            }
            result.add(token);
        }
        return Collections.unmodifiableList(result);
    }

    private void addEntry(Token token, KeyStore ks, String alias, char[] password) throws Exception {
        byte[] label = entryLabel(ks, alias, password).getBytes(StandardCharsets.UTF_8);
        // No certificate objects are made. A certificate only yields an RSA public key object, and
        // a certificate-only entry whose key is not RSA adds nothing.
        Certificate cert = ks.getCertificate(alias);
        RSAPublicKey pub = null;
        if (cert != null && cert.getPublicKey() instanceof RSAPublicKey) {
            pub = (RSAPublicKey) cert.getPublicKey();
        }
        if (ks.isKeyEntry(alias)) {
            Key key = ks.getKey(alias, password);
            if (key instanceof SecretKey) {
                Long keyType = secretKeyType((SecretKey) key);
                if (keyType == null) {
                    log.info("Key store entry " + alias + " (" + key.getAlgorithm() + ") is not a key type the stand-in holds, skipped");
                    return;
                }
                add(token, CKO.SECRET_KEY.longValue(), label, keyType, key, null);
            } else if (key instanceof RSAPrivateKey) {
                if (pub == null && key instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
                    PublicKey p = KeyFactory.getInstance("RSA").generatePublic(
                            new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
                    pub = (RSAPublicKey) p;
                }
                add(token, CKO.PRIVATE_KEY.longValue(), label, CKK.RSA.longValue(), key, pub);
                if (pub != null) {
                    add(token, CKO.PUBLIC_KEY.longValue(), label, CKK.RSA.longValue(), pub, pub);
                }
            } else {
                log.info("Key store entry " + alias + " (" + (key != null ? key.getAlgorithm() : null) + ") is not a key type the stand-in holds, skipped");
            }
        } else if (pub != null) {
            add(token, CKO.PUBLIC_KEY.longValue(), label, CKK.RSA.longValue(), pub, pub);
        }
    }

    /** The PKCS#12 friendly name keeps the label's case where the alias may have been lower-cased. */
    private String entryLabel(KeyStore ks, String alias, char[] password) {
        try {
            KeyStore.Entry entry = ks.isKeyEntry(alias)
                    ? ks.getEntry(alias, new KeyStore.PasswordProtection(password))
                    : ks.getEntry(alias, null);
            if (entry != null) {
                for (KeyStore.Entry.Attribute a : entry.getAttributes()) {
                    if ("1.2.840.113549.1.9.20".equals(a.getName()) && a.getValue() != null && a.getValue().length() > 0) {
                        return a.getValue();
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.FINE, "No friendly name for " + alias, e);
        }
        return alias;
    }

    private static Long secretKeyType(SecretKey key) {
        String alg = key.getAlgorithm();
        byte[] v = key.getEncoded();
        if (v == null) {
            return null;
        }
        if ("AES".equalsIgnoreCase(alg)) {
            return CKK.AES.longValue();
        }
        if ("DES".equalsIgnoreCase(alg) && v.length == 8) {
            return CKK.DES.longValue();
        }
        if (("DESede".equalsIgnoreCase(alg) || "TripleDES".equalsIgnoreCase(alg)) && v.length == 24) {
            // K1 K2 K1 is a two-key triple DES key
            boolean twoKey = Arrays.equals(Arrays.copyOfRange(v, 0, 8), Arrays.copyOfRange(v, 16, 24));
            return twoKey ? CKK.DES2.longValue() : CKK.DES3.longValue();
        }
        return null;
    }

    private void add(Token token, long objectClass, byte[] label, long keyType, Key key, RSAPublicKey pub) {
        long handle = nextObjectHandle++;
        token.objects.put(handle, new TokenObject(handle, objectClass, label, keyType, key, pub));
    }
}
