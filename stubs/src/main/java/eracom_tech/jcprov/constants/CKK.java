// Stand-in for Eracom JCPROV (eracom_tech.jcprov.constants.CKK): PKCS#11 key types (CKK_*), with their
// PKCS#11 numbers.
package eracom_tech.jcprov.constants;

public final class CKK extends CK_KEY_TYPE {
    public static final CKK RSA = new CKK(0x0L);
    public static final CKK DES = new CKK(0x13L);
    public static final CKK DES2 = new CKK(0x14L);
    public static final CKK DES3 = new CKK(0x15L);
    public static final CKK AES = new CKK(0x1FL);

    private CKK(long value) {
        super(value);
    }

    /** The constants are shared, so they are never overwritten. */
    @Override
    public void setValue(long value) {
        throw new UnsupportedOperationException("CKK constants are read-only");
    }
}
