// Stand-in for SafeNet JCPROV (safenet.jcprov.constants.CK_USER_TYPE): a PKCS#11 user type
// (CK_USER_TYPE; 0 = CKU_SO, 1 = CKU_USER).
package safenet.jcprov.constants;

public class CK_USER_TYPE {
    private final long value;

    public CK_USER_TYPE(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
