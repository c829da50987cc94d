// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.engines.SM4Engine): the SM4
// block cipher (GB/T 32907), 128-bit key and block. It is BouncyCastle's SM4Engine
// (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto.engines;

import cn.wind.smjce.crypto.BlockCipher;

public class SM4Engine extends org.bouncycastle.crypto.engines.SM4Engine implements BlockCipher {
}
