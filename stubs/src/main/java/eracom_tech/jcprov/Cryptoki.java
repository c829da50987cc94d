// Stand-in for Eracom JCPROV (eracom_tech.jcprov.Cryptoki): the PKCS#11 (Cryptoki) calls of the Eracom
// HSM library. There is no HSM behind it: the calls are answered by tokens held in memory for the life of
// the process, and the cryptography is done by the JDK's JCE, so data encrypted here decrypts here.
//
// Set-up, read by the first C_Initialize (system properties):
//   eracom_tech.jcprov.standin.tokens             token labels, comma separated, one slot each from slot 0
//                                             (default: one token labelled "standin")
//   eracom_tech.jcprov.standin.keystore           a key store file (PKCS#12, JKS or JCEKS); each AES, DES or
//                                             DESede secret key, RSA private key (with its public key)
//                                             and RSA certificate in it becomes a key object on every
//                                             token, labelled with the entry's PKCS#12 friendly name or
//                                             else its alias
//   eracom_tech.jcprov.standin.keystore.password  the key store's password
//   eracom_tech.jcprov.standin.pin                the user PIN C_Login accepts (unset: any non-empty PIN)
// Secret and private keys are private objects, seen only while the token is logged in; public keys are
// always seen. C_Digest answers CKR_OPERATION_NOT_INITIALIZED: nothing here starts a digest operation
// (there is no C_DigestInit) and no functionality module runs behind the stand-in.
// The calls are answered by the SafeNet stand-in's in-memory engine (safenet.jcprov.CryptokiEngine), one
// engine of this library's own, set up from the properties above; the Eracom handles, LongRef and info
// structures share the SafeNet ones' fields, and templates, mechanisms and results are carried across
// by their PKCS#11 numbers.
package eracom_tech.jcprov;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import eracom_tech.jcprov.constants.CKK;
import eracom_tech.jcprov.constants.CKO;
import eracom_tech.jcprov.constants.CKR;
import eracom_tech.jcprov.constants.CK_KEY_TYPE;
import eracom_tech.jcprov.constants.CK_OBJECT_CLASS;
import eracom_tech.jcprov.constants.CK_RV;
import eracom_tech.jcprov.constants.CK_USER_TYPE;
import eracom_tech.jcprov.params.CK_RSA_PKCS_OAEP_PARAMS;
import safenet.jcprov.CryptokiEngine;

public class Cryptoki {
    /** The tokens, sessions and logins of this library, set up from the eracom_tech.jcprov.standin.* properties. */
    private static final CryptokiEngine engine = new CryptokiEngine("eracom_tech.jcprov.standin.", Cryptoki.class);

    private static final Map<Long, CKR> results = byNumber(CKR.class);
    private static final Map<Long, safenet.jcprov.constants.CKA> attributeTypes = byNumber(safenet.jcprov.constants.CKA.class);
    private static final Map<Long, safenet.jcprov.constants.CKM> mechanisms = byNumber(safenet.jcprov.constants.CKM.class);
    private static final Map<Long, safenet.jcprov.constants.CKZ> sources = byNumber(safenet.jcprov.constants.CKZ.class);
    private static final Map<Long, safenet.jcprov.constants.CKO> objectClasses = byNumber(safenet.jcprov.constants.CKO.class);
    private static final Map<Long, safenet.jcprov.constants.CKK> keyTypes = byNumber(safenet.jcprov.constants.CKK.class);

    public static CK_RV C_Initialize(Object pInitArgs) {
        return result(engine.C_Initialize(pInitArgs));
    }

    public static CK_RV C_Finalize(Object pReserved) {
        return result(engine.C_Finalize(pReserved));
    }

    public static CK_RV C_GetInfo(CK_INFO pInfo) {
        return result(engine.C_GetInfo(pInfo));
    }

    public static CK_RV C_GetSlotList(CK_BBOOL tokenPresent, long[] pSlotList, LongRef pulCount) {
        safenet.jcprov.CK_BBOOL present = tokenPresent != null ? new safenet.jcprov.CK_BBOOL(tokenPresent.booleanValue()) : null;
        return result(engine.C_GetSlotList(present, pSlotList, pulCount));
    }

    public static CK_RV C_GetSlotInfo(long slotID, CK_SLOT_INFO pInfo) {
        return result(engine.C_GetSlotInfo(slotID, pInfo));
    }

    public static CK_RV C_GetTokenInfo(long slotID, CK_TOKEN_INFO pInfo) {
        return result(engine.C_GetTokenInfo(slotID, pInfo));
    }

    public static CK_RV C_OpenSession(long slotID, long flags, Object pApplication, Object notify,
            CK_SESSION_HANDLE phSession) {
        return result(engine.C_OpenSession(slotID, flags, pApplication, notify, phSession));
    }

    public static CK_RV C_CloseSession(CK_SESSION_HANDLE hSession) {
        return result(engine.C_CloseSession(hSession));
    }

    public static CK_RV C_GetSessionInfo(CK_SESSION_HANDLE hSession, CK_SESSION_INFO pInfo) {
        return result(engine.C_GetSessionInfo(hSession, pInfo));
    }

    public static CK_RV C_Login(CK_SESSION_HANDLE hSession, CK_USER_TYPE userType, byte[] pPin, long ulPinLen) {
        safenet.jcprov.constants.CK_USER_TYPE user = userType != null
                ? new safenet.jcprov.constants.CK_USER_TYPE(userType.longValue()) : null;
        return result(engine.C_Login(hSession, user, pPin, ulPinLen));
    }

    public static CK_RV C_Logout(CK_SESSION_HANDLE hSession) {
        return result(engine.C_Logout(hSession));
    }

    public static CK_RV C_FindObjectsInit(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE[] pTemplate, long ulCount) {
        safenet.jcprov.CK_ATTRIBUTE[] template = template(pTemplate);
        CK_RV rv = result(engine.C_FindObjectsInit(hSession, template, ulCount));
        templateBack(pTemplate, template);
        return rv;
    }

    public static CK_RV C_FindObjects(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE[] phObject, long ulMaxObjectCount,
            LongRef pulObjectCount) {
        return result(engine.C_FindObjects(hSession, phObject, ulMaxObjectCount, pulObjectCount));
    }

    public static CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE hSession) {
        return result(engine.C_FindObjectsFinal(hSession));
    }

    public static CK_RV C_GetAttributeValue(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE[] pTemplate,
            long ulCount) {
        safenet.jcprov.CK_ATTRIBUTE[] template = template(pTemplate);
        CK_RV rv = result(engine.C_GetAttributeValue(hSession, hObject, template, ulCount));
        templateBack(pTemplate, template);
        return rv;
    }

    public static CK_RV C_EncryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, CK_OBJECT_HANDLE hKey) {
        return result(engine.C_EncryptInit(hSession, mechanism(pMechanism), hKey));
    }

    public static CK_RV C_Encrypt(CK_SESSION_HANDLE hSession, byte[] pData, long ulDataLen, byte[] pEncryptedData,
            LongRef pulEncryptedDataLen) {
        return result(engine.C_Encrypt(hSession, pData, ulDataLen, pEncryptedData, pulEncryptedDataLen));
    }

    public static CK_RV C_DecryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, CK_OBJECT_HANDLE hKey) {
        return result(engine.C_DecryptInit(hSession, mechanism(pMechanism), hKey));
    }

    public static CK_RV C_Decrypt(CK_SESSION_HANDLE hSession, byte[] pEncryptedData, long ulEncryptedDataLen, byte[] pData,
            LongRef pulDataLen) {
        return result(engine.C_Decrypt(hSession, pEncryptedData, ulEncryptedDataLen, pData, pulDataLen));
    }

    public static CK_RV C_Digest(CK_SESSION_HANDLE hSession, byte[] pData, long ulDataLen, byte[] pDigest,
            LongRef pulDigestLen) {
        return result(engine.C_Digest(hSession, pData, ulDataLen, pDigest, pulDigestLen));
    }

    public static CK_RV C_GenerateRandom(CK_SESSION_HANDLE hSession, byte[] pRandomData, long ulRandomLen) {
        return result(engine.C_GenerateRandom(hSession, pRandomData, ulRandomLen));
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // Carrying values to and from the engine

    /** The constants a constants class declares (each has longValue()), by their number. */
    private static <T> Map<Long, T> byNumber(Class<T> constants) {
        Map<Long, T> result = new HashMap<Long, T>();
        try {
            for (Field f : constants.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && constants.isInstance(f.get(null))) {
                    T c = constants.cast(f.get(null));
                    result.put((Long) constants.getMethod("longValue").invoke(c), c);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static CK_RV result(safenet.jcprov.constants.CK_RV rv) {
        return results.get(rv.longValue());
    }

    private static safenet.jcprov.CK_MECHANISM mechanism(CK_MECHANISM m) {
        if (m == null) {
            return null;
        }
        Object parameter = m.pParameter;
        if (parameter instanceof CK_RSA_PKCS_OAEP_PARAMS) {
            CK_RSA_PKCS_OAEP_PARAMS p = (CK_RSA_PKCS_OAEP_PARAMS) parameter;
            safenet.jcprov.params.CK_RSA_PKCS_OAEP_PARAMS e = new safenet.jcprov.params.CK_RSA_PKCS_OAEP_PARAMS(
                    p.hashAlg != null ? mechanisms.get(p.hashAlg.longValue()) : null, p.mgf,
                    p.source != null ? sources.get(p.source.longValue()) : null, p.pSourceData);
            e.ulSourceDataLen = p.ulSourceDataLen;
            parameter = e;
        }
        return new safenet.jcprov.CK_MECHANISM(m.mechanism != null ? mechanisms.get(m.mechanism.longValue()) : null,
                parameter, m.parameterLen);
    }

    /** The template for the engine: same buffers and Long holders, class and key type values as the engine's. */
    private static safenet.jcprov.CK_ATTRIBUTE[] template(CK_ATTRIBUTE[] template) {
        if (template == null) {
            return null;
        }
        safenet.jcprov.CK_ATTRIBUTE[] result = new safenet.jcprov.CK_ATTRIBUTE[template.length];
        for (int i = 0; i < template.length; i++) {
            CK_ATTRIBUTE a = template[i];
            if (a != null) {
                result[i] = new safenet.jcprov.CK_ATTRIBUTE(a.type != null ? attributeTypes.get(a.type.longValue()) : null,
                        value(a.pValue));
                result[i].valueLen = a.valueLen;
            }
        }
        return result;
    }

    private static Object value(Object v) {
        if (v instanceof CKO) {
            return objectClasses.get(((CKO) v).longValue());
        }
        if (v instanceof CK_OBJECT_CLASS) {
            safenet.jcprov.constants.CK_OBJECT_CLASS holder = new safenet.jcprov.constants.CK_OBJECT_CLASS();
            holder.setValue(((CK_OBJECT_CLASS) v).longValue());
            return holder;
        }
        if (v instanceof CKK) {
            return keyTypes.get(((CKK) v).longValue());
        }
        if (v instanceof CK_KEY_TYPE) {
            safenet.jcprov.constants.CK_KEY_TYPE holder = new safenet.jcprov.constants.CK_KEY_TYPE();
            holder.setValue(((CK_KEY_TYPE) v).longValue());
            return holder;
        }
        return v;
    }

    /** Hands the lengths and values the engine wrote back to the caller's template. */
    private static void templateBack(CK_ATTRIBUTE[] template, safenet.jcprov.CK_ATTRIBUTE[] sent) {
        if (template == null) {
            return;
        }
        for (int i = 0; i < template.length; i++) {
            CK_ATTRIBUTE a = template[i];
            safenet.jcprov.CK_ATTRIBUTE e = sent[i];
            if (a == null) {
                continue;
            }
            a.valueLen = e.valueLen;
            Object v = e.pValue;
            if (v instanceof safenet.jcprov.constants.CKO || v instanceof safenet.jcprov.constants.CKK) {
                continue; // the caller's constant, unchanged
            }
            if (v instanceof safenet.jcprov.constants.CK_OBJECT_CLASS) {
                if (!(a.pValue instanceof CK_OBJECT_CLASS) || a.pValue instanceof CKO) {
                    a.pValue = new CK_OBJECT_CLASS();
                }
                ((CK_OBJECT_CLASS) a.pValue).setValue(((safenet.jcprov.constants.CK_OBJECT_CLASS) v).longValue());
            } else if (v instanceof safenet.jcprov.constants.CK_KEY_TYPE) {
                if (!(a.pValue instanceof CK_KEY_TYPE) || a.pValue instanceof CKK) {
                    a.pValue = new CK_KEY_TYPE();
                }
                ((CK_KEY_TYPE) a.pValue).setValue(((safenet.jcprov.constants.CK_KEY_TYPE) v).longValue());
            } else {
                a.pValue = v;
            }
        }
    }
}
