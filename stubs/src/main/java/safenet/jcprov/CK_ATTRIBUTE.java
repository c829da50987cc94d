// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_ATTRIBUTE): a PKCS#11 CK_ATTRIBUTE (type, value,
// value length). As a search template it carries the value to match; for C_GetAttributeValue pValue is
// the buffer (byte[]) or holder (Long, CK_OBJECT_CLASS, CK_KEY_TYPE) the token writes into, and
// valueLen is set to the length written.
package safenet.jcprov;

import safenet.jcprov.constants.CKA;

public class CK_ATTRIBUTE {
    public CKA type;
    public Object pValue;
    public long valueLen;

    public CK_ATTRIBUTE(CKA type, Object pValue) {
        this.type = type;
        this.pValue = pValue;
        if (pValue == null) {
            this.valueLen = 0;
        } else if (pValue instanceof byte[]) {
            this.valueLen = ((byte[]) pValue).length;
        } else {
            this.valueLen = 8; // a CK_ULONG
        }
    }
}
