// Stand-in for SafeNet JCPROV (safenet.jcprov.constants.CKS): PKCS#11 session states (CKS_*). Standard
// states carry their PKCS#11 numbers; INVALID_VALUE is a marker outside them.
package safenet.jcprov.constants;

public final class CKS extends CK_STATE {
    public static final CKS RO_PUBLIC_SESSION = new CKS(0x0L);
    public static final CKS RO_USER_FUNCTIONS = new CKS(0x1L);
    public static final CKS RW_PUBLIC_SESSION = new CKS(0x2L);
    public static final CKS RW_USER_FUNCTIONS = new CKS(0x3L);
    public static final CKS RW_SO_FUNCTIONS = new CKS(0x4L);
    /** Marks a state value that is none of the above. */
    public static final CKS INVALID_VALUE = new CKS(0xFFFFFFFFL);

    private CKS(long value) {
        super(value);
    }
}
