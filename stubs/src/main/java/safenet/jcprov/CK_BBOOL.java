// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_BBOOL): a PKCS#11 CK_BBOOL.
package safenet.jcprov;

public class CK_BBOOL {
    public static final CK_BBOOL TRUE = new CK_BBOOL(true);

    private final boolean value;

    public CK_BBOOL(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }
}
