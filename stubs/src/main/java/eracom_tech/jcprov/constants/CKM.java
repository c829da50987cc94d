// Stand-in for Eracom JCPROV (eracom_tech.jcprov.constants.CKM): PKCS#11 mechanism types (CKM_*), with their
// PKCS#11 numbers.
package eracom_tech.jcprov.constants;

public final class CKM {
    public static final CKM RSA_PKCS_OAEP = new CKM(0x9L);
    public static final CKM DES3_CBC = new CKM(0x133L);
    public static final CKM SHA_1 = new CKM(0x220L);
    public static final CKM AES_CBC_PAD = new CKM(0x1085L);

    private final long value;

    private CKM(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
