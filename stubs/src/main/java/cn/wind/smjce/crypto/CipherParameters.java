// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.CipherParameters): the key
// material handed to a cipher's init. Backed by BouncyCastle (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto;

public interface CipherParameters extends org.bouncycastle.crypto.CipherParameters {
}
