// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_INFO): the PKCS#11 CK_INFO filled by C_GetInfo.
// Shares its fields with the SafeNet stand-in (safenet.jcprov.CK_INFO), which the in-memory engine fills.
package eracom_tech.jcprov;

public class CK_INFO extends safenet.jcprov.CK_INFO {
    public CK_INFO() {
    }
}
