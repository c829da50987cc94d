// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_SESSION_HANDLE): a PKCS#11 session handle, set by
// C_OpenSession.
// Shares its fields with the SafeNet stand-in (safenet.jcprov.CK_SESSION_HANDLE), which the in-memory engine sets.
package eracom_tech.jcprov;

public class CK_SESSION_HANDLE extends safenet.jcprov.CK_SESSION_HANDLE {
    public CK_SESSION_HANDLE() {
    }
}
