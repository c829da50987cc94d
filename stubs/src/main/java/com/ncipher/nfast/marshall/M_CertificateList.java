// Stand-in for nCipher nFast Java API (com.ncipher.nfast.marshall.M_CertificateList): a list of
// certificates authorising a command; the stand-in hardserver asks for none.
package com.ncipher.nfast.marshall;

public class M_CertificateList {
}
