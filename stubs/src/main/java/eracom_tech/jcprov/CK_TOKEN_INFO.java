// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_TOKEN_INFO): the PKCS#11 CK_TOKEN_INFO filled by
// C_GetTokenInfo.
// Shares its fields with the SafeNet stand-in (safenet.jcprov.CK_TOKEN_INFO), which the in-memory engine fills.
package eracom_tech.jcprov;

public class CK_TOKEN_INFO extends safenet.jcprov.CK_TOKEN_INFO {
    public CK_TOKEN_INFO() {
    }
}
