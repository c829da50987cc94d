// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_OBJECT_HANDLE): a PKCS#11 object handle, set by
// C_FindObjects.
package safenet.jcprov;

public class CK_OBJECT_HANDLE {
    long value;

    public CK_OBJECT_HANDLE() {
    }

    public long longValue() {
        return value;
    }
}
