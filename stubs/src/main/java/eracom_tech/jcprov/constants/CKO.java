// Stand-in for Eracom JCPROV (eracom_tech.jcprov.constants.CKO): PKCS#11 object classes (CKO_*). Standard
// classes carry their PKCS#11 numbers; the vendor extension takes one from the vendor-defined range.
package eracom_tech.jcprov.constants;

public final class CKO extends CK_OBJECT_CLASS {
    public static final CKO CERTIFICATE = new CKO(0x1L);
    public static final CKO PUBLIC_KEY = new CKO(0x2L);
    public static final CKO PRIVATE_KEY = new CKO(0x3L);
    public static final CKO SECRET_KEY = new CKO(0x4L);
    /** Vendor extension: adapter object. */
    public static final CKO ADAPTER = new CKO(0x80000001L);

    private CKO(long value) {
        super(value);
    }

    /** The constants are shared, so they are never overwritten. */
    @Override
    public void setValue(long value) {
        throw new UnsupportedOperationException("CKO constants are read-only");
    }
}
