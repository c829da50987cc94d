// Stand-in for SafeNet JCPROV (safenet.jcprov.constants.CK_OBJECT_CLASS): a PKCS#11 object class
// (CK_OBJECT_CLASS), also the holder C_GetAttributeValue fills for CKA_CLASS.
package safenet.jcprov.constants;

public class CK_OBJECT_CLASS {
    private long value;

    public CK_OBJECT_CLASS() {
        this(0L);
    }

    CK_OBJECT_CLASS(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    /** Written by the stand-in's Cryptoki when it hands back a CKA_CLASS value. */
    public void setValue(long value) {
        this.value = value;
    }
}
