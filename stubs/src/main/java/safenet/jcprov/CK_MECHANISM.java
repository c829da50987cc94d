// Stand-in for SafeNet JCPROV (safenet.jcprov.CK_MECHANISM): a PKCS#11 CK_MECHANISM (mechanism type and
// its parameter, e.g. an IV or a CK_RSA_PKCS_OAEP_PARAMS).
package safenet.jcprov;

import safenet.jcprov.constants.CKM;

public class CK_MECHANISM {
    public CKM mechanism;
    public Object pParameter;
    public long parameterLen;

    public CK_MECHANISM(CKM mechanism, Object pParameter, long parameterLen) {
        this.mechanism = mechanism;
        this.pParameter = pParameter;
        this.parameterLen = parameterLen;
    }

    public CK_MECHANISM(CKM mechanism, Object pParameter) {
        this(mechanism, pParameter, pParameter instanceof byte[] ? ((byte[]) pParameter).length : 0);
    }
}
