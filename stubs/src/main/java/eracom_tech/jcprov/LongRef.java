// Stand-in for Eracom JCPROV (eracom_tech.jcprov.LongRef): an in/out CK_ULONG for Cryptoki calls.
package eracom_tech.jcprov;

public class LongRef {
    public long value;

    public LongRef() {
    }

    public LongRef(long value) {
        this.value = value;
    }
}
