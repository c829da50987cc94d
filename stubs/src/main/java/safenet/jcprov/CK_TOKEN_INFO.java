// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_TOKEN_INFO): the PKCS#11 CK_TOKEN_INFO filled by
// C_GetTokenInfo.
package safenet.jcprov;

/**
 * Lacks PKCS#11's max-session, PIN-length and utcTime fields.
 */
public class CK_TOKEN_INFO {
    public byte[] label;
    public byte[] manufacturerID;
    public byte[] model;
    public byte[] serialNumber;
    public long flags;
    public long sessionCount;
    public long rwSessionCount;
    public long totalPublicMemory;
    public long freePublicMemory;
    public long totalPrivateMemory;
    public long freePrivateMemory;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;

    public CK_TOKEN_INFO() {
    }
}
