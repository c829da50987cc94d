// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CryptokiEx): the informational and search calls, answered
// by the same in-memory tokens as Cryptoki (see there) and returning the PKCS#11 result code.
package eracom_tech.jcprov;

import eracom_tech.jcprov.constants.CK_RV;

public class CryptokiEx {
    public static CK_RV C_GetInfo(CK_INFO pInfo) {
        return Cryptoki.C_GetInfo(pInfo);
    }

    public static CK_RV C_GetSlotList(CK_BBOOL tokenPresent, long[] pSlotList, LongRef pulCount) {
        return Cryptoki.C_GetSlotList(tokenPresent, pSlotList, pulCount);
    }

    public static CK_RV C_GetSlotInfo(long slotID, CK_SLOT_INFO pInfo) {
        return Cryptoki.C_GetSlotInfo(slotID, pInfo);
    }

    public static CK_RV C_GetTokenInfo(long slotID, CK_TOKEN_INFO pInfo) {
        return Cryptoki.C_GetTokenInfo(slotID, pInfo);
    }

    public static CK_RV C_GetSessionInfo(CK_SESSION_HANDLE hSession, CK_SESSION_INFO pInfo) {
        return Cryptoki.C_GetSessionInfo(hSession, pInfo);
    }

    public static CK_RV C_FindObjectsInit(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE[] pTemplate, long ulCount) {
        return Cryptoki.C_FindObjectsInit(hSession, pTemplate, ulCount);
    }

    public static CK_RV C_FindObjects(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE[] phObject, long ulMaxObjectCount,
            LongRef pulObjectCount) {
        return Cryptoki.C_FindObjects(hSession, phObject, ulMaxObjectCount, pulObjectCount);
    }

    public static CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE hSession) {
        return Cryptoki.C_FindObjectsFinal(hSession);
    }

    public static CK_RV C_GetAttributeValue(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE[] pTemplate,
            long ulCount) {
        return Cryptoki.C_GetAttributeValue(hSession, hObject, pTemplate, ulCount);
    }
}
