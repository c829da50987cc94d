// Stand-in for Eracom JCPROV (eracom_tech.jcprov.constants.CK_STATE): a PKCS#11 session state (CK_STATE).
package eracom_tech.jcprov.constants;

public class CK_STATE {
    private final long value;

    CK_STATE(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
