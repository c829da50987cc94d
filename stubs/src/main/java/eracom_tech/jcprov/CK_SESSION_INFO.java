// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_SESSION_INFO): the PKCS#11 CK_SESSION_INFO filled by
// C_GetSessionInfo.
// Shares its fields with the SafeNet stand-in (safenet.jcprov.CK_SESSION_INFO), which the in-memory engine fills.
package eracom_tech.jcprov;

public class CK_SESSION_INFO extends safenet.jcprov.CK_SESSION_INFO {
    public CK_SESSION_INFO() {
    }
}
