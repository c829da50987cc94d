// Stand-in for Eracom JCPROV (eracom_tech.jcprov.LongRef): an in/out CK_ULONG for Cryptoki calls.
// Shares its fields with the SafeNet stand-in (safenet.jcprov.LongRef), which the in-memory engine fills.
package eracom_tech.jcprov;

public class LongRef extends safenet.jcprov.LongRef {
    public LongRef() {
    }

    public LongRef(long value) {
        super(value);
    }
}
