// Stand-in for SafeNet JCPROV (safenet.jcprov.LongRef): an in/out CK_ULONG for Cryptoki calls.
package safenet.jcprov;

public class LongRef {
    public long value;

    public LongRef() {
    }

    public LongRef(long value) {
        this.value = value;
    }
}
