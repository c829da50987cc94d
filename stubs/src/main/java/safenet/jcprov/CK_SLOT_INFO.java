// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_SLOT_INFO): the PKCS#11 CK_SLOT_INFO filled by
// C_GetSlotInfo.
package safenet.jcprov;

public class CK_SLOT_INFO {
    public byte[] slotDescription;
    public byte[] manufacturerID;
    public long flags;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;

    public CK_SLOT_INFO() {
    }
}
