// Stand-in for Eracom JCPROV (eracom_tech.jcprov.constants.CK_RV): a PKCS#11 return value (CK_RV).
package eracom_tech.jcprov.constants;

public class CK_RV {
    private final long value;

    CK_RV(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    @Override
    public String toString() {
        return "0x" + Long.toHexString(value);
    }
}
