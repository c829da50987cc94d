// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_OBJECT_HANDLE): a PKCS#11 object handle, set by
// C_FindObjects.
package eracom_tech.jcprov;

public class CK_OBJECT_HANDLE {
    long value;

    public CK_OBJECT_HANDLE() {
    }

    public long longValue() {
        return value;
    }
}
