// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_C_INITIALIZE_ARGS): the C_Initialize arguments (flags,
// e.g. 2 = CKF_OS_LOCKING_OK).
package safenet.jcprov;

public class CK_C_INITIALIZE_ARGS {
    public final long flags;

    public CK_C_INITIALIZE_ARGS(long flags) {
        this.flags = flags;
    }
}
