/*
 * Converts JSAFE keys to and from marker-framed strings and byte arrays, and derives 3DES keys
 * from a master key to encrypt and decrypt data. Each key component's bytes are read as ISO-8859-1
 * characters and wrapped in begin and end markers, and components are joined with the "sep"
 * marker; parsing splits on that marker and strips the markers by length.
 * getEncodingFormatForAsymmetricKeyData infers the format name from the marker layout, and that
 * name selects the branch in the parse and format methods. Derived keys come from an HMAC/SHA1
 * over the master key and salt, cut to 8 bytes and used in CBC mode with a zero IV. A test routine
 * and thread harness drive round trips over pooled sessions.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_MAC;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import org.apache.regexp.RE;

/**
 * Holds no instance state; the marker strings and algorithm names below are the only shared
 * values, and the nested TestThread is the only type with fields.
 */
public class JSafeAm4Util {
  public static final String ENCRYPT = "encrypt";
  public static final String DECRYPT = "decrypt";
  
  /**
   * Transformation, digest and device names handed to the JSAFE factory methods and JSafeWrapper
   * calls.
   */
  public static final String CRYPTOJ_3DES_CBC_PKCS5PADDING = "3DES_EDE/CBC/PKCS5Padding";
  public static final String CRYPTOJ_MD5 = "MD5";
  public static final String CRYPTOJ_RSA_NOPAD = "RSA/NoPad";
  public static final String CRYPTOJ_RC2 = "RC2";
  public static final String CRYPTOJ_DEVICE_JAVA = "Java";
  public static final String CRYPTOJ_SHA1 = "SHA1";
  
  /**
   * Marker pairs that frame each component; the parse methods cut them off by length, so the text
   * inside them is not checked there, and "sep" contains no regular-expression metacharacters, so
   * RE matches it literally.
   */
  public static final String BEGIN_MODULUS = "bmod";
  public static final String END_MODULUS = "emod";
  public static final String SEPARATE = "sep";
  public static final String BEGIN_MANUF_ID = "bmid";
  public static final String END_MANUF_ID = "emid";
  public static final String BEGIN_INTERNAL_KEY = "bikey";
  public static final String END_INTERNAL_KEY = "eikey";
  public static final String B_PUB_EXP = "bpexp";
  public static final String E_PUB_EXP = "epexp";
  public static final String B_PRI_EXP = "bprExp";
  public static final String E_PRI_EXP = "eprExp";
  public static final String B_PRIME_P = "bprimep";
  public static final String E_PRIME_P = "eprimep";
  public static final String B_PRIME_Q = "bprimeq";
  public static final String E_PRIME_Q = "eprimeq";
  
  public static final String B_PRIME_EXP_P = "bprimeexpp";
  public static final String E_PRIME_EXP_P = "eprimeexpp";
  public static final String B_PRIME_EXP_Q = "bprimeexpq";
  public static final String E_PRIME_EXP_Q = "eprimeexpq";
  
  public static final String B_CRT = "bcrt";
  public static final String E_CRT = "ecrt";
  
  /**
   * Reads the key data without naming a format and expects element 0 to hold the modulus and
   * element 1 the exponent.
   */
  public static String publicKeyToRSAKeyString(JSAFE_PublicKey pubKey) throws Exception {
    
    byte[][] pubKeyData = pubKey.getKeyData();
    return publicKeyDataToRSAKeyString(pubKeyData);
    
  }
  
  /**
   * Builds a hex string made of a zero byte followed by the modulus and then the exponent, each
   * written as a 2-byte big-endian length and its BigInteger bytes. For example, modulus byte 0xC1
   * becomes 193, whose toByteArray is 00 C1 with length 2, and exponent 65537 gives 01 00 01 with
   * length 3, so the result is "00000200C10003010001". Lengths are kept to 16 bits, so the layout
   * fits components of up to 65535 bytes.
   */
  public static String publicKeyDataToRSAKeyString(byte[][] pubKeyData) throws IOException {
    
    byte[] modByte2 = pubKeyData[0];
    byte[] expByte2 = pubKeyData[1];
    
    // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or higher stays positive;
    // toByteArray may then add a 0x00 sign byte, and that byte counts in the written length.
    BigInteger mod = new BigInteger(1, modByte2);
    BigInteger exp = new BigInteger(1, expByte2);
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    baos.write(0);
    
    int i = mod.toByteArray().length;
    baos.write((i & 0xff00) >> 8);
    baos.write(i & 0xff);
    baos.write(mod.toByteArray());
    
    i = exp.toByteArray().length;
    baos.write((i & 0xff00) >> 8);
    baos.write(i & 0xff);
    baos.write(exp.toByteArray());
    
    String hex = bytesToHex(baos.toByteArray());
    
    return hex;
  }
  
  /**
   * Upper-case hex digits, indexed by nibble value 0 to 15.
   */
  private static final byte[] hexLookupTable = "0123456789ABCDEF".getBytes();
  
  /**
   * Emits two characters per byte, high nibble first, so 0x3F gives "3F"; an empty array gives an
   * empty string.
   */
  public static String bytesToHex(byte[] octets) {
    int lengthData = octets.length;
    int lengthEncode = lengthData * 2;
    byte[] encodedData = new byte[lengthEncode];
    
    for (int i = 0; i < lengthData; i++)
    {
      // The mask is applied before the shift so a negative byte does not sign-extend: byte -1 is
      // 0xFF, and 0xFF & 0xF0 shifted right by 4 is 15, which gives 'F'.
      encodedData[(i * 2)] = hexLookupTable[((octets[i] & 0xF0) >> 4)];
      encodedData[(i * 2 + 1)] = hexLookupTable[(octets[i] & 0xF)];
    }
    return new String(encodedData);
  }
  
  /**
   * Returns two components for "RSAPublicKey" or "KeyToken" and null for any other format. For
   * example, "bmodABemodsepbpexpCDepexp" splits into "bmodABemod" and "bpexpCDepexp", and the
   * substrings (4,6) and (5,7) give "AB" and "CD". Fewer than two tokens cause an index exception,
   * tokens past the second are ignored, and a token shorter than its two markers makes substring
   * throw.
   */
  public static byte[][] stringToPublicKeyData(String value, String format) throws Exception {
    if ("RSAPublicKey".equals(format)) {
      
      RE r = new RE(SEPARATE);
      String[] st = r.split(value);
      
      String token1 = st[0];
      // Only the marker lengths are used, so whatever characters sit in the marker positions are
      // dropped unchecked.
      String modulus = token1.substring(BEGIN_MODULUS.length(),
          token1.length() - END_MODULUS.length());
      String token2 = st[1];
      String pubExp = token2.substring(B_PUB_EXP.length(),
          token2.length() - E_PUB_EXP.length());
      
      byte[] pubKeyData0 = stringToBytes(modulus);
      byte[] pubKeyData1 = stringToBytes(pubExp);
      byte[][] pubKeyData = new byte[2][];
      pubKeyData[0] = pubKeyData0;
      pubKeyData[1] = pubKeyData1;
      return pubKeyData;
    }
    else if ("KeyToken".equals(format)) {
      
      RE r = new RE(SEPARATE);
      String[] st = r.split(value);
      
      String token1 = st[0];
      String manfId = token1.substring(BEGIN_MANUF_ID.length(),
          token1.length() - END_MANUF_ID.length());
      String token2 = st[1];
      String iKey = token2.substring(BEGIN_INTERNAL_KEY.length(),
          token2.length() - END_INTERNAL_KEY.length());
      byte[] pubKeyData0 = stringToBytes(manfId);
      byte[] pubKeyData1 = stringToBytes(iKey);
      byte[][] pubKeyData = { pubKeyData0, pubKeyData1 };
      return pubKeyData;
    } else {
      return (byte[][]) null;
    }
  }
  
  /**
   * Repeats the parsing of stringToPublicKeyData rather than calling it, so a change to either
   * string layout has to be made in both methods. An unknown format returns null before any key
   * object is created; otherwise a new key for algo and device receives the two components through
   * the single-argument setKeyData.
   */
  public static JSAFE_PublicKey stringToPublicKey(String value, String format, String algo, String device)
      throws Exception {
    JSAFE_PublicKey publicKey = null;
    
    if ("RSAPublicKey".equals(format)) {
      
      RE r = new RE(SEPARATE);
      String[] st = r.split(value);
      
      String token1 = st[0];
      String modulus = token1.substring(BEGIN_MODULUS.length(),
          token1.length() - END_MODULUS.length());
      String token2 = st[1];
      String pubExp = token2.substring(B_PUB_EXP.length(),
          token2.length() - E_PUB_EXP.length());
      
      byte[] pubKeyData0 = stringToBytes(modulus);
      byte[] pubKeyData1 = stringToBytes(pubExp);
      byte[][] pubKeyData = { pubKeyData0, pubKeyData1 };
      
      publicKey = JSAFE_PublicKey.getInstance(algo, device);
      publicKey.setKeyData(pubKeyData);
    }
    else if ("KeyToken".equals(format)) {
      
      RE r = new RE(SEPARATE);
      String[] st = r.split(value);
      
      String token1 = st[0];
      String manfId = token1.substring(BEGIN_MANUF_ID.length(),
          token1.length() - END_MANUF_ID.length());
      String token2 = st[1];
      String iKey = token2.substring(BEGIN_INTERNAL_KEY.length(),
          token2.length() - END_INTERNAL_KEY.length());
      byte[] pubKeyData0 = stringToBytes(manfId);
      byte[] pubKeyData1 = stringToBytes(iKey);
      
      byte[][] pubKeyData = { pubKeyData0, pubKeyData1 };
      
      publicKey = JSAFE_PublicKey.getInstance(algo, device);
      publicKey.setKeyData(pubKeyData);
    } else {
      return null;
    }
    
    return publicKey;
  }
  
  /**
   * Does no format check of its own: it parses through stringToPrivateKeyData, then passes the
   * format name along with the data to setKeyData.
   */
  public static JSAFE_PrivateKey stringToPrivateKey(String value, String format, String algo, String device)
      throws Exception {
    JSAFE_PrivateKey privateKey = null;
    byte[][] priKeyData = stringToPrivateKeyData(value, format);
    privateKey = JSAFE_PrivateKey.getInstance(algo, device);
    
    privateKey.setKeyData(format, priKeyData);
    return privateKey;
  }
  
  /**
   * The "RSAPrivateKeyCRT" layout needs at least eight tokens, in order: modulus, public exponent,
   * private exponent, prime p, prime q, the two prime exponents, and the bcrt/ecrt component. That
   * order must match privateKeyDataToString and the index order in the returned array.
   */
  public static byte[][] stringToPrivateKeyData(String value, String format) throws Exception {
    if ("RSAPrivateKeyCRT".equals(format)) {
      
      RE r = new RE(SEPARATE);
      String[] st = r.split(value);
      
      String token1 = st[0];
      String modulus = token1.substring(BEGIN_MODULUS.length(),
          token1.length() - END_MODULUS.length());
      String token2 = st[1];
      String pubExp = token2.substring(B_PUB_EXP.length(),
          token2.length() - E_PUB_EXP.length());
      
      String token3 = st[2];
      String priExp = token3.substring(B_PRI_EXP.length(),
          token3.length() - E_PRI_EXP.length());
      String token4 = st[3];
      String primeP = token4.substring(B_PRIME_P.length(),
          token4.length() - E_PRIME_P.length());
      String token5 = st[4];
      String primeQ = token5.substring(B_PRIME_Q.length(),
          token5.length() - E_PRIME_Q.length());
      String token6 = st[5];
      String primeExpP = token6.substring(B_PRIME_EXP_P.length(),
          token6.length() - E_PRIME_EXP_P.length());
      String token7 = st[6];
      String primeExpQ = token7.substring(B_PRIME_EXP_Q.length(),
          token7.length() - E_PRIME_EXP_Q.length());

      String token8 = st[7];
      String crt = token8.substring(B_CRT.length(),
          token8.length() - E_CRT.length());
      
      byte[] priKeyData0 = stringToBytes(modulus);
      byte[] priKeyData1 = stringToBytes(pubExp);
      byte[] priKeyData2 = stringToBytes(priExp);
      byte[] priKeyData3 = stringToBytes(primeP);
      byte[] priKeyData4 = stringToBytes(primeQ);
      byte[] priKeyData5 = stringToBytes(primeExpP);
      byte[] priKeyData6 = stringToBytes(primeExpQ);
      byte[] priKeyData7 = stringToBytes(crt);
      
      byte[][] priKeyData = { priKeyData0, priKeyData1, priKeyData2,priKeyData3,priKeyData4,priKeyData5,priKeyData6,priKeyData7 };
      return priKeyData;
    }
    else if ("KeyToken".equals(format)) {
      
      RE r = new RE(SEPARATE);
      String[] st = r.split(value);
      
      String token1 = st[0];
      String manfId = token1.substring(BEGIN_MANUF_ID.length(),
          token1.length() - END_MANUF_ID.length());
      String token2 = st[1];
      String iKey = token2.substring(BEGIN_INTERNAL_KEY.length(),
          token2.length() - END_INTERNAL_KEY.length());
      byte[] priKeyData0 = stringToBytes(manfId);
      byte[] priKeyData1 = stringToBytes(iKey);
      byte[][] priKeyData = { priKeyData0, priKeyData1 };
      return priKeyData;
    } else {
      return (byte[][]) null;
    }
  }
  
  /**
   * The whole string is the key, with no markers; the format name such as "Clear" goes to
   * setKeyData together with the one-element data array.
   */
  public static JSAFE_SecretKey stringToSymmetricKey(String value, String format, String algo, String device)
      throws Exception {
    JSAFE_SecretKey secretKey = null;
    
    byte[][] keyData = stringToSymmetricKeyData(value, format);
    
    secretKey = JSAFE_SecretKey.getInstance(algo, device);
    secretKey.setKeyData(format, keyData);
    
    return secretKey;
  }
  
  public static byte[][] stringToSymmetricKeyData(String value, String format) throws Exception {
    byte[] key = stringToBytes(value);
    byte[][] keyData = new byte[1][];
    keyData[0] = key;
    
    return keyData;
  }
  
  /**
   * Returns "RSAPublicKey" or "KeyToken" for two tokens and "RSAPrivateKeyCRT" for eight, with
   * every token checked for both its begin and end marker. Any other count or marker layout throws
   * IllegalArgumentException, as does a value that TypeUtil.stringEmpty reports as empty. A
   * "KeyToken" result does not tell a public key from a private one, because both use the same
   * layout.
   */
  public static String getEncodingFormatForAsymmetricKeyData(String value) {
    if (TypeUtil.stringEmpty(value, false))
    {
      throw new IllegalArgumentException("Encoded value is empty");
    }
    
    RE r = new RE(SEPARATE);
    String[] st = r.split(value);
    // The RSA public layout is tested before the KeyToken layout, and a two-token string that
    // matches neither falls through to the final throw.
    if (st.length == 2) {
      if ((st[0].startsWith(BEGIN_MODULUS)) && (st[0].endsWith(END_MODULUS)) && 
          (st[1].startsWith(B_PUB_EXP)) && (st[1].endsWith(E_PUB_EXP)))
      {
        
        return "RSAPublicKey";
      }
      if ((st[0].startsWith(BEGIN_MANUF_ID)) && (st[0].endsWith(END_MANUF_ID)) && 
          (st[1].startsWith(BEGIN_INTERNAL_KEY)) && (st[1].endsWith(END_INTERNAL_KEY)))
      {
        
        return "KeyToken";
      }
    }
    else if (st.length == 8) {
      if ((st[0].startsWith(BEGIN_MODULUS)) && (st[0].endsWith(END_MODULUS)) && 
          (st[1].startsWith(B_PUB_EXP)) && (st[1].endsWith(E_PUB_EXP)) && 
          (st[2].startsWith(B_PRI_EXP)) && (st[2].endsWith(E_PRI_EXP)) && 
          (st[3].startsWith(B_PRIME_P)) && (st[3].endsWith(E_PRIME_P)) && 
          (st[4].startsWith(B_PRIME_Q)) && (st[4].endsWith(E_PRIME_Q)) && 
          (st[5].startsWith(B_PRIME_EXP_P)) && (st[5].endsWith(E_PRIME_EXP_P)) && 
          (st[6].startsWith(B_PRIME_EXP_Q)) && (st[6].endsWith(E_PRIME_EXP_Q)) && 
          (st[7].startsWith(B_CRT)) && (st[7].endsWith(E_CRT)))
      {
        

        return "RSAPrivateKeyCRT";
      }
    }
    
    throw new IllegalArgumentException("Unknown encoding");
  }
  
  /**
   * Inverse of stringToPublicKeyData: key data {0x41}, {0x01,0x00,0x01} gives "bmodAemodsepbpexp"
   * followed by the three exponent characters and "epexp". Any format other than the two handled
   * returns null.
   */
  public static String publicKeyDataToString(byte[][] keyData, String format) throws Exception {
    if ("RSAPublicKey".equals(format)) {
      String ret = BEGIN_MODULUS
          + bytesToString(keyData[0]) + END_MODULUS + SEPARATE + B_PUB_EXP
          + bytesToString(keyData[1]) + E_PUB_EXP;
      
      return ret;
    }
    if ("KeyToken".equals(format)) {
      return BEGIN_MANUF_ID
          + bytesToString(keyData[0]) + END_MANUF_ID + SEPARATE
          + BEGIN_INTERNAL_KEY
          + bytesToString(keyData[1]) + END_INTERNAL_KEY;
    }
    return null;
  }
  
  /**
   * The key is asked for its data in the same format that selects the string layout.
   */
  public static String publicKeyToString(JSAFE_PublicKey key, String format) throws Exception {
    byte[][] keyData = key.getKeyData(format);
    return publicKeyDataToString(keyData, format);
  }
  
  /**
   * Writes the eight CRT components in index order 0 to 7 with a separator between each, which is
   * the token order stringToPrivateKeyData reads back.
   */
  public static String privateKeyDataToString(byte[][] keyData, String format) throws Exception {
    if ("RSAPrivateKeyCRT".equals(format)) {
      return BEGIN_MODULUS + bytesToString(keyData[0]) + END_MODULUS + SEPARATE 
          + B_PUB_EXP + bytesToString(keyData[1]) + E_PUB_EXP + SEPARATE
          + B_PRI_EXP + bytesToString(keyData[2]) + E_PRI_EXP + SEPARATE 
          + B_PRIME_P + bytesToString(keyData[3]) + E_PRIME_P + SEPARATE
          + B_PRIME_Q + bytesToString(keyData[4]) + E_PRIME_Q + SEPARATE
          + B_PRIME_EXP_P + bytesToString(keyData[5]) + E_PRIME_EXP_P + SEPARATE 
          + B_PRIME_EXP_Q + bytesToString(keyData[6]) + E_PRIME_EXP_Q + SEPARATE
          + B_CRT + bytesToString(keyData[7]) + E_CRT;
    }
    if ("KeyToken".equals(format)) {
      return BEGIN_MANUF_ID + bytesToString(keyData[0]) + END_MANUF_ID + SEPARATE
          + BEGIN_INTERNAL_KEY + bytesToString(keyData[1]) + END_INTERNAL_KEY;
    }
    return null;
  }
  
  public static String privateKeyToString(JSAFE_PrivateKey key, String format) throws Exception {
    byte[][] keyData = key.getKeyData(format);
    return privateKeyDataToString(keyData, format);
  }
  
  /**
   * Returns only element 0 of the key data as ISO-8859-1 text with no markers, which is the form
   * stringToSymmetricKey takes back in.
   */
  public static String secretKeyToString(JSAFE_SecretKey key, String format) throws Exception {
    byte[][] keyData = key.getKeyData();
    byte[] value = keyData[0];
    return bytesToString(value);
  }
  
  /**
   * ISO-8859-1 maps each byte value 0 to 255 to the character with the same code, so bytesToString
   * and stringToBytes reverse each other exactly for any bytes; the charset is required on every
   * Java platform, so the catch is not expected to run.
   */
  public static String bytesToString(byte[] bytes) {
    try {
      return new String(bytes, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  public static byte[] stringToBytes(String string) {
    try {
      return string.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Unlike the ISO-8859-1 pair, a caller-chosen charset may not round-trip arbitrary bytes, and
   * any failure, including an unknown charset name, is rethrown as IllegalArgumentException.
   */
  public static String bytesToString2(byte[] bytes, String charset) {
    try {
      return new String(bytes, charset);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  public static byte[] stringToBytes2(String string, String charset) {
    try {
      return string.getBytes(charset);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Reads mKey as ISO-8859-1 text and re-encodes it in the given charset, passes the result
   * through CryptoUtil.DES_fixKeyParity, and derives a key from it. The derived bytes are then
   * decoded in that charset and re-encoded as ISO-8859-1. Under UTF-8, for example, mKey byte 0xE9
   * becomes the two bytes C3 A9 before derivation, and derived bytes the charset cannot decode are
   * altered on the way back. Encrypt and decrypt must therefore pass the same charset to get the
   * same key.
   */
  public static JSAFE_SecretKey generateDerivedKeyAm4(byte[] mKey, byte[] salt, String charsetForExtraTransformation) {
    JSAFE_SecretKey pek_temp = null;
    JSAFE_SecretKey pek = null;
    
    try {
      byte[][] spkKeyData2 = { stringToBytes2(bytesToString(mKey), charsetForExtraTransformation) };
      byte[] fixedParity = CryptoUtil.DES_fixKeyParity(spkKeyData2[0]);
      pek_temp = generateDerivedKey(fixedParity, salt);
      // The derived key bytes are read out here, before the finally block closes pek_temp.
      byte[] pekTempKeyData = pek_temp.getKeyData("Clear")[0];
      
      pek = stringToSymmetricKey(bytesToString2(pekTempKeyData, charsetForExtraTransformation), "Clear", "3DES_EDE", CRYPTOJ_DEVICE_JAVA);
    }
    catch (Exception e) {
      throw new SecurityException("Failed to generate derived key (am4)", e);
    }
    finally {
      // pek_temp is released on both success and failure, while pek is returned open and the
      // caller must close it.
      JSafeWrapper.close(pek_temp);
    }
    return pek;
  }
  
  /**
   * Returns an open 3DES_EDE key on the Java device, built from an HMAC/SHA1 that JSafeWrapper
   * computes with mKey as "Clear" key data and salt as input; the caller must close the key.
   */
  public static JSAFE_SecretKey generateDerivedKey(byte[] mKey, byte[] salt)
  {
    JSAFE_SecretKey hmacKey = null;
    JSAFE_MAC macObject = null;
    
    JSAFE_SecretKey secretKey = null;
    
    try
    {
      byte[] hmac = JSafeWrapper.hmac(JSafeWrapper.Session.JAVA_SESSION, new byte[][] { mKey }, "Clear", "HMAC/SHA1", salt);
      
      // the first 8 bytes of the HMAC become the 3DES key data
      byte[] hmac2 = new byte[8];
      // HMAC/SHA1 yields 20 bytes, so indexes 0 to 7 always exist, and the remaining 12 bytes are
      // dropped.
      for (int i = 0; i < 8; i++) {
        hmac2[i] = hmac[i];
      }
      byte[][] keyData = null;
      keyData = new byte[1][];
      keyData[0] = hmac2;
      secretKey = JSAFE_SecretKey.getInstance("3DES_EDE", CRYPTOJ_DEVICE_JAVA);
      secretKey.setKeyData("Clear", keyData);
      

      return secretKey;
    }
    catch (Exception e) {
      // Any failure, including from the HMAC or key setup, is rethrown as SecurityException with
      // the cause kept.
      throw new SecurityException("Exception occured when constructing derived key", e);
    }
    finally {
      JSafeWrapper.close(macObject);
      JSafeWrapper.close(hmacKey);
    }
  }
  
  /**
   * One 8-byte block of zeros, used as the IV by all four derived-key methods, so the same key,
   * salt and input always produce the same output.
   */
  private static final byte[] AM4_DEFAULT_IV = {0, 0, 0, 0, 0, 0, 0, 0};
  
  /**
   * Base64-decodes the stored key and derives the key through the charset path, then encrypts with
   * 3DES CBC and PKCS5 padding. Output decrypts only with the matching decryptUsingDerivedKey
   * given the same salt and charset.
   */
  public static byte[] encryptUsingDerivedKey(KeyInfoTO.SymmetricKeyInfo keyInfo, byte[] salt, byte[] cleartext, String charsetForExtraTransformation)
  {
    JSAFE_SecretKey pek = null;
    try {
      byte[] decodedKey = EncodingUtil.base64Decode(keyInfo.getEncodedKey());
      pek = generateDerivedKeyAm4(decodedKey, salt, charsetForExtraTransformation);
      return JSafeWrapper.symmetricEncrypt(JSafeWrapper.Session.JAVA_SESSION, pek.getKeyData("Clear"), "Clear", CRYPTOJ_3DES_CBC_PKCS5PADDING, cleartext, AM4_DEFAULT_IV);
    }
    catch (Exception e)
    {
      throw new SecurityException("Failed to encrypt using derived key", e);
    } finally {
      // The key data was already read inside the return expression, so closing pek here does not
      // affect the result.
      JSafeWrapper.close(pek);
    }
  }
  
  /**
   * Mirror of the charset encrypt variant: same key decoding, derivation and IV, with decryption
   * in place of encryption.
   */
  public static byte[] decryptUsingDerivedKey(KeyInfoTO.SymmetricKeyInfo keyInfo, byte[] salt, byte[] ciphertext, String charsetForExtraTransformation) { JSAFE_SecretKey pek = null;
    try {
      byte[] decodedKey = EncodingUtil.base64Decode(keyInfo.getEncodedKey());
      pek = generateDerivedKeyAm4(decodedKey, salt, charsetForExtraTransformation);
      return JSafeWrapper.symmetricDecrypt(JSafeWrapper.Session.JAVA_SESSION, pek.getKeyData("Clear"), "Clear", CRYPTOJ_3DES_CBC_PKCS5PADDING, ciphertext, AM4_DEFAULT_IV);
    }
    catch (Exception e)
    {
      throw new SecurityException("Failed to decrypt using derived key", e);
    } finally {
      JSafeWrapper.close(pek);
    }
  }
  
  /**
   * Skips the charset re-encoding and parity step and derives straight from the decoded key, so
   * its output pairs only with the three-argument decryptUsingDerivedKey.
   */
  public static byte[] encryptUsingDerivedKey(KeyInfoTO.SymmetricKeyInfo keyInfo, byte[] salt, byte[] cleartext) {
    JSAFE_SecretKey pek = null;
    try {
      byte[] decodedKey = EncodingUtil.base64Decode(keyInfo.getEncodedKey());
      pek = generateDerivedKey(decodedKey, salt);
      return JSafeWrapper.symmetricEncrypt(JSafeWrapper.Session.JAVA_SESSION, pek.getKeyData("Clear"), "Clear", CRYPTOJ_3DES_CBC_PKCS5PADDING, cleartext, AM4_DEFAULT_IV);
    }
    catch (Exception e)
    {
      throw new SecurityException("Failed to encrypt using derived key", e);
    } finally {
      JSafeWrapper.close(pek);
    }
  }
  
  /**
   * Mirror of the three-argument encrypt variant; salt and stored key must match those used to
   * encrypt.
   */
  public static byte[] decryptUsingDerivedKey(KeyInfoTO.SymmetricKeyInfo keyInfo, byte[] salt, byte[] ciphertext) {
    JSAFE_SecretKey pek = null;
    try {
      byte[] decodedKey = EncodingUtil.base64Decode(keyInfo.getEncodedKey());
      pek = generateDerivedKey(decodedKey, salt);
      return JSafeWrapper.symmetricDecrypt(JSafeWrapper.Session.JAVA_SESSION, pek.getKeyData("Clear"), "Clear", CRYPTOJ_3DES_CBC_PKCS5PADDING, ciphertext, AM4_DEFAULT_IV);
    }
    catch (Exception e)
    {
      throw new SecurityException("Failed to decrypt using derived key", e);
    } finally {
      JSafeWrapper.close(pek);
    }
  }
  
  
  /**
   * Round-trips a 256-bit AES key through its string form and encrypts and decrypts with both the
   * original and the restored key. It then parses an RSA public key and a KeyToken private key
   * from embedded strings for the session's device, rebuilds both through their string forms, and
   * times RSA PKCS1 encryption and decryption. It compares no results, so only an exception marks
   * a failure, and any exception propagates to the caller.
   */
  private static void test(JSafeWrapper.Session ses) throws Exception{
    SecureRandom random = null;
    SecureRandom random2 = null;
    JSAFE_SecretKey key = null;
    JSAFE_SecretKey key2 = null;
    JSAFE_KeyPair keyPair = null;
    JSAFE_PublicKey pubKey2 = null;
    JSAFE_PrivateKey priKey2 = null;
    try{
      random = JSafeWrapper.getSecureRandom(JSafeWrapper.Session.JAVA_SESSION, "SHA1Random", null);
      String transformation = "AES/CBC/PKCS5Padding";
      key = JSafeWrapper.generateSecretKey(JSafeWrapper.Session.JAVA_SESSION, transformation, 256, random);
      String keyString = secretKeyToString(key, "Clear");
      key2 = stringToSymmetricKey(keyString, "Clear", "AES" , "Java");
      String key2String = secretKeyToString(key2, "Clear");
      
      byte[] originaltext = ("passwordpasswordpasswordpasswordpasswordpasswordpassword").getBytes();
      // Sixteen bytes, matching the AES block size needed for CBC.
      byte[] iv = new byte[]{0, 1, 0, 1, 0, 50, 1, 0, 0, 1, 0, 1, 0, 50, 1, 0};
      byte[] ciphertext = JSafeWrapper.symmetricEncrypt(JSafeWrapper.Session.JAVA_SESSION,
          key.getKeyData("Clear"),
          "Clear",
          transformation,originaltext,iv);
      byte[] cleartext = JSafeWrapper.symmetricDecrypt(JSafeWrapper.Session.JAVA_SESSION,
          key.getKeyData("Clear"),
          "Clear",
          transformation,ciphertext,iv);
      
      ciphertext = JSafeWrapper.symmetricEncrypt(JSafeWrapper.Session.JAVA_SESSION,
          key2.getKeyData("Clear"),
          "Clear",
          transformation,originaltext,iv);
      cleartext = JSafeWrapper.symmetricDecrypt(JSafeWrapper.Session.JAVA_SESSION,
          key2.getKeyData("Clear"),
          "Clear",
          transformation,ciphertext,iv);
      
      // Public and private keys are created on the device of the checked-out session, so the RSA
      // calls below run on that device.
      JSAFE_PublicKey pubKey = stringToPublicKey(bytesToString(EncodingUtil.base64Decode("Ym1vZLolJ2YF5v+CfX8mmLt/T7KqtRKGw1O6bcumxJ/ame8BSJXtzLIsFezU0lQCIGx9mTRZkWyTCM5rVkmtQzi9XwE3eIa6HMrC4zto2d3tDUAApS5ePX08xQ/wW3+Vic0x+rC0d+5ShKZD/8J8Tz+tBymy0RO4oeP8l3F5CvDHA3zLZW1vZHNlcGJwZXhwAQABZXBleHA=")),
          "RSAPublicKey", "RSA", ses.getDevice());
      JSAFE_PrivateKey priKey = stringToPrivateKey(bytesToString(EncodingUtil.base64Decode("Ym1pZUUuAhJxJUTeAHqkFz5sKMTgFRSvOWMsYXViJXMiIZHwMG6jZANyaQDig8H4TTDJSlHYGXWxmqfN2AobyCn0xj6qetaH1Mjrj8Gvz7D1")), 
          "KeyToken", "RSA", ses.getDevice());
      
      
      String pubKeyString = publicKeyToString(pubKey,"RSAPublicKey");
      String priKeyString = privateKeyToString(priKey,"KeyToken");
      pubKey2 = stringToPublicKey(pubKeyString, "RSAPublicKey", "RSA", ses.getDevice());
      priKey2 = stringToPrivateKey(priKeyString, "KeyToken", "RSA", ses.getDevice());

      // Wall-clock milliseconds around a single encryption, printed with the thread name so the
      // output of concurrent threads can be told apart.
      long l = System.currentTimeMillis();
      ciphertext = JSafeWrapper.asymmetricEncrypt(ses,
          pubKey.getKeyData("RSAPublicKey"),
          "RSAPublicKey",
          "RSA/PKCS1Block02Pad",originaltext,random);
      l = System.currentTimeMillis() - l;
      System.out.println(Thread.currentThread().getName() + ": Done encryption in " + l + " ms");
      l = System.currentTimeMillis();
      cleartext = JSafeWrapper.asymmetricDecrypt(ses,
          priKey.getKeyData("KeyToken"),
          "KeyToken",
          "RSA/PKCS1Block02Pad",ciphertext);
      l = System.currentTimeMillis() - l;
      System.out.println(Thread.currentThread().getName() + ":Done decryotion in " + l + " ms");
      
      ciphertext = JSafeWrapper.asymmetricEncrypt(ses,
          pubKey2.getKeyData("RSAPublicKey"),
          "RSAPublicKey",
          "RSA/PKCS1Block02Pad",originaltext,random);
      cleartext = JSafeWrapper.asymmetricDecrypt(ses,
          priKey2.getKeyData("KeyToken"),
          "KeyToken",
          "RSA/PKCS1Block02Pad",ciphertext);
      
      // Encrypts the AES key's string bytes under the restored public key.
      ciphertext = JSafeWrapper.asymmetricEncrypt(ses,
          pubKey2.getKeyData("RSAPublicKey"),
          "RSAPublicKey",
          "RSA/PKCS1Block02Pad",stringToBytes(keyString),random);
     
    }
    finally {
      // Releases the listed key objects whether or not the steps above succeeded.
      JSafeWrapper.close(pubKey2,priKey2,keyPair,key2,key);
    }
  }
  
  /**
   * Worker for main's load run: each pass checks a session out of the shared pool, runs test on
   * it, returns the session, and pauses before the next pass.
   */
  public static class TestThread extends Thread{
    private final JSafeWrapper.SessionPool pool;
    private final CountDownLatch  latch;
    public TestThread(JSafeWrapper.SessionPool pool,CountDownLatch  latch) {
        this.pool = pool;
        this.latch = latch;
    }
    @Override
    public void run() {
      try{
        int i = 0;
        while (i < 10) {
          long l = System.currentTimeMillis();
          JSafeWrapper.Session ses = null;
          // The timing covers only the checkOut call.
          ses = pool.checkOut("<token-pin>".toCharArray());
          l = System.currentTimeMillis() - l;
          System.out.println(Thread.currentThread().getName() + ":Done check out in " + l + " ms");
          try{
            // Throwable is caught so one failed test leaves the thread running, and the finally
            // returns the session to the pool in either case.
            test(ses);
          }catch(Throwable t) {
            t.printStackTrace();
          }
          finally {
            pool.checkIn(ses);
          }
          try {
            // Half-second pause between passes.
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
    
      } finally{
        // Counts down even when run ends by an exception, so main's await is not left waiting on
        // this thread.
        latch.countDown();
      }
    }
  };
  /**
   * Starts 20 TestThreads that share one session pool, lets them run for a minute, closes the
   * pool, and then waits until every thread has counted the latch down.
   */
  public static void main(String[] args) throws Exception{
    
    SystemProperties.getHomeDir();
    
    JSafeWrapper.SessionPool pool = JSafeWrapper.getSessionPool("cryptoki.dll", "eservices1",10,10000L);
    JSafeAm4Util.TestThread ts[] = new JSafeAm4Util.TestThread[20];
    // The count equals the number of threads, so await returns only after all 20 have finished
    // run.
    CountDownLatch  latch = new CountDownLatch(ts.length);
    for (int i = 0; i < ts.length; i++) {
      ts[i] = new JSafeAm4Util.TestThread(pool,latch);
    }
    for (int i = 0; i < ts.length; i++) {
      ts[i].start();
    }
    // Sixty seconds of load, as 1000 ms times 60.
    Thread.sleep(1000 * 60);
    // Closing comes before await, so threads still working at this point run against a closed
    // pool.
    pool.close();
    latch.await();
  }
}
