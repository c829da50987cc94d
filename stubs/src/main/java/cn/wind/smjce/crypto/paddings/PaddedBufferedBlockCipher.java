// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.paddings.PaddedBufferedBlockCipher):
// a buffered block cipher that pads the last block. The work is done by BouncyCastle's
// PaddedBufferedBlockCipher (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto.paddings;

import cn.wind.smjce.crypto.BlockCipher;
import cn.wind.smjce.crypto.BufferedBlockCipher;

public class PaddedBufferedBlockCipher extends BufferedBlockCipher {

    public PaddedBufferedBlockCipher(BlockCipher cipher, PKCS7Padding padding) {
        super(new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(cipher, padding));
    }
}
