/*
 * Checks, with only the JCE and BouncyCastle, the byte layouts that AxMxE2EEDpClient and its
 * encrypting streams produce. makeServerKey plays the server: it makes a 1024-bit RSA pair whose
 * public part reaches the client as hex modulus and exponent. rsaOaepDecrypt opens any RSA part
 * with the label that came with it. open02 splits format 02 into key, hash, IV and symmetric text,
 * which the session key and SM tests then check with AES or SM4. The remaining tests cover format
 * 00, streamed file encryption, stream output lengths and format 00 return codes.
 */
package com.galtenex.am.dp.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the device encrypts must open with the plain JCE the way the server's data protection
 * service opens it: RSA/OAEP (SHA-1, MGF1) with the sent label, then the symmetric part.
 */
public class AxMxE2EEDpClientTest {

    /**
     * Lowercase formatting; parseHex reads either case.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * The 16-byte random number, in hex, that open02 and the format 00 test expect to find inside
     * the RSA plaintext.
     */
    private static final String RN = "00112233445566778899AABBCCDDEEFF";

    private static KeyPair kp;
    private static String pk; // "modulus,exponent" in hex, as the server hands it out

    @BeforeClass
    public static void makeServerKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit modulus gives a 128-byte RSA block, which bounds format 00 input as traced in
        // format00ReportsErrorCodes.
        g.initialize(1024);
        kp = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        // BigInteger.toString(16) gives lowercase hex without leading zeros, the form the client
        // must parse.
        pk = pub.getModulus().toString(16) + "," + pub.getPublicExponent().toString(16);
    }

    /**
     * The label must equal the one used to encrypt, since OAEP binds it; any other label makes
     * doFinal throw BadPaddingException.
     */
    private static byte[] rsaOaepDecrypt(byte[] c, byte[] label) throws Exception {
        Cipher ci = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        ci.init(Cipher.DECRYPT_MODE, kp.getPrivate(),
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
        return ci.doFinal(c);
    }

    /** Format 02: 2 | labelLen(1) | label | rsaLen(2) | RSA(key|hash|rn|iv) | symmetric cipher text. */
    private static byte[][] open02(String hex) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(HEX.parseHex(hex));
        assertEquals(2, b.get());
        // Length fields are masked so they read unsigned, which allows a label of up to 255 bytes
        // and an RSA part of up to 65535, read big-endian as ByteBuffer does by default.
        byte[] label = new byte[b.get() & 0xff];
        b.get(label);
        byte[] rsa = new byte[b.getShort() & 0xffff];
        b.get(rsa);
        byte[] sym = new byte[b.remaining()];
        b.get(sym);
        // The RSA plaintext holds a 16-byte key at 0, a 32-byte hash at 16, the 16-byte random
        // number at 48 and a 16-byte IV at 64; the random number is checked here, and the rest is
        // returned as key, hash, IV and symmetric text.
        byte[] inner = rsaOaepDecrypt(rsa, label);
        assertArrayEquals(HEX.parseHex(RN), Arrays.copyOfRange(inner, 48, 64));
        return new byte[][] { Arrays.copyOfRange(inner, 0, 16), Arrays.copyOfRange(inner, 16, 48),
                Arrays.copyOfRange(inner, 64, 80), sym };
    }

    @Test
    public void format00OpensWithOaepAndCarriesDataHashAndRandomNumber() throws Exception {
        // The client returns label hex and cipher hex joined by a colon.
        String[] pc = new AxMxE2EEDpClient().encryptByFormat00("secret text", pk, RN).split(":");
        byte[] pt = rsaOaepDecrypt(HEX.parseHex(pc[1]), HEX.parseHex(pc[0]));
        // The last 48 bytes are the 32-byte SHA-256 and the 16-byte random number, so everything
        // before them is the data.
        byte[] data = Arrays.copyOf(pt, pt.length - 48);
        assertEquals("secret text", new String(data, StandardCharsets.UTF_8));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), Arrays.copyOfRange(pt, data.length, data.length + 32));
        assertArrayEquals(HEX.parseHex(RN), Arrays.copyOfRange(pt, pt.length - 16, pt.length));
    }

    @Test
    public void sessionKeyReachesServerAndDecryptsServerReplies() throws Exception {
        AxMxE2EEDpClient client = new AxMxE2EEDpClient();
        String sk = client.generateSessionKey();
        byte[][] p = open02(client.encryptSessionKey(pk, RN, sk));
        // The hash in the RSA part covers the IV followed by the cipher text, binding the
        // symmetric part to the wrapped key.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(concat(p[2], p[3])), p[1]);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p[0], "AES"), new IvParameterSpec(p[2]));
        // The symmetric part decrypts to the session key itself, compared as raw bytes because sk
        // is hex.
        assertArrayEquals(HEX.parseHex(sk), aes.doFinal(p[3]));

        // the server's reply: protocol | iv | salt | AES(data | SHA-256(salt | data))
        byte[] iv = new byte[16], salt = new byte[16], data = "reply".getBytes(StandardCharsets.UTF_8);
        Arrays.fill(iv, (byte) 7);
        Arrays.fill(salt, (byte) 9);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(concat(salt, data));
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(sk), "AES"), new IvParameterSpec(iv));
        // The leading 1 is the protocol byte, and the fixed IV and salt make the reply
        // reproducible.
        byte[] reply = concat(new byte[] { 1 }, iv, salt, aes.doFinal(concat(data, hash)));
        // The result is salt, data and hash in that order; validateHash recomputes SHA-256 over
        // salt and data and returns the data when it matches.
        byte[] saltDataHash = AxMxE2EEDpClient.decryptUsingSessionKey(sk, HEX.formatHex(reply));
        assertArrayEquals(data, AxMxE2EEDpClient.validateHash(saltDataHash));
        // Index 16 is the first data byte after the 16-byte salt, and flipping its lowest bit must
        // make validateHash answer null.
        saltDataHash[16] ^= 1; // tampered data fails the hash check
        assertNull(AxMxE2EEDpClient.validateHash(saltDataHash));
    }

    @Test
    public void smFormatOpensWithSm4AndSm3() throws Exception {
        // Uses the same format 02 layout, with SM3 for the hash and SM4/CBC for the text; the
        // provider instance is passed directly instead of being registered.
        byte[][] p = open02(new AxMxE2EEDpClient().encryptBySM(pk, RN, "sm message"));
        BouncyCastleProvider bc = new BouncyCastleProvider();
        assertArrayEquals(MessageDigest.getInstance("SM3", bc).digest(concat(p[2], p[3])), p[1]);
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS7Padding", bc);
        sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p[0], "SM4"), new IvParameterSpec(p[2]));
        assertEquals("sm message", new String(sm4.doFinal(p[3]), StandardCharsets.UTF_8));
    }

    @Test
    public void fileIsEncryptedAsTheReturnedStreamIsRead() throws Exception {
        File f = File.createTempFile("plain", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        byte[] out;
        // The stream encrypts as it is read, so readAllBytes drives the whole encryption, and
        // try-with-resources closes it.
        try (DPEncryptInputStream in = new AxMxE2EEDpClient().encrypt(f, "{}", pk, RN, "AES", "AES/CBC/PKCS5Padding", "HmacSHA256")) {
            out = in.readAllBytes();
        }
        // 1 | labelLen(1) | label | rsaLen(2) | RSA(key|hmacKey|rn|iv) | AES cipher text | HMAC-SHA256
        ByteBuffer b = ByteBuffer.wrap(out);
        assertEquals(1, b.get());
        byte[] label = new byte[b.get() & 0xff];
        b.get(label);
        byte[] rsa = new byte[b.getShort() & 0xffff];
        b.get(rsa);
        // In format 1, the first 16 bytes of the RSA plaintext are the AES key and the last 16 are
        // the IV.
        byte[] inner = rsaOaepDecrypt(rsa, label);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(inner, 0, 16, "AES"), new IvParameterSpec(inner, inner.length - 16, 16));
        // The cipher text runs from the end of the RSA part to 32 bytes before the end, where the
        // HMAC-SHA256 tag sits.
        assertEquals("file content", new String(aes.doFinal(out, b.position(), out.length - 32 - b.position()), StandardCharsets.UTF_8));
    }

    @Test
    public void format02OfByteArrayStreamIsCipherTextAndItsDigest() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        // doFormat02Encrypt is called before reading; the output is then the cipher text followed
        // by its 32-byte SHA-256.
        DPEncryptInputStream in = new DPEncryptInputStream("bytes".getBytes(StandardCharsets.UTF_8), HEX.parseHex(RN), key, kp.getPublic(), "AES/CBC/PKCS5Padding");
        in.doFormat02Encrypt();
        byte[] out = in.readAllBytes();
        byte[] ct = Arrays.copyOf(out, out.length - 32);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(ct), Arrays.copyOfRange(out, ct.length, out.length));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is taken from the stream's own symmetric cipher.
        aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in.getSymmetricCipher().cipherParams));
        assertEquals("bytes", new String(aes.doFinal(ct), StandardCharsets.UTF_8));
    }

    @Test
    public void outputLengthOfStreamWithoutSymmetricCipherIsWhatItReads() throws Exception {
        DPEncryptInputStreamBak bak = new DPEncryptInputStreamBak(new ByteArrayInputStream(new byte[5]), HEX.parseHex(RN),
                new SecretKeySpec(new byte[32], "HmacSHA256"), kp.getPublic(), "AES/CBC/PKCS5Padding", "HmacSHA256");
        // With these arguments and five input bytes, this stream reports 0 and yields nothing.
        assertEquals(0, bak.getOutputLength(5));
        assertEquals(0, bak.readAllBytes().length);
        DPEncryptInputStream in = new DPEncryptInputStream(new ByteArrayInputStream(new byte[5]), HEX.parseHex(RN), kp.getPublic(), "SHA-256");
        // This constructor's predicted length must equal the number of bytes it actually yields.
        int length = in.getOutputLength(5);
        assertEquals(in.readAllBytes().length, length);
    }

    @Test
    public void format00ReportsErrorCodes() {
        AxMxE2EEDpClient client = new AxMxE2EEDpClient();
        // 1024-bit key: data + 32 hash + 16 rn may take at most 128 - 2*20 - 2 = 86 bytes
        assertEquals("", client.encryptByFormat00(new String(new char[39]).replace('\0', 'x'), pk, RN));
        // 39 characters plus 32 plus 16 make 87 bytes, one over the limit, so the call answered an
        // empty string and set this code.
        assertEquals(44, client.getRetCode());
        // An empty public key makes the call answer null and set return code 0x2B.
        assertNull(client.encryptByFormat00("x", "", RN));
        assertEquals(0x2B, client.getRetCode());
    }

    private static byte[] concat(byte[]... parts) {
        // Allocates exactly the summed length, so array() returns the parts back to back with no
        // spare bytes.
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(a -> a.length).sum());
        for (byte[] a : parts) {
            b.put(a);
        }
        return b.array();
    }
}
