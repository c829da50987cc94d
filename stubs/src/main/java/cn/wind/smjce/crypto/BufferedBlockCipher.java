// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.BufferedBlockCipher): runs a
// block cipher over data of any length, holding back partial blocks until doFinal. The work is
// done by a BouncyCastle buffered cipher (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class BufferedBlockCipher {

    protected final org.bouncycastle.crypto.BufferedBlockCipher cipher;

    protected BufferedBlockCipher(org.bouncycastle.crypto.BufferedBlockCipher cipher) {
        this.cipher = cipher;
    }

    public void init(boolean forEncryption, CipherParameters params) {
        cipher.init(forEncryption, params);
    }

    public int getOutputSize(int len) {
        return cipher.getOutputSize(len);
    }

    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        return cipher.processBytes(in, inOff, len, out, outOff);
    }

    public int doFinal(byte[] out, int outOff) throws InvalidCipherTextException {
        return cipher.doFinal(out, outOff);
    }
}
