// Stand-in for the cn.wind.smjce SM4 library (cn.wind.smjce.crypto.paddings.PKCS7Padding): PKCS #7
// block padding. It is BouncyCastle's PKCS7Padding (org.bouncycastle:bcprov-jdk18on).
package cn.wind.smjce.crypto.paddings;

public class PKCS7Padding extends org.bouncycastle.crypto.paddings.PKCS7Padding {
}
