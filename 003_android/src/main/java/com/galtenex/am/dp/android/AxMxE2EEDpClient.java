/*
 * Builds hybrid-encrypted payloads for a server. An RSA public key given as
 * "modulusHex,exponentHex" and a hex server random number are combined with freshly generated
 * symmetric and HMAC keys, and the work is handed to DPEncryptInputStream, OBMUtil or CryptoUtil.
 * The getParam helpers prefer values in the shared paramsJson and fall back to the defaults passed
 * in. Because encrypt(File, ...) replaces paramsJson, it changes what every later call on the same
 * instance reads. The format methods produce hex strings: encryptByFormat00 goes through OBMUtil,
 * the 01 variants stream DPEncryptInputStream output as hex, and the 02 variants frame a version
 * byte, a length-prefixed label, the RSA ciphertext and the symmetric ciphertext. SM4/SM3 and
 * session-key helpers round this out.
 */
package com.galtenex.am.dp.android;

import cn.wind.smjce.crypto.BlockCipher;
import cn.wind.smjce.crypto.BufferedBlockCipher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.CookieList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side class to do E2EE encryption <br>
 * 
 * Example code:
 * <pre>
 *   AxMxE2EEDpClient client = new AxMxE2EEDpClient();
 *   client.encrypt(...);
 * </pre>
 */
public class AxMxE2EEDpClient {

    /**
     * Code carried by DPAndroidException when the File or path overloads of encrypt cannot open
     * their input file.
     */
    public static final int CODE_FILE_ERROR = 10;

    public static final int CODE_CONN_ERROR = 20;

    /**
     * Code carried by DPAndroidException for every other failure raised by this class: encryption,
     * decryption and bad session-key input.
     */
    public static final int CODE_OTHER_ERROR = 999;

    /**
     * Shared lookup table for getParam and getParamAsInt. It starts empty, so every lookup uses
     * its default until encrypt(File, ...) parses new JSON. If that parse fails, the previous
     * object stays in effect.
     */
    private JSONObject paramsJson = new JSONObject();

    /**
     * The public key and random number come from "pk" and "rn" in paramsJson, or from the given
     * strings. The AES key length is symmetricKeyLength clamped to at least 128, and the HMAC key
     * uses the generator's default size.
     */
    public DPEncryptInputStream encrypt(InputStream input, String pubKey, String Rn, String type) {
        // Throws IllegalArgumentException before any key is generated when neither source supplies
        // a usable key.
        RSAPublicKey pk = getParam_PublicKey(pubKey);
        byte[] rn = getParam_RandomNumber(Rn);
        Key encKey = generateSecretKey("AES", getParam_EncryptionKeyLength());
        Key hmacKey = generateSecretKey("HmacSHA256", 0);
        try {
            // Any constructor failure is wrapped so callers only see DPAndroidException from this
            // step.
            return new DPEncryptInputStream(input, rn, encKey, hmacKey, pk, "AES/CBC/Pkcs5Padding", "HmacSHA256");
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt: ", e);
        }
    }

    public DPEncryptInputStream encrypt(byte[] input, String pubKey, String Rn, String type) {
        RSAPublicKey pk = getParam_PublicKey(pubKey);
        byte[] rn = getParam_RandomNumber(Rn);
        Key encKey = generateSecretKey("AES", getParam_EncryptionKeyLength());
        encKey.getEncoded();
        try {
            // The byte-array constructor used here takes only the AES key and the RSA key, with no
            // HMAC key.
            return new DPEncryptInputStream(input, rn, encKey, pk, "AES/CBC/Pkcs5Padding");
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt: ", e);
        }
    }

    public DPEncryptInputStream encryptFormat00(String msg, String pubKey, String Rn, String hashAlgo) {
        RSAPublicKey pk = getParam_PublicKey(pubKey);
        byte[] rn = getParam_RandomNumber(Rn);
        Key encKey = generateSecretKey("AES", getParam_EncryptionKeyLength());
        Key hmacKey = generateSecretKey(getParam_HmacAlgorithm("HmacSHA256"), 0);
        try {
            // The stream is built from the UTF-decoded message bytes, the random number and the
            // public key, with SHA-256 as the hash algorithm name.
            return new DPEncryptInputStream(EncodingUtil.toBytes(msg), rn, pk, "SHA-256");
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt: ", e);
        }
    }

    public DPEncryptInputStream encrypt(byte[] inputBytes, String pubKey, String Rn) {
        RSAPublicKey pk = getParam_PublicKey(pubKey);
        byte[] rn = getParam_RandomNumber(Rn);
        try {
            // Same constructor as encryptFormat00, but no symmetric keys are generated on this
            // path.
            return new DPEncryptInputStream(inputBytes, rn, pk, "SHA-256");
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt: ", e);
        }
    }

    /**
     * Generates all key material locally from dpEncryptParam: a symmetric key, an HMAC key and a
     * whole key pair, of which only the public half is passed on. No server key or random number
     * is involved; rn is 16 fresh random bytes.
     */
    public DPEncryptInputStream prodDPEncrypt(InputStream inputStr, DpEncryptParam dpEncryptParam, String symmetricAlgo, String hmacAlgo) {
        SecretKey symmetricKey = CryptoUtil.generateSecretKey(
                dpEncryptParam.getEncKeyAlgorithm(),
                dpEncryptParam.getEncKeySize(),
                dpEncryptParam.getEncRandomAlgorithm(),
                dpEncryptParam.getEncProvidErname());
        SecretKey hmacKey = CryptoUtil.generateSecretKey(
                dpEncryptParam.getHmacKeyAlgorithm(),
                dpEncryptParam.getHmacKeySize(),
                dpEncryptParam.getHmacRandomAlgorithm(),
                dpEncryptParam.getHmacProvidErname());
        KeyPair keyPair = CryptoUtil.generateKeyPair(
                dpEncryptParam.getKeyPairAlgorithm(),
                dpEncryptParam.getKeyPairSize(),
                dpEncryptParam.getKeyPairRandomAlgorithm(),
                dpEncryptParam.getKeyPairProvidErname());
        byte[] rn = CryptoUtil.getSecureRandomBytes(16);
        try {
            // The defaults apply only when both names are null or empty. If just one is given,
            // e.g. symmetricAlgo "AES/CBC/Pkcs5Padding" with hmacAlgo null, the else branch passes
            // the null through unchanged.
            if ( (symmetricAlgo==null||"".equals(symmetricAlgo)) && (hmacAlgo==null||"".equals(hmacAlgo)) ) {
                // The default MAC name here is HmacSHA512, whichever algorithm dpEncryptParam used
                // to make hmacKey.
                return new DPEncryptInputStream(
                        inputStr,
                        rn, 
                        symmetricKey, 
                        hmacKey, 
                        keyPair.getPublic(),
                        "AES/CBC/Pkcs5Padding",
                        "HmacSHA512");
            }else {
                return new DPEncryptInputStream(
                        inputStr,
                        rn, 
                        symmetricKey, 
                        hmacKey, 
                        keyPair.getPublic(),
                        symmetricAlgo,
                        hmacAlgo);
            }
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt file!", e);
        }
    }

    /**
     * Encrypt a file<br>
     * The security parameters will be obtained from the JSON string. If empty, it will also try to resolve from default public key
     * and random number.
     * @param paramsJsonString JSON string which contains security parameters, may be null for default security parameters
     * @param defaulPkFromServer public key to use if public key is not specified in the parameters. May not be null
     * @param defaulRnFromServer random number to use if random number is not specified in the parameters. May not be null
     * @return a stream which reads out the encrypted data only
     */
    public DPEncryptInputStream encrypt(File file, String paramsJsonString, String defaulPkFromServer, String defaulRnFromServer, String encType, String symmetricAlgo, String hmacAlgo) {
        try {
            // Replaces the instance-wide parameters, so "pk", "rn" and "symmetricKeyLength" in
            // this JSON also affect later calls.
            this.paramsJson = new JSONObject(paramsJsonString);
        } catch (JSONException e1) {
            // On malformed JSON the trace is printed and the earlier paramsJson is used instead.
            e1.printStackTrace();
        }
        // Runs after the JSON is replaced, so JSON values override the server defaults.
        RSAPublicKey pk = getParam_PublicKey(defaulPkFromServer);
        byte[] rn = getParam_RandomNumber(defaulRnFromServer);
        // encType names the KeyGenerator algorithm, and the size is symmetricKeyLength clamped to
        // at least 128 bits.
        Key encKey = generateSecretKey(encType, getParam_EncryptionKeyLength());
        // A key size of 0 makes generateSecretKey use the generator's default length.
        Key hmacKey = generateSecretKey(hmacAlgo, 0);
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file));
        } catch (Exception e) {
            // A file that cannot be opened is reported with CODE_FILE_ERROR, separate from
            // encryption failures.
            throw new DPAndroidException(CODE_FILE_ERROR, "Failed to open file, " + file.getName(), e);
        }
        try {
            DPEncryptInputStream dpEnc = new DPEncryptInputStream(input, rn, encKey, hmacKey, pk, symmetricAlgo, hmacAlgo);
            // Hands ownership of the file stream to the returned DPEncryptInputStream. Nulling it
            // stops the finally block from closing a stream the caller will still read.
            input = null;
            return dpEnc;
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt file, " + file.getName(), e);
        }finally {
            // Reached with input set only when the constructor threw, so the opened file is closed
            // on that failure path.
            if (input!=null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Encrypt a file<br>
     * The security parameters will be obtained from the current parameters. If empty, it will also try to resolve from default public key
     * and random number.
     * @param defaulPkFromServer public key to use if public key is not specified in the parameters. May not be null
     * @param defaulRnFromServer random number to use if random number is not specified in the parameters. May not be null
     * @return a stream which reads out the encrypted data only
     */
    public DPEncryptInputStream encrypt(String file, String defaulPkFromServer, String defaulRnFromServer, String encType, String symmetricAlgo, String hmacAlgo) {
        // Unlike the File overload, this one leaves paramsJson alone and uses whatever an earlier
        // call stored there.
        RSAPublicKey pk = getParam_PublicKey(defaulPkFromServer);
        byte[] rn = getParam_RandomNumber(defaulRnFromServer);
        Key encKey = generateSecretKey(encType, getParam_EncryptionKeyLength());
        Key hmacKey = generateSecretKey(hmacAlgo, 0);
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file));
        } catch (Exception e) {
            throw new DPAndroidException(CODE_FILE_ERROR, "Failed to open file, ", e);
        }
        try {
            DPEncryptInputStream dpEnc = new DPEncryptInputStream(input, rn, encKey, hmacKey, pk, symmetricAlgo, hmacAlgo);
            // Same ownership handoff as the File overload: once the stream is wrapped, finally
            // must not close it.
            input = null;
            return dpEnc;
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt file, ", e);
        }finally {
            if (input!=null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected int getParamAsInt(String name, int defaultValue) {
        // has() tells an absent key apart from a present one. A present but non-numeric value
        // gives optInt's 0 rather than the default.
        int value;
        if (paramsJson.has(name))
            value = paramsJson.optInt(name);
        else
            value = defaultValue;
        return value;
    }

    private int getParam_EncryptionKeyLength(int bit) {
        // Clamping example with bit 128: a stored 256 stays 256, a stored 64 or a non-numeric
        // value (read as 0) becomes 128, and an absent key gives 128.
        int intValue = getParamAsInt("symmetricKeyLength", bit);
        intValue = (intValue < bit) ? bit : intValue;
        return intValue;
    }

    private int getParam_EncryptionKeyLength() {
        return getParam_EncryptionKeyLength(128);
    }

    protected String getParam(String name, String defaultValue) {
        // org.json's optString returns an empty string for a missing key, so absent, empty and
        // whitespace-only values all fall back to the default. The default may itself be null or
        // blank, and callers check for that.
        String value = paramsJson.optString(name);
        if (value == null || value.trim().length() == 0)
            value = defaultValue;
        return value;
    }

    public RSAPublicKey getParam_PublicKey(String defaultValue) {
        // Expects "modulusHex,exponentHex". The split limit of 2 keeps any extra commas in the
        // exponent part, which then fails hex decoding and is reported as invalid.
        String value = getParam("pk", defaultValue);
        if (value == null || value.trim().length() == 0)
            throw new IllegalArgumentException("Public key is not specified");
        String[] modExp = value.split(",", 2);
        if (modExp.length < 2)
            throw new IllegalArgumentException("Specified public key is not in correct format");
        try {
            // BigInteger(1, ...) reads both halves as unsigned big-endian numbers, so a modulus
            // whose top bit is set stays positive. For example, exponent hex "010001" gives 65537.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
                    new BigInteger(1, EncodingUtil.hexBinDecode(modExp[0])),
                    new BigInteger(1, EncodingUtil.hexBinDecode(modExp[1])));
            return (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (Exception e) {
            throw new IllegalArgumentException("Specified public key is invalid", e);
        }
    }
    public Key getParam_PublicKey(String defaultValue,String ss) {
        // Same parsing as the single-argument overload, but returns the key as a plain Key.
        String value = getParam("pk", defaultValue);
        if (value == null || value.trim().length() == 0)
            throw new IllegalArgumentException("Public key is not specified");
        String[] modExp = value.split(",", 2);
        if (modExp.length < 2)
            throw new IllegalArgumentException("Specified public key is not in correct format");
        try {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
                    new BigInteger(1, EncodingUtil.hexBinDecode(modExp[0])),
                    new BigInteger(1, EncodingUtil.hexBinDecode(modExp[1])));
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (Exception e) {
            throw new IllegalArgumentException("Specified public key is invalid", e);
        }
    }

    private byte[] getParam_RandomNumber(String defaultValue) {
        // "rn" from paramsJson wins over defaultValue. A blank result is rejected, and hex
        // decoding errors are wrapped as IllegalArgumentException.
        String value = getParam("rn", defaultValue);
        if (value == null || value.trim().length() == 0)
            throw new IllegalArgumentException("Server random number is not specified");
        try {
            return EncodingUtil.hexBinDecode(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Specified random number is invalid", e);
        }
    }

    private Key generateSecretKey(String algo, int keySize) {
        try {
            // SHA1PRNG is the randomness source for every key made by this helper.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            KeyGenerator keyGen = KeyGenerator.getInstance(algo);
            // A keySize of 0 lets the generator choose its provider default, as the HMAC callers
            // rely on.
            if (keySize==0) {
                keyGen.init(random);
            }else {
                keyGen.init(keySize, random);
            }
            return keyGen.generateKey();

        } catch (Exception e) {
            e.printStackTrace();
            // Failures surface as RuntimeException, not DPAndroidException. Callers invoke this
            // outside their try blocks, so the error is not rewrapped.
            throw new RuntimeException("Failed to generate secret key", e);
        }
    }

    private String getParam_HmacAlgorithm(String defaultValue) {
        // "hashAlgo" from paramsJson is accepted only if Mac.getInstance knows it. Otherwise the
        // default is returned, and the default itself is not checked.
        String value = getParam("hashAlgo", defaultValue);
        try {
            Mac.getInstance(value);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.err.println("Invalid MAC algo, override to default");
            value = defaultValue;
        }
        return value;
    }

    private String getParam_HashAlgorithm(String defaultValue) {
        // Same fallback as getParam_HmacAlgorithm, but the name is validated as a MessageDigest
        // algorithm.
        String value = getParam("hashAlgo", defaultValue);
        try {
            MessageDigest.getInstance(value);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.err.println("Invalid MAC algo, override to default");
            value = defaultValue;
        }
        return value;
    }

    public String getParam_SID(String defaulValue,String rns){	
    	// Decrypts the "esid" parameter. The hex value is split into a 16-byte salt, which also
    	// serves as the IV, and ciphertext. An AES-128 key is derived from the SHA-1 hash of the
    	// random number through PBKDF2, and the decrypted text is parsed as JSON and returned as a
    	// cookie-list string. Every failure, including the IllegalArgumentExceptions thrown
    	// inside, ends up wrapped in a RuntimeException.
    	try {
    		String esidString = getParam("esid", defaulValue);
    		if(esidString == null)
    			throw new IllegalArgumentException("esid is not specified");

    		byte[] iv_esid = EncodingUtil.hexBinDecode(esidString);
    		// Fewer than 16 decoded bytes cannot hold the salt/IV prefix.
    		if(iv_esid.length < 16)
    			throw new IllegalArgumentException("esid is not in the correct format");
    		//extract the iv and esid
    		byte[] salt;
    		byte[] esid;
    		try {
    			// Example: a 48-byte esid gives salt bytes 0–15 and a 32-byte ciphertext starting
    			// at offset 16.
    			salt = subBytes(iv_esid, 0, 16);//iv
    			esid = subBytes(iv_esid, 16, iv_esid.length - 16);//esid
    		} catch (Exception e) {
    			throw new IllegalArgumentException("esid is not in the correct format", e);
    		}
    		//get the hash of rn
    		byte[] rn = this.getParam_RandomNumber(rns);
    		// The random number goes through the same paramsJson-then-default lookup as the
    		// encrypt methods.
    		MessageDigest md = MessageDigest.getInstance("SHA-1");
    		md.update(rn);
    		byte[] rn_hash = md.digest();
    		//get the key to decrypt esid
    		byte[] k = xor(rn_hash,0,new byte[32] /* ESID_KEY_MASK */,0,20);
    		// The Base64 text of the combined bytes becomes the PBKDF2 password.
    		String s = EncodingUtil.base64EncodeAsString(k);

    		SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    		PBEKeySpec pbeKeySpec = new PBEKeySpec(s.toCharArray(), salt, 10000, 128);
    		SecretKey key = keyFac.generateSecret(pbeKeySpec);
    		key = new SecretKeySpec(key.getEncoded(), "AES");

    		Cipher c = Cipher.getInstance("AES/CBC/Pkcs5Padding");
    		// Only the first block-size bytes of the salt (16 for AES) form the IV.
    		IvParameterSpec iv = new IvParameterSpec(salt, 0, c.getBlockSize());
    		c.init(Cipher.DECRYPT_MODE, key, iv);
    		byte[] dsid = c.doFinal(esid);
    		String sid = EncodingUtil.toString(dsid);
    		try {
    			JSONObject json = new JSONObject(sid);
    			// org.json renders the object as name=value pairs separated by ';', the form of a
    			// cookie header.
    			return CookieList.toString(json);
    		} catch (Exception e) {
    			throw new IllegalArgumentException("sid is in invalid format", e);
    		}
    	} catch (Exception e) {
    		throw new RuntimeException("An exception occurred when resolving esid", e);
    	}
    }

    private static byte[] xor(byte[] a, int a_index, byte[] b,int b_index, int length) {
    	// Reads length bytes from each array starting at its index, so both arrays must hold index
    	// + length bytes or an ArrayIndexOutOfBoundsException is thrown.
    	byte[] xor = new byte[length];
    	for(int i = 0; i < length; i++) {
    		xor[i] = (byte)(a[a_index + i] ^ b[b_index + i]);
    	}
    	return xor;
    }

    private static byte[] subBytes(byte[] b, int offset, int length) {
    	// Plain copy. In getParam_SID the earlier check that the input holds at least 16 bytes
    	// keeps the offsets in range.
    	byte[] out = new byte[length];
    	System.arraycopy(b, offset, out, 0, length);
    	return out;
    }

    /**
     * 使用本地OAEP编码和RSA加密，返回 "标签:密文" 形式的十六进制字符串
     */
    public String encryptByFormat00_bak(String pk,byte[] toEncrypt,byte alog){
    	// Produces "labelHex:cipherHex". The 16 random bytes are sent in clear as the label, and
    	// oaepEncode hashes them into the padded block.
    	int iLength = 16;
    	byte[] rnd  = getSecureRandomBytes(iLength);
    	// The label is the hex text of the random bytes, the same value that oaepEncode hashes.
    	String lableStr = new String(EncodingUtil.hexBinEncode(rnd));
    	String EncryptStr = encrypt(pk, rnd, toEncrypt, alog);
    	return lableStr + ":" + EncryptStr;
    }

    private byte[] getSecureRandomBytes(int numBytes) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] ba = new byte[numBytes];
        secureRandom.nextBytes(ba);

        return ba;
    }

    private String encrypt(String publicKeyValue,byte[] rnd,byte[] toEncrypt,byte alog){
    	String[] modExp = publicKeyValue.split(",",2);
    	// The modulus byte length k is half the modulus hex length; for example, 256 hex
    	// characters give k = 128.
    	byte[] encByte = oaepEncode(modExp[0].length() / 2,rnd,toEncrypt,alog);
    	// The arguments go in as exponent then modulus, the reverse of their order in the key
    	// string.
    	byte[] encRel = doRSAEncryption(encByte,modExp[1],modExp[0]);
    	return EncodingUtil.hexBinEncodeAsString(encRel);
    }

    private byte[] oaepEncode(int length,byte[] rnd,byte[] toEncrypt,byte alog){
        // Builds an OAEP-style block of k bytes. DB is the label hash, a run of zero bytes, 0x01
        // and the message. DB is masked with MGF1 of a random seed, the seed is masked with MGF1
        // of the masked DB, and the result is 0x00, the masked seed, then the masked DB.
        SHAx shaxObj = null;
        try {
            shaxObj = new SHAx(alog);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    	int toEncryptLen = toEncrypt.length;
    	// Example with k = 128 and a 32-byte digest: at most 128 − 64 − 2 = 62 message bytes fit.
    	// Longer input returns null.
    	if(toEncryptLen > length - 2*shaxObj.getDigestLen() - 2){
    		String error = "The message to be encrypted is too long";
    		return null;
    	}
    	// For a 10-byte message with k = 128 and hLen = 32, this gives 52 zero bytes, so DB = 32 +
    	// 52 + 1 + 10 = 95 = k − hLen − 1.
    	byte[] zeroByte = fillByteArray(length - toEncryptLen - 2 * shaxObj.getDigestLen() - 2, 0);

    	byte[] rndByte = shaxObj.digest(rnd, rnd.length);
    	byte[] intB1 = fillByteArray(1, 1);
    	byte[] totle = concat(rndByte,zeroByte,intB1,toEncrypt);
    	// The seed is fresh random bytes of digest length, so the same message encodes differently
    	// each time.
    	byte[] rndByte2 = getSecureRandomBytes(shaxObj.getDigestLen());
    	byte[] mgf1Bytes1 = mgf1(rndByte2,length -  shaxObj.getDigestLen() - 1,alog);
    	byte[] xorBytes1 = xorBytes(totle,mgf1Bytes1);
    	byte[] mgf1Bytes2 = mgf1(xorBytes1,shaxObj.getDigestLen(),alog);
    	byte[] xorBytes2 = xorBytes(rndByte2, mgf1Bytes2);
    	byte[] intB0 = fillByteArray(1, 0);
    	// Total length is 1 + hLen + (k − hLen − 1) = k, which keeps the block below the modulus.
    	return concat(intB0,xorBytes2,xorBytes1);
    }
    /**
     * 返回一个指定长度且每个元素为 fillCharacter 的 byte[] 数据
     * @param int byteArrayLength 指定的长度
     * @param int fillCharacter 填充字符
     * @return byte[]
     */
    private byte[] fillByteArray(int byteArrayLength, int fillCharacter)
    {
        // The fill value is cast to a byte, so only its low 8 bits are used.
        byte[] byteArray = new byte[byteArrayLength];

        for (int index = 0; index < byteArrayLength; index++)
        {
            byteArray[index] = (byte) fillCharacter;
        }
        return byteArray;
    }

    private byte[] int2byte(int res) { 
        // Little-endian layout: 0x01020304 becomes {04, 03, 02, 01}.
        byte[] targets = new byte[4]; 
        targets[0] = (byte) (res & 0xff);// 最低位 
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        targets[2] = (byte) ((res >> 16) & 0xff);// 次高位 
        targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets; 
    }

    /**
     * 将两个相同长度的 byte[] 数据每个元素依次进行异或运算
     * @param byteArray1 进行运算的byte[]数据
     * @param byteArray2 进行运算的byte[]数据
     * @return byte[] exclusive(byteArray1[i] ^ byteArray2[i])
     */
    private byte[] xorBytes(byte[] byteArray1, byte[] byteArray2) {
        // The output length follows the first array. The second must be at least as long, and any
        // extra bytes in it are ignored.
        int byteArrayLength = byteArray1.length;
        byte[] resultByteArray = new byte[byteArrayLength];

        for (int index = 0; index < byteArrayLength; index++) {
            resultByteArray[index] = (byte)(byteArray1[index] ^ byteArray2[index]);
        }
        return resultByteArray;
    }

    private byte[] mgf1(byte[] Z, int l,byte alog) {
        // MGF1: hashes Z followed by a 4-byte counter for counter = 0, 1, 2, … and concatenates
        // the hashes until l bytes are filled. Example: l = 95 with a 32-byte hash uses counters
        // 0–2 (96 bytes) and drops the last byte.
        SHAx shaxObj = null;
        try {
            shaxObj = new SHAx(alog);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] cnt = new byte[4];
        byte[] mgfOut = new byte[l];
        byte[] hashOut = null;
        for(int i = 0, outIndex = 0; outIndex < l;i++){
            
            // The counter is big-endian here, the opposite of int2byte's order.
            cnt[0] = (byte) ((i >> 24) & 0xFF);
            cnt[1] = (byte) ((i >> 16) & 0xFF);
            cnt[2] = (byte) ((i >> 8) & 0xFF);
            cnt[3] = (byte) (i & 0xFF);
            byte[] mgfInput = concat(Z, cnt);
            hashOut = shaxObj.digest(mgfInput, mgfInput.length);
            for(int j = 0; j < hashOut.length && outIndex < l;j++, outIndex++ ){
                mgfOut[outIndex] = hashOut[j];
            }
        }
        
        return mgfOut;
    }
    private byte[] doRSAEncryption(byte[] inputDataByteArray,String publicExponentString,String modulusString) {
        // Textbook RSA: the OAEP block is read as an unsigned integer and raised to the exponent
        // modulo the modulus.
        BigInteger modulus = new BigInteger(modulusString,16);
        BigInteger publicExponent = new BigInteger(publicExponentString,16);
        // Exponent hex above 7FFFFFFF makes parseInt throw NumberFormatException, so only
        // int-sized exponents pass this step.
        int intExponent = Integer.parseInt(publicExponentString,16);
        BigInteger.valueOf(intExponent);
        BigInteger inputData = new BigInteger(1,inputDataByteArray);
        BigInteger outputData = inputData.modPow(publicExponent,modulus);
        // toByteArray may be shorter than k, or one byte longer because of a leading zero sign
        // byte.
        return adjustEncryptedDataLength(outputData.toByteArray());
    }

    private byte[] adjustEncryptedDataLength(byte[] encDataArray) {

    	fillByteArray(1, 0);

    	// Round-trips through hex and a positive BigInteger. The result is the minimal big-endian
    	// two's-complement form, with no padding out to the modulus length.
    	String encBtyeStr = EncodingUtil.hexBinEncodeAsString(encDataArray);
    	byte[] en_result = new BigInteger(encBtyeStr,16).toByteArray();

    	return en_result;

    }

    private byte[] concat(byte[]...data){
    	// Copies the parts in argument order. No parts gives an empty array, and a null part
    	// throws NullPointerException.
    	int total = 0;
    	for (byte[] part :data)
    		total += part.length;

    	byte[] output = new byte[total];

    	int index = 0;
    	for(byte[] part:data){
    		System.arraycopy(part,0,output,index,part.length);
    		index += part.length;
    	}
    	return output;
    }

    public String encrypt(String cipherType,String plaintText, String publicKeyValue,String Rn){
    	String encryptResult = "";
    	// Dispatches on an exact string match with these JSON texts. The same JSON with different
    	// spacing or key order matches nothing and yields "".
    	if("{\"hash\":true,\"hashAlgo\":\"SHA-256\"}".equals(cipherType)){
    		encryptResult = encryptByFormat00(plaintText, publicKeyValue, Rn);
    	}else if("{\"symmetric\":true,\"symmetricKeyLength\":128,\"symmetricAlgo\":\"AES\",\"hash\":true,\"hashAlgo\":\"SHA-256\"}".equals(cipherType)){
    		encryptResult = encryptByFormat02(plaintText, publicKeyValue, Rn);
    	}else if("{\"symmetric\":true,\"symmetricKeyLength\":128,\"symmetricAlgo\":\"AES\",\"hash\":true,\"hashAlgo\":\"HmacSHA256\"}".equals(cipherType)){
    		// Only this branch passes "text", so plaintText is encrypted as a string and not
    		// opened as a file path.
    		encryptResult = encryptByFormat01(plaintText, publicKeyValue, Rn,"text");
    	}
    	return encryptResult;
    }
    
    /**
     * 加密文件
     * @param cipherType
     * @param plaintText
     * @param publicKeyValue
     * @param Rn
     * @return
     */
    public List encryptFile(String cipherType,String plaintText, String publicKeyValue,String Rn){
    	// A null encType makes encryptByFormat001 treat plaintText as a file path. The result is a
    	// list of hex chunks, or null on failure.
    	return encryptByFormat001(plaintText,publicKeyValue,Rn,null);
    }
    
    /**
     * 加密文件，结果写入输出流
     * @param cipherType
     * @param plaintText
     * @param publicKeyValue
     * @param Rn
     * @return
     */
    public OutputStream encrypt(String cipherType,String plaintText, String publicKeyValue,String Rn,DataOutputStream dos){
    	// A null encType here also means a file path; the hex output is written into dos.
    	return encryptByFormat01(plaintText,publicKeyValue,Rn,null,dos);
    }

    /**
     * Status of the last OBMUtil-based call. It is set from the error message when key parsing
     * fails and from OBM_EncryptMessage otherwise (0 means success). It persists until the next
     * such call.
     */
    private int retCode;

    public int getRetCode() {
        return retCode;
    }

    private PublicKeyComponentsUtil getPublicKeyComponentsUtil(String publicKey){
        PublicKeyComponentsUtil pkUtil = null;
        try {
            pkUtil = new PublicKeyComponentsUtil(publicKey);
        } catch (EncryptedMessageException e) {
            // The returned null tells callers to stop, and retCode records why.
            retCode = OBMUtil.getErrorCode(e.getMessage());
            pkUtil = null;
        }
        return pkUtil;
    }

    public String encryptByFormat(String publicKeyValue,byte[] toEncrypt) {
        // Returns null if the key cannot be parsed or lacks a modulus or exponent, "" if
        // OBM_EncryptMessage fails, and otherwise "encodingParameter:encryptedMessage".
        PublicKeyComponentsUtil pkExtractor = getPublicKeyComponentsUtil(publicKeyValue);
        if(pkExtractor == null ||
                pkExtractor.getPubModulus() == null ||
                pkExtractor.getPubExponent() == null) {
            return null;
        }

        // Algorithm id passed to OBM_EncryptMessage; all three OBM paths in this class use the
        // same value.
        byte alogId = (byte) 0x12;
        String randomNumber = "";

        OBMUtil obm = new OBMUtil(pkExtractor.getPubExponent(),
                pkExtractor.getPubModulus());
        retCode = obm.OBM_EncryptMessage(toEncrypt, randomNumber, alogId);
        if (retCode == 0) { // 成功
            return (obm.OBM_GetEncodingParameter() + ":" + obm.OBM_GetEncryptedMessage());
        }
        return "";
    }
    
    /**
     * 将明文、明文的SHA-256摘要和随机数拼接
     * 
     * @param plaintText
     * @param Rn
     * @return
     */
    public byte[] concatEncByte(String plaintText,String Rn){
        // Layout: plaintext bytes, their 32-byte SHA-256 hash, then the decoded random number.
        // "abc" with a 16-byte rn gives 3 + 32 + 16 = 51 bytes.
        byte[] plaintByte = EncodingUtil.toBytes(plaintText);
        byte[] rn = EncodingUtil.hexBinDecode(Rn);
        SHA2 sha2Obj = null;
        try {
            sha2Obj = new SHA2("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hashb = sha2Obj.digest(plaintByte);
        return concat(plaintByte, hashb,rn);
    }

    public String encryptByFormat00(String plaintText, String publicKeyValue, String Rn){
        // Same OBM encryption as encryptByFormat, applied to plaintext, hash and random number.
        byte[] toEncrypt = concatEncByte(plaintText,Rn);
        PublicKeyComponentsUtil pkExtractor = getPublicKeyComponentsUtil(publicKeyValue);
        if(pkExtractor == null ||
                pkExtractor.getPubModulus() == null ||
                pkExtractor.getPubExponent() == null) {
            return null;
        }

        byte alogId = (byte) 0x12;
        String randomNumber = "";

        OBMUtil obm = new OBMUtil(pkExtractor.getPubExponent(),
                pkExtractor.getPubModulus());
        retCode = obm.OBM_EncryptMessage(toEncrypt, randomNumber, alogId);
        if (retCode == 0) { // 成功
            return (obm.OBM_GetEncodingParameter() + ":" + obm.OBM_GetEncryptedMessage());
        }
        return "";
    }

    public byte[] concatEncByteNoHash(String plaintText,String Rn){
        byte[] plaintByte = EncodingUtil.toBytes(plaintText);
        byte[] rn = EncodingUtil.hexBinDecode(Rn);
        // Like concatEncByte without the hash: "abc" with a 16-byte rn gives 19 bytes.
        return concat(plaintByte, rn);
    }

    public String encryptByFormat00NoHash(String plaintText, String publicKeyValue, String Rn){
        byte[] toEncrypt = concatEncByteNoHash(plaintText,Rn);
        PublicKeyComponentsUtil pkExtractor = getPublicKeyComponentsUtil(publicKeyValue);
        if(pkExtractor == null ||
                pkExtractor.getPubModulus() == null ||
                pkExtractor.getPubExponent() == null) {
            return null;
        }

        byte alogId = (byte) 0x12;
        String randomNumber = "";

        OBMUtil obm = new OBMUtil(pkExtractor.getPubExponent(),
                pkExtractor.getPubModulus());
        retCode = obm.OBM_EncryptMessage(toEncrypt, randomNumber, alogId);
        if (retCode == 0) { // 成功
            return (obm.OBM_GetEncodingParameter() + ":" + obm.OBM_GetEncryptedMessage());
        }
        return "";
    }

    public String encryptByFormat01(String encryptValue, String pubKey, String Rn, String encType) {
        // Encrypts a string ("text") or a file (any other encType, including null) and returns the
        // encrypted stream as one hex string, or null on any exception. Goes through
        // encrypt(InputStream, ...), so paramsJson's "pk" and "rn" override the arguments.
        StringBuffer res01 = new StringBuffer();
        InputStream in_withcodeFile = null;
        DPEncryptInputStream dpEnc=null;
        try {
            if("text".equals(encType)){
                in_withcodeFile = new ByteArrayInputStream(EncodingUtil.toBytes(encryptValue));
            }else{
                in_withcodeFile = new BufferedInputStream(new FileInputStream(encryptValue));
            }
            dpEnc = encrypt(in_withcodeFile, pubKey, Rn, null);
            int read;
            do {
                read = dpEnc.read();
                if (read<0) {
                    break;
                }
                // Each encrypted byte becomes two hex characters, so n bytes give a 2n-character
                // result.
                res01 = res01.append(new String(EncodingUtil.hexBinEncode(new byte[]{(byte)read}), "UTF-8"));
            } while (read>=0);
            // Closing here and again in finally covers both paths; the finally close also runs
            // when an exception skipped these lines.
            dpEnc.close();    
            in_withcodeFile.close();
            return res01.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
        	if (dpEnc!=null) {
	            try {
	                dpEnc.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
        	}
            if (in_withcodeFile!=null) {
            	try {
            		in_withcodeFile.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
        	
        }
    }
    /**
     * 文件加密，结果按每5000字节分段返回
     * @param encryptValue
     * @param pubKey
     * @param Rn
     * @param encType
     * @return
     */
    public List encryptByFormat001(String encryptValue, String pubKey, String Rn, String encType) {
        // Like encryptByFormat01, but the hex is cut into list entries of 5000 encrypted bytes
        // (10000 hex characters) each.
        InputStream in_withcodeFile = null;
        DPEncryptInputStream dpEnc=null;
        try {
            if("text".equals(encType)){
                in_withcodeFile = new ByteArrayInputStream(EncodingUtil.toBytes(encryptValue));
            }else{
                in_withcodeFile = new BufferedInputStream(new FileInputStream(encryptValue));
            }
            dpEnc = encrypt(in_withcodeFile, pubKey, Rn, null);
            int read;
            int conutNum = 0;
            StringBuffer strBuf = new StringBuffer();
            String tempStr = "";
            List retList = new ArrayList();
            do {
                read = dpEnc.read();
                // The count includes the final −1 read, but the break comes before the modulus
                // check, so only real bytes trigger a chunk.
                conutNum++;
                if (read<0) {
                    break;
                }
                tempStr = new String(EncodingUtil.hexBinEncode(new byte[]{(byte)read}), "UTF-8");
                strBuf.append(tempStr);
                if (conutNum % 5000 == 0) {
                    retList.add(strBuf.toString());
                    strBuf = new StringBuffer();
                }
            } while (read>=0);
            // Always appends the remainder. 12000 bytes give chunks of 5000, 5000 and 2000 bytes;
            // exactly 10000 bytes give two full chunks plus an empty string.
            retList.add(strBuf.toString());
            dpEnc.close();    
            in_withcodeFile.close();
            return retList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if (dpEnc!=null) {
                try {
                    dpEnc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in_withcodeFile!=null) {
                try {
                    in_withcodeFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }
    }



    public OutputStream encryptByFormat01(String encryptValue, String pubKey, String Rn, String encType,DataOutputStream dos) {
        // Writes the hex of each encrypted byte to dos as it is read and returns the same stream,
        // or null on failure. In that case some output may already have been written.
        InputStream in_withcodeFile = null;
        DPEncryptInputStream dpEnc=null;
        try {
            if("text".equals(encType)){
                in_withcodeFile = new ByteArrayInputStream(EncodingUtil.toBytes(encryptValue));
            }else{
                in_withcodeFile = new BufferedInputStream(new FileInputStream(encryptValue));
            }
            dpEnc = encrypt(in_withcodeFile, pubKey, Rn, null);
            int ii = 0;
            int read;
            do {
                read = dpEnc.read();
                if (read<0) {
                    break;
                }
                String temStr = new String(EncodingUtil.hexBinEncode(new byte[]{(byte)read}), "UTF-8");
                // writeBytes keeps the low byte of each char, which is exact for ASCII hex digits.
                dos.writeBytes(temStr);
                ii++;
            } while (read>=0);
            dpEnc.close();    
            in_withcodeFile.close();
            return dos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
        	if (dpEnc!=null) {
	            try {
	                dpEnc.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
        	}
            if (in_withcodeFile!=null) {
            	try {
            		in_withcodeFile.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
        	
        }
    }

    public String encryptByFormat02(String plaintText, String pubKey, String Rn) {
        // Delegates with a 128-bit minimum AES key length.
        return encryptByFormat02(plaintText,pubKey,Rn,128);
    }

    public String encryptByFormat02(String plaintText, String pubKey, String Rn,int bit) {
        // Format 02. The plaintext is AES-CBC encrypted with a fresh key, SHA-256 is taken over IV
        // plus ciphertext, and key, hash, rn and IV are RSA-encrypted through encryptByFormat. The
        // output is "02" followed by hex of label length (1 byte), label, RSA length (2 bytes),
        // RSA ciphertext and symmetric ciphertext.
        byte[] input = EncodingUtil.toBytes(plaintText);
        RSAPublicKey pk = getParam_PublicKey(pubKey);
        byte[] rn = getParam_RandomNumber(Rn);
        // getParam_EncryptionKeyLength raises bit to a larger symmetricKeyLength from paramsJson,
        // but never lowers it.
        Key encKey = generateSecretKey("AES", getParam_EncryptionKeyLength(bit));
        byte[] encKeyRn = encKey.getEncoded();
        try {
            DPEncryptInputStream dpEnc = new DPEncryptInputStream(input, rn, encKey, pk, "AES/CBC/Pkcs5Padding");
            byte[] symText = dpEnc.doSymEnc(input);
            byte[] symText16 = EncodingUtil.hexBinEncode(symText);

            // Read after doSymEnc so it is the IV that actually encrypted symText.
            byte[] ivByte = dpEnc.getSymmetricCipher().cipherParams;

            byte[] symTextAndIv = concat(ivByte, symText);

            SHA2 sha2Obj = null;
            try {
                sha2Obj = new SHA2("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            byte[] hashByte = sha2Obj.digest(symTextAndIv);

            // With a 16-byte AES key, 16-byte rn and 16-byte IV, the RSA input is 16 + 32 + 16 +
            // 16 = 80 bytes.
            byte[] totalByte = concat(encKeyRn, hashByte, rn, ivByte);

            byte alogId = (byte) 0x12;

            String encResult = encryptByFormat(pubKey, totalByte);
            // encryptByFormat answers "labelHex:cipherHex"; the limit of 2 keeps everything after
            // the first colon as ciphertext.
            String[] modExp = encResult.split(":",2);
            String sLable = modExp[0];
            String sEncValue = modExp[1];
            // Decoding then re-encoding puts both parts into EncodingUtil's own hex form before
            // framing.
            byte[] sLableByte = EncodingUtil.hexBinEncode(EncodingUtil.hexBinDecode(sLable));//标签（十六进制）
            byte[] sEncValueByte = EncodingUtil.hexBinEncode(EncodingUtil.hexBinDecode(sEncValue));//RSA密文（十六进制）

            // Lengths count bytes, i.e. half the hex length: a 32-character label gives 16, stored
            // in one byte. The RSA length gets two bytes.
            byte[] sLableByte2 = EncodingUtil.hexBinEncode(DPEncryptInputStream.intToByteArray(sLable.length()/2, 1));//标签长度，1字节
            byte[] sEncValueByte2 = EncodingUtil.hexBinEncode(DPEncryptInputStream.intToByteArray(sEncValue.length()/2, 2));//RSA密文长度，2字节

            byte[] finishByte = concat(sLableByte2,sLableByte,sEncValueByte2,sEncValueByte,symText16);

            // The "02" prefix is the format marker, followed by the framed fields already in hex.
            return "02" + EncodingUtil.toString(finishByte);
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to encrypt: ", e);
        }
    }
    
    /**
     * 生成AES会话密钥, 由client直接调用,返回十六进制编码的字符串
     * @return 十六进制编码的字符串
     */
    public String generateSessionKey() {
    	// 16 random bytes, returned as 32 hex characters.
    	byte[] sessionKey = CryptoUtil.getRandomBytes(16);
    	return EncodingUtil.hexBinEncodeAsString(sessionKey);
    }
    

    /**
     * 由client端使用,利用公钥,对会话密钥进行加密
     * @param publicKey
     * @param randomNumber
     * @param sessionKey 十六进制编码的session key
     * @return 加密后的密钥
     * @throws Exception
     */
    public String encryptSessionKey(String publicKey, String randomNumber, String sessionKey) throws Exception{
    	// The decoded session key is the plaintext. Note the byte[] overload takes publicKey
    	// first, unlike the String overload of encryptByFormat02.
    	return encryptByFormat02(publicKey, randomNumber, EncodingUtil.hexBinDecode(sessionKey));
    }
    
    public String encryptSessionKey(String publicKey, String randomNumber, String sessionKey,int bit) throws Exception{
        // bit sets both the AES key size and the label length inside the byte[] encryptByFormat02.
        return encryptByFormat02(publicKey, randomNumber, EncodingUtil.hexBinDecode(sessionKey),bit);
    }
    

    /**
     * 使用十六进制编码的会话密钥解密十六进制密文, 返回salt与解密数据的拼接
     * @param sessionKey
     * @param cipherText
     * @return
     */
    public static byte[] decryptUsingSessionKey(String sessionKey, String cipherText){
    	
    	// Input layout: 1 protocol byte, 16-byte IV, 16-byte salt, then AES-CBC ciphertext, so 33
    	// bytes is the minimum. An 81-byte input leaves 48 bytes of ciphertext.
    	byte[] cipherTextBin = EncodingUtil.hexBinDecode(cipherText);
    	if(cipherTextBin == null || cipherTextBin.length < 33){
    		throw new DPAndroidException(CODE_OTHER_ERROR,"Input param invalidate.");
    	}
    	
        int textLength = cipherTextBin.length;
        ByteBuffer buffer = ByteBuffer.allocate(textLength);
        buffer.put(cipherTextBin);
        // flip moves the read position back to 0 after filling the buffer, so the fields are read
        // from the start.
        buffer.flip();
        
        buffer.get();//protocol
        byte[] iv = new byte[16];
        buffer.get(iv);
        byte[] salt = new byte[16];
        buffer.get(salt);
        byte[] cipherDataHash = new byte[textLength - 33];
        buffer.get(cipherDataHash);
        
        try {
        	byte[] sessionKeyByte = EncodingUtil.hexBinDecode(sessionKey);    
        	Key key = new SecretKeySpec(sessionKeyByte, "AES");
        	byte[] dataHash = CryptoUtil.decrypt(key, cipherDataHash, "AES/CBC/PKCS5Padding", null, iv);
            // Returns the salt followed by the decrypted bytes, the layout validateHash expects.
            return BinUtil.join(salt, dataHash);
        } catch (Exception e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to decrypt: ", e);
        }
        
    }
    
    /**
     * Expects a 16-byte salt, then data, then a 32-byte SHA-256 of salt plus data. Returns the
     * data on a match and null otherwise. A 70-byte input gives 22 data bytes; fewer than 48 bytes
     * makes the array size negative and throws.
     */
    public static byte[] validateHash(byte[] dataHash) {
    	try {
    		int dataHashLength = dataHash.length;
    		ByteBuffer dataHashBuffer = ByteBuffer.allocate(dataHashLength);
    		dataHashBuffer.put(dataHash);
    		dataHashBuffer.flip();
    		
    		byte[] salt = new byte[16];
    		dataHashBuffer.get(salt);
    		byte[] data = new byte[dataHashLength - 32 - 16];
    		dataHashBuffer.get(data);
    		byte[] hash = new byte[32];
    		dataHashBuffer.get(hash);
    		
    		byte[] holeData = BinUtil.join(salt, data);
    		MessageDigest md = MessageDigest.getInstance("SHA-256");
    		byte[] resultDataHash = md.digest(holeData);
    		boolean validated = BinUtil.compereByteArray(resultDataHash, hash);
    		if(!validated)
    			return null;
    		return data;
		}catch (NoSuchAlgorithmException e) {
            throw new DPAndroidException(CODE_OTHER_ERROR, "Failed to decrypt: ", e);
		}
    }
    
    public String encryptByFormat02(String publicKey, String randomNumber, byte[] plaintText) throws Exception{
    	// Delegates with 128, giving an AES-128 key and a 16-byte label.
    	return encryptByFormat02(publicKey, randomNumber, plaintText,128);
    }
    public String encryptByFormat02(String publicKey, String randomNumber, byte[] plaintText,int bit) throws Exception{
    	KeyFactory kf = KeyFactory.getInstance("RSA");
    	// "0" is prefixed to the exponent hex so odd-length values decode, e.g. "10001" becomes
    	// "010001", or 65537.
    	Key key = kf.generatePublic(
    			new RSAPublicKeySpec(
    					new BigInteger(1,
    							EncodingUtil.hexBinDecode(
    									publicKey.split(",", 2)[0])),
    					new BigInteger(1,
    							EncodingUtil.hexBinDecode("0" + publicKey.split(",", 2)[1]))));
    	// The random label is passed to the RSA encryption call and also written in clear into the
    	// output.
    	byte[] label = CryptoUtil.getSecureRandomBytes(bit/8);
    	byte[] iv = CryptoUtil.getSecureRandomBytes(16);
    	byte[] rn = EncodingUtil.hexBinDecode(randomNumber);
    	SecretKey skey = CryptoUtil.generateRandomAesKey(bit);
    	byte[] encrypted = CryptoUtil.encrypt(skey, plaintText,
    			"AES/CBC/Pkcs5Padding", null, iv);
    	byte[] hash = CryptoUtil.digest("SHA-256",
    			new byte[][] {iv, encrypted});
    	// RSA input is key, SHA-256 hash, rn and IV: 16 + 32 + 16 + 16 = 80 bytes with 128 bits
    	// and a 16-byte rn, well within the 214-byte OAEP-SHA1 limit of a 2048-bit key.
    	byte[] ciphertext = CryptoUtil.encrypt(key,
    			BinUtil.join(skey.getEncoded(), hash, rn, iv),
    			"RSA/ECB/OAEPWithSHA1AndMGF1Padding", null, label);
    	// Frame: 0x02, label length (1 byte), label, RSA ciphertext length (2 bytes), RSA
    	// ciphertext, then AES ciphertext, all hex-encoded.
    	return EncodingUtil.hexBinEncodeAsString(
    			BinUtil.join(
    					new byte[]{2},
    					BinUtil.intToByteArray(label.length, 1), label,
    					BinUtil.intToByteArray(ciphertext.length, 2), ciphertext,
    					encrypted));
    }

    public String encryptBySM(String publicKey,String randomNumber,String data) throws Exception{
        // String.getBytes() uses the platform's default charset.
        return encryptByFormat02_SM(publicKey,randomNumber,data.getBytes());
    }
    
    protected String encryptBySM2(String publicKey,String randomNumber,String data) throws Exception{
        // Same as encryptBySM, but only visible within the package and to subclasses.
        return encryptByFormat02_SM(publicKey,randomNumber,data.getBytes());
    }

    public String encryptByFormat02_SM(String publicKey, String randomNumber, byte[] plaintText) throws Exception{

        //公钥（ModulusString，ExponentStringHex）
        KeyFactory kf = KeyFactory.getInstance("RSA");
        BigInteger bigKey[] = {
                new BigInteger(1,EncodingUtil.hexBinDecode(publicKey.split(",", 2)[0])),
                new BigInteger(1,EncodingUtil.hexBinDecode( "0" + publicKey.split(",",2)[1] ))};
        RSAPublicKeySpec rsa = new RSAPublicKeySpec(bigKey[0],bigKey[1]);

        Key key = kf.generatePublic(rsa);

        byte[] randomNumberArr = EncodingUtil.hexBinDecode(randomNumber);

        byte[] iv = CryptoUtil.getSecureRandomBytes(16);

        //密码标签1
        byte[] skeyByte = CryptoUtil.getSecureRandomBytes(16);
        //密码标签2 : 明文SM4 加密

        byte[] symCipherText = encryptSm4CbcPkcs7(skeyByte,plaintText,iv);


        byte[] dataForHash = BinUtil.join(iv,symCipherText);
        // SM3 covers IV plus ciphertext, so the receiver can check both before decrypting.
        byte[] bHash = CryptoUtil.digest("SM3", dataForHash);
        //密码标签3
        byte[] bAsymPlainText = BinUtil.join(skeyByte, bHash, randomNumberArr, iv);
        //密码标签4
        byte[] label = CryptoUtil.getSecureRandomBytes(16);
        // The label is random per call and travels in clear in the frame below.
        byte[] asymCipherText = CryptoUtil.encrypt(key, bAsymPlainText,"RSA/ECB/OAEPWithSHA1AndMGF1Padding",null,label);

        byte[] cipherText = BinUtil.join(new byte[]{2},BinUtil.intToByteArray(label.length,1),label,BinUtil.intToByteArray(asymCipherText.length,2),asymCipherText, symCipherText );

        String ciphertextString = EncodingUtil.hexBinEncodeAsString(cipherText);

        return ciphertextString;
    }

    public static byte[] encryptSm4CbcPkcs7 (byte[] key,byte[] plaintext,byte[] iv) {

        try {
            // SM4-CBC with PKCS7 padding; key and IV must each be 16 bytes, SM4's key and block
            // size.
            BlockCipher bc = new cn.wind.smjce.crypto.engines.SM4Engine();

            BufferedBlockCipher cipher = new cn.wind.smjce.crypto.paddings.PaddedBufferedBlockCipher (
                    new cn.wind.smjce.crypto.modes.CBCBlockCipher(bc),
                    new cn.wind.smjce.crypto.paddings.PKCS7Padding());

            cipher.init(true, new cn.wind.smjce.crypto.params.ParametersWithIV(
                    new cn.wind.smjce.crypto.params.KeyParameter(key),iv));

            // getOutputSize gives an upper bound; padding always adds 1–16 bytes, so 20 plaintext
            // bytes give 32 and 16 give 32.
            byte[] ciphertext = new byte[cipher.getOutputSize(plaintext.length)];
            int outputLen = cipher.processBytes(plaintext,0,plaintext.length,ciphertext,0);

            outputLen += cipher.doFinal(ciphertext, outputLen);

            // Trims the buffer to the bytes actually produced.
            ciphertext = BinUtil.subBytes(ciphertext, 0, outputLen);
            return ciphertext;
        } catch (Exception e) {
            throw new RuntimeException("Exception in encryptSm4CbcPkcs7, msg=" + e.getMessage(), e);
        }
    }

    /**
     * Inverse of encryptSm4CbcPkcs7. doFinal strips and checks the PKCS7 padding, and bad padding
     * or a wrong key is rethrown as RuntimeException.
     */
    public static byte[] decryptSm4CbcPkcs7 (byte[] key,byte[] ciphertext,byte[] iv) {

        try{
            BlockCipher bc = new cn.wind.smjce.crypto.engines.SM4Engine();

            BufferedBlockCipher cipher = new cn.wind.smjce.crypto.paddings.PaddedBufferedBlockCipher (
                    new cn.wind.smjce.crypto.modes.CBCBlockCipher(bc),
                    new cn.wind.smjce.crypto.paddings.PKCS7Padding());

            cipher.init(false, new cn.wind.smjce.crypto.params.ParametersWithIV(
                    new cn.wind.smjce.crypto.params.KeyParameter(key),iv));

            byte[] plaintext = new byte[cipher.getOutputSize(ciphertext.length)];
            int outputLen = cipher.processBytes(ciphertext, 0, ciphertext.length, plaintext, 0);
            outputLen += cipher.doFinal(plaintext, outputLen);

            plaintext = BinUtil.subBytes(plaintext, 0, outputLen);
            return plaintext;
        } catch (Exception e) {
            throw new RuntimeException("Exception in decryptSm4CbcPkcs7, msg=" + e.getMessage(), e);
        }
    }
}
