// Stand-in for Eracom JCPROV (eracom_tech.jcprov.params.CK_RSA_PKCS_OAEP_PARAMS): the PKCS#11
// CK_RSA_PKCS_OAEP_PARAMS structure (hash mechanism, MGF, encoding-parameter source and its data).
package eracom_tech.jcprov.params;

import eracom_tech.jcprov.constants.CKM;
import eracom_tech.jcprov.constants.CKZ;

public class CK_RSA_PKCS_OAEP_PARAMS {
    public CKM hashAlg;
    /** CKG_MGF1_* number, e.g. 1 = MGF1 with SHA-1. */
    public long mgf;
    public CKZ source;
    public byte[] pSourceData;
    public long ulSourceDataLen;

    public CK_RSA_PKCS_OAEP_PARAMS(CKM hashAlg, long mgf, CKZ source, byte[] pSourceData) {
        this.hashAlg = hashAlg;
        this.mgf = mgf;
        this.source = source;
        this.pSourceData = pSourceData;
        this.ulSourceDataLen = pSourceData != null ? pSourceData.length : 0;
    }
}
