// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.params.ParametersWithIV): key
// parameters together with an initialisation vector. It is BouncyCastle's ParametersWithIV
// (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto.params;

import cn.wind.smjce.crypto.CipherParameters;

public class ParametersWithIV extends org.bouncycastle.crypto.params.ParametersWithIV implements CipherParameters {

    public ParametersWithIV(CipherParameters parameters, byte[] iv) {
        super(parameters, iv);
    }
}
