// Stand-in for SafeNet JCPROV (safenet.jcprov.constants.CKA): PKCS#11 attribute types. Standard
// attributes carry their PKCS#11 numbers; the vendor extensions take numbers from the vendor-defined
// range (CKA_VENDOR_DEFINED = 0x80000000).
package safenet.jcprov.constants;

public final class CKA {
    public static final CKA CLASS = new CKA(0x0L);
    public static final CKA LABEL = new CKA(0x3L);
    public static final CKA VALUE = new CKA(0x11L);
    public static final CKA CHECK_VALUE = new CKA(0x90L);
    public static final CKA KEY_TYPE = new CKA(0x100L);
    public static final CKA MODULUS = new CKA(0x120L);
    public static final CKA MODULUS_BITS = new CKA(0x121L);
    public static final CKA PUBLIC_EXPONENT = new CKA(0x122L);
    public static final CKA VALUE_LEN = new CKA(0x161L);
    /** Vendor extension: certificate subject as text. */
    public static final CKA SUBJECT_STR = new CKA(0x80000001L);
    /** Vendor extension: certificate serial number as an integer. */
    public static final CKA SERIAL_NUMBER_INT = new CKA(0x80000002L);

    private final long value;

    private CKA(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
