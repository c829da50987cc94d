// Stand-in for SafeNet JCPROV (safenet.jcprov.constants.CKZ): PKCS#11 OAEP encoding-parameter sources
// (CKZ_*), with their PKCS#11 numbers.
package safenet.jcprov.constants;

public final class CKZ {
    public static final CKZ DATA_SPECIFIED = new CKZ(0x1L);

    private final long value;

    private CKZ(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
