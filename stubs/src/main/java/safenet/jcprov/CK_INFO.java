// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_INFO): the PKCS#11 CK_INFO filled by C_GetInfo.
package safenet.jcprov;

public class CK_INFO {
    public CK_VERSION cryptokiVersion;
    public byte[] manufacturerID;
    public long flags;
    public byte[] libraryDescription;
    public CK_VERSION libraryVersion;

    public CK_INFO() {
    }
}
