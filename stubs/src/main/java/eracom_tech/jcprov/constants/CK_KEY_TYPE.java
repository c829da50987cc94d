// Stand-in for Eracom JCPROV (eracom_tech.jcprov.constants.CK_KEY_TYPE): a PKCS#11 key type (CK_KEY_TYPE),
// also the holder C_GetAttributeValue fills for CKA_KEY_TYPE.
package eracom_tech.jcprov.constants;

public class CK_KEY_TYPE {
    private long value;

    public CK_KEY_TYPE() {
        this(0L);
    }

    CK_KEY_TYPE(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    /** Written by the stand-in's Cryptoki when it hands back a CKA_KEY_TYPE value. */
    public void setValue(long value) {
        this.value = value;
    }
}
