// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_SESSION_HANDLE): a PKCS#11 session handle, set by
// C_OpenSession.
package eracom_tech.jcprov;

public class CK_SESSION_HANDLE {
    long value;

    public CK_SESSION_HANDLE() {
    }

    public long longValue() {
        return value;
    }
}
