// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.BlockCipher): a block cipher
// engine or mode. The cipher work is done by BouncyCastle (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto;

public interface BlockCipher extends org.bouncycastle.crypto.BlockCipher {
}
