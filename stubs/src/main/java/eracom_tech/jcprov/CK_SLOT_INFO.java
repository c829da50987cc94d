// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_SLOT_INFO): the PKCS#11 CK_SLOT_INFO filled by
// C_GetSlotInfo.
// Shares its fields with the SafeNet stand-in (safenet.jcprov.CK_SLOT_INFO), which the in-memory engine fills.
package eracom_tech.jcprov;

public class CK_SLOT_INFO extends safenet.jcprov.CK_SLOT_INFO {
    public CK_SLOT_INFO() {
    }
}
