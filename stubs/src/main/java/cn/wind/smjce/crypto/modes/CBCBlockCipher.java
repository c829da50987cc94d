// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.modes.CBCBlockCipher): cipher
// block chaining over a block cipher. It is BouncyCastle's CBCBlockCipher
// (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto.modes;

import cn.wind.smjce.crypto.BlockCipher;

public class CBCBlockCipher extends org.bouncycastle.crypto.modes.CBCBlockCipher implements BlockCipher {

    public CBCBlockCipher(BlockCipher cipher) {
        super(cipher);
    }
}
