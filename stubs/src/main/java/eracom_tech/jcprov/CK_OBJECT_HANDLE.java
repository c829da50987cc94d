// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_OBJECT_HANDLE): a PKCS#11 object handle, set by
// C_FindObjects.
// Shares its fields with the SafeNet stand-in (safenet.jcprov.CK_OBJECT_HANDLE), which the in-memory engine sets.
package eracom_tech.jcprov;

public class CK_OBJECT_HANDLE extends safenet.jcprov.CK_OBJECT_HANDLE {
    public CK_OBJECT_HANDLE() {
    }
}
