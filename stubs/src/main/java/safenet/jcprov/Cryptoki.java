// Stand-in for SafeNet JCPROV (safenet.jcprov.Cryptoki): the PKCS#11 (Cryptoki) calls of the SafeNet
// HSM library. There is no HSM behind it: the calls are answered by tokens held in memory for the life of
// the process, and the cryptography is done by the JDK's JCE, so data encrypted here decrypts here.
//
// Set-up, read by the first C_Initialize (system properties):
//   safenet.jcprov.standin.tokens             token labels, comma separated, one slot each from slot 0
//                                             (default: one token labelled "standin")
//   safenet.jcprov.standin.keystore           a key store file (PKCS#12, JKS or JCEKS); each AES, DES or
//                                             DESede secret key, RSA private key (with its public key)
//                                             and RSA certificate in it becomes a key object on every
//                                             token, labelled with the entry's PKCS#12 friendly name or
//                                             else its alias
//   safenet.jcprov.standin.keystore.password  the key store's password
//   safenet.jcprov.standin.pin                the user PIN C_Login accepts (unset: any non-empty PIN)
// Secret and private keys are private objects, seen only while the token is logged in; public keys are
// always seen. C_Digest answers CKR_OPERATION_NOT_INITIALIZED: nothing here starts a digest operation
// (there is no C_DigestInit) and no functionality module runs behind the stand-in.
// The calls are answered by CryptokiEngine, one engine of this library's own, set up from the properties above.
package safenet.jcprov;

import safenet.jcprov.constants.CK_RV;
import safenet.jcprov.constants.CK_USER_TYPE;

public class Cryptoki {
    /** The tokens, sessions and logins of this library, set up from the safenet.jcprov.standin.* properties. */
    private static final CryptokiEngine engine = new CryptokiEngine("safenet.jcprov.standin.", Cryptoki.class);

    /**
     * pInitArgs is passed on but never read: the engine always does its own locking, whatever
     * CK_C_INITIALIZE_ARGS flags ask.
     */
    public static CK_RV C_Initialize(Object pInitArgs) {
        return engine.C_Initialize(pInitArgs);
    }

    public static CK_RV C_Finalize(Object pReserved) {
        return engine.C_Finalize(pReserved);
    }

    /**
     * Package-private here, as are C_GetSlotInfo, C_GetTokenInfo and C_GetSessionInfo, unlike
     * JCPROV, where every Cryptoki call is public.
     */
    static CK_RV C_GetInfo(CK_INFO pInfo) {
        return engine.C_GetInfo(pInfo);
    }

    public static CK_RV C_GetSlotList(CK_BBOOL tokenPresent, long[] pSlotList, LongRef pulCount) {
        return engine.C_GetSlotList(tokenPresent, pSlotList, pulCount);
    }

    static CK_RV C_GetSlotInfo(long slotID, CK_SLOT_INFO pInfo) {
        return engine.C_GetSlotInfo(slotID, pInfo);
    }

    static CK_RV C_GetTokenInfo(long slotID, CK_TOKEN_INFO pInfo) {
        return engine.C_GetTokenInfo(slotID, pInfo);
    }

    public static CK_RV C_OpenSession(long slotID, long flags, Object pApplication, Object notify,
            CK_SESSION_HANDLE phSession) {
        return engine.C_OpenSession(slotID, flags, pApplication, notify, phSession);
    }

    public static CK_RV C_CloseSession(CK_SESSION_HANDLE hSession) {
        return engine.C_CloseSession(hSession);
    }

    static CK_RV C_GetSessionInfo(CK_SESSION_HANDLE hSession, CK_SESSION_INFO pInfo) {
        return engine.C_GetSessionInfo(hSession, pInfo);
    }

    public static CK_RV C_Login(CK_SESSION_HANDLE hSession, CK_USER_TYPE userType, byte[] pPin, long ulPinLen) {
        return engine.C_Login(hSession, userType, pPin, ulPinLen);
    }

    public static CK_RV C_Logout(CK_SESSION_HANDLE hSession) {
        return engine.C_Logout(hSession);
    }

    public static CK_RV C_FindObjectsInit(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE[] pTemplate, long ulCount) {
        return engine.C_FindObjectsInit(hSession, pTemplate, ulCount);
    }

    public static CK_RV C_FindObjects(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE[] phObject, long ulMaxObjectCount,
            LongRef pulObjectCount) {
        return engine.C_FindObjects(hSession, phObject, ulMaxObjectCount, pulObjectCount);
    }

    public static CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE hSession) {
        return engine.C_FindObjectsFinal(hSession);
    }

    public static CK_RV C_GetAttributeValue(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE[] pTemplate,
            long ulCount) {
        return engine.C_GetAttributeValue(hSession, hObject, pTemplate, ulCount);
    }

    public static CK_RV C_EncryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, CK_OBJECT_HANDLE hKey) {
        return engine.C_EncryptInit(hSession, pMechanism, hKey);
    }

    public static CK_RV C_Encrypt(CK_SESSION_HANDLE hSession, byte[] pData, long ulDataLen, byte[] pEncryptedData,
            LongRef pulEncryptedDataLen) {
        return engine.C_Encrypt(hSession, pData, ulDataLen, pEncryptedData, pulEncryptedDataLen);
    }

    public static CK_RV C_DecryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, CK_OBJECT_HANDLE hKey) {
        return engine.C_DecryptInit(hSession, pMechanism, hKey);
    }

    public static CK_RV C_Decrypt(CK_SESSION_HANDLE hSession, byte[] pEncryptedData, long ulEncryptedDataLen, byte[] pData,
            LongRef pulDataLen) {
        return engine.C_Decrypt(hSession, pEncryptedData, ulEncryptedDataLen, pData, pulDataLen);
    }

    public static CK_RV C_Digest(CK_SESSION_HANDLE hSession, byte[] pData, long ulDataLen, byte[] pDigest,
            LongRef pulDigestLen) {
        return engine.C_Digest(hSession, pData, ulDataLen, pDigest, pulDigestLen);
    }

    public static CK_RV C_GenerateRandom(CK_SESSION_HANDLE hSession, byte[] pRandomData, long ulRandomLen) {
        return engine.C_GenerateRandom(hSession, pRandomData, ulRandomLen);
    }
}
