// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_VERSION): a PKCS#11 CK_VERSION (major.minor).
package safenet.jcprov;

public class CK_VERSION {
    public final byte major;
    public final byte minor;

    CK_VERSION(int major, int minor) {
        this.major = (byte) major;
        this.minor = (byte) minor;
    }
}
