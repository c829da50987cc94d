// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.params.KeyParameter): a raw
// symmetric key. It is BouncyCastle's KeyParameter (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto.params;

import cn.wind.smjce.crypto.CipherParameters;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter implements CipherParameters {

    public KeyParameter(byte[] key) {
        super(key);
    }
}
