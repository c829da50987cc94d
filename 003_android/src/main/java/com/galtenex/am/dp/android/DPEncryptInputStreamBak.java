/*
 * Wraps an InputStream and produces a hybrid-encrypted stream from it. The output starts with a
 * header: an RSA-OAEP-encrypted bundle of the symmetric key, the HMAC key, a random number and the
 * IV. The symmetric ciphertext of the wrapped input follows, and then an HMAC tag. The constructor
 * fills the shared byte buffer with the header. read() drains that buffer, and each time it runs
 * empty it calls processNextBlock, which encrypts one cipher-block-sized chunk and appends it. The
 * last, short chunk is finalized and followed by the tag. The MAC covers the IV and then every
 * ciphertext chunk in order.
 */
package com.galtenex.am.dp.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class DPEncryptInputStreamBak extends InputStream
{
	private final InputStream input;
	private final CipherAndParams symmetricCipher;
    private final CipherAndParams asymmetricCipher;
    private final Mac mac;
    /**
     * Holds output bytes not yet returned by read(). It starts with the header and is grown by
     * addToBuffer when a part does not fit.
     */
    private byte[] buffer = new byte[1024];
    /**
     * Stays an empty array until processNextBlock handles the final short chunk, then holds the
     * tag that was also appended to the output.
     */
    private byte[] hmac = new byte[] {};
    /**
     * bufferSize is the count of valid bytes in buffer, and readIndex is the next one read()
     * returns. Both are reset to 0 before each new chunk is appended.
     */
    private int bufferSize = 0;
    private int readIndex = 0;
    private int headerLength = 0;
    /**
     * Set once the wrapped input returns -1. read() only reports end of stream after the remaining
     * buffered bytes are drained.
     */
    private boolean isEOF = false;
    public static final byte VERSION = 1;
    
    // DPEncryptInputStream 생성자 - 대칭키와 HMAC 키를 공개키로 암호화한 헤더를 만든다
    public DPEncryptInputStreamBak(InputStream input, byte[] randomNumber, Key symmetricKey, Key hmacKey,
                                PublicKey publicKey, String symmetricCipherTransform, String macAlgorithm) throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException
    {
    	this.input = input;
    	this.symmetricCipher = createSymmetricCipher(symmetricKey, symmetricCipherTransform);
        this.asymmetricCipher = createAsymmetricCipher(publicKey);
        this.mac = createMac(hmacKey, macAlgorithm);
        // Key, HMAC key, random number and the 16 IV bytes are joined with no length fields, so a
        // reader must already know each part's size.
        byte[] asymPlainText = concat(symmetricKey.getEncoded(), hmacKey.getEncoded(), randomNumber, symmetricCipher.cipherParams);
        byte[] asymCipherText = asymmetricEncrypt(asymPlainText, 0, asymPlainText.length);
        // Header layout: version byte, label length byte (16), the OAEP label in the clear, a
        // 2-byte big-endian ciphertext length, then the RSA ciphertext. For example, a 2048-bit
        // key with one RSA block gives 1+1+16+2+256 = 276 bytes.
        addToBuffer(new byte[] {VERSION, (byte) asymmetricCipher.cipherParams.length}, asymmetricCipher.cipherParams, intToByteArray(asymCipherText.length,2), asymCipherText);
        // Recorded before any payload is appended, so getOutputLength can add the header size to
        // the payload size.
        headerLength = bufferSize;
    	// Starts the MAC with the IV bytes, so the final tag binds the IV as well as every
    	// ciphertext chunk.
    	hmac(symmetricCipher.cipherParams);
    }
    
    // DPEncryptInputStream 생성자 - 대칭 암호 없이 공개키 암호와 HMAC만 준비한다
    public DPEncryptInputStreamBak(InputStream input, byte[] randomNumber, Key hmacKey,
            PublicKey publicKey, String symmetricCipherTransform, String macAlgorithm) throws NoSuchAlgorithmException,
		    NoSuchPaddingException,
		    InvalidKeyException,
		    InvalidAlgorithmParameterException
	{
    	this.input = input;
    	this.symmetricCipher = null;
    	this.asymmetricCipher = createAsymmetricCipher(publicKey);
    	this.mac = createMac(hmacKey, macAlgorithm);
    	// No symmetric cipher here, so read() ends at once and getOutputLength counts only the
    	// header; bufferSize is 0, so headerLength is 0.
    	headerLength = bufferSize;
    }
    
    // 입력 길이에 대한 전체 출력 길이(헤더 + 암호문 + HMAC)를 계산하는 함수
    public int getOutputLength(int inputLength)
    {
    int length = headerLength;
    if (symmetricCipher == null) return length; // no payload without a symmetric cipher, as in read()
	// Adds the padded ciphertext size. For example, 100 input bytes with a 16-byte block and PKCS5
	// padding give 112, and 96 bytes also give 112 because a full padding block is added.
	length += symmetricCipher.cipher.getOutputSize(inputLength);
    length += mac.getMacLength();
    return length;
    }
    
    private byte[] concat(byte[]... data)
    {
        int total = 0;
        for(byte[] part : data)
        {
            total += part.length;
        }
        byte[] output = new byte[total];
        int index = 0;
        for(byte[] part : data)
        {
            System.arraycopy(part, 0, output, index, part.length);
            index += part.length;
        }
        return output;
    }
    
    // Int 자료를 byte[] 자료로 만들어주는 함수
    public final static byte[] intToByteArray(int value, int numOfBytes)
    {
    	// Writes the low numOfBytes bytes of value in big-endian order, and higher bytes are
    	// dropped. For example, 256 in 2 bytes gives {0x01, 0x00}, and 70000 (0x11170) gives
    	// {0x11, 0x70}.
    	byte[] out = new byte[numOfBytes];
    	for (int i = numOfBytes-1; i >= 0; i--) {
    	     out[numOfBytes-1-i] = (byte) (value >>> (i * 8));
    	  }
    	return out;
    }
    
    // Cipher 알고리즘 클래스
    public static class CipherAndParams
    {
        /**
         * Pairs an initialized cipher with the random bytes it was set up with (IV or OAEP label).
         * maxInputBlockSize is the largest plaintext chunk given to it in one call.
         */
        final Cipher cipher;
        final byte[] cipherParams;
        final int maxInputBlockSize;

        public CipherAndParams(Cipher cipher, byte[] cipherParams, int maxInputBlockSize)
        {
            this.cipher = cipher;
            this.cipherParams = cipherParams;
            this.maxInputBlockSize = maxInputBlockSize;
        }
    }
    
    private void addToBuffer(byte[]... data)
    {
        for(byte[] part : data)
        {
            // Grows to exactly the size needed and copies only the valid bytes. The buffer is
            // never shrunk.
            if(bufferSize + part.length > buffer.length)
            {
                byte[] newBuffer = new byte[bufferSize + part.length];
                System.arraycopy(buffer, 0, newBuffer, 0, bufferSize);
                buffer = newBuffer;
            }
            System.arraycopy(part, 0, buffer, bufferSize, part.length);
            bufferSize += part.length;
        }
    }
    
    // 공개키 블록 크기 단위로 나누어 암호화한다
    private byte[] asymmetricEncrypt(byte[] plaintext, int offset, int length)
    {
        {
            // The first pass only sizes the output by summing getOutputSize per chunk. The second
            // pass encrypts each chunk with its own doFinal into that array. For example, with a
            // 2048-bit key the chunk limit is 214, so 300 bytes become chunks of 214 and 86, each
            // giving 256 bytes, 512 in total. The do-while runs once even for zero-length input.
            int inputIndex = 0;
            int outputLength = 0;
            do
            {
                int blockLength = length - inputIndex;
                if (blockLength > asymmetricCipher.maxInputBlockSize)
                {
                    blockLength = asymmetricCipher.maxInputBlockSize;
                }
                outputLength += asymmetricCipher.cipher.getOutputSize(blockLength);
                inputIndex += blockLength;
            }
            while (inputIndex < length);
            inputIndex = 0;
            byte[] ciphertext = new byte[outputLength];
            int outputIndex = 0;
            try
            {
                do
                {
                    int blockLength = length - inputIndex;
                    if (blockLength > asymmetricCipher.maxInputBlockSize)
                    {
                        blockLength = asymmetricCipher.maxInputBlockSize;
                    }
                    outputIndex += asymmetricCipher.cipher.doFinal(plaintext, offset + inputIndex, blockLength, ciphertext, outputIndex);
                    inputIndex += blockLength;
                }
                while (inputIndex < length);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Failed to encrypt (asymmetric)", e);
            }
            return ciphertext;
        }
    }
    
    private byte[] symmetricEncrypt(byte[] plaintext)
    {
        try
        {
            // update keeps the cipher open, so CBC chaining carries over from one chunk to the
            // next. Only symmetricEncryptFinal adds padding.
            return symmetricCipher.cipher.update(plaintext);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to encrypt (symmetric)", e);
        }
    }
    
    private byte[] symmetricEncryptFinal(byte[] plaintext)
    {
        try
        {
            return symmetricCipher.cipher.doFinal(plaintext);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to encrypt (symmetric final)", e);
        }
    }
    
    private void hmac(byte[] plaintext)
    {
        mac.update(plaintext);
    }
    
    private byte[] hmacFinal(byte[] plaintext)
    {
        return mac.doFinal(plaintext);
    }
    
    protected Mac createMac(Key macKey, String macAlgorithm) throws NoSuchAlgorithmException, InvalidKeyException
    {
        Mac mac = Mac.getInstance(macAlgorithm);
        mac.init(macKey);
        return mac;
    }
    
    protected CipherAndParams createSymmetricCipher(Key symmetricKey, String symmetricCipherTransform) throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        Cipher symmetricCipher = Cipher.getInstance(symmetricCipherTransform);
        // 16 random bytes are drawn, but the IV uses only the first getBlockSize bytes. All 16
        // still go into the header plaintext and the MAC. The chunk size equals the cipher block
        // size, so AES is fed 16 bytes at a time.
        byte[] cipherParams = getSecureRandomBytes(16);
        IvParameterSpec iv = new IvParameterSpec(cipherParams, 0, symmetricCipher.getBlockSize());
        symmetricCipher.init(Cipher.ENCRYPT_MODE, symmetricKey, iv);
        return new CipherAndParams(symmetricCipher, cipherParams, symmetricCipher.getBlockSize());
    }
    
    // OAEP 라벨로 임의 바이트를 사용하는 RSA 암호 생성
    protected CipherAndParams createAsymmetricCipher(PublicKey publicKey) throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        // Uses the default SHA-1 digest and MGF1 parameters with a random 16-byte label. The label
        // is needed to decrypt, which is why it is written into the header.
        Cipher asymmetricCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        byte[] cipherParams = getSecureRandomBytes(16);
        PSource.PSpecified ps = new PSource.PSpecified(cipherParams);
        
        OAEPParameterSpec oaep = new OAEPParameterSpec(OAEPParameterSpec.DEFAULT.getDigestAlgorithm(), OAEPParameterSpec.DEFAULT.getMGFAlgorithm(),
                OAEPParameterSpec.DEFAULT.getMGFParameters(), ps);
        asymmetricCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaep);
        // Modulus bytes minus 42 is the OAEP-SHA-1 plaintext limit. For example, a 2048-bit
        // modulus gives 256 - 2 - 40 = 214.
        return new CipherAndParams(asymmetricCipher, cipherParams, ((RSAPublicKey) publicKey).getModulus().bitLength() / Byte.SIZE - 1 - 1 - 40);
    }

    // SecureRandom 데이터를 만드는 함수
    public static byte[] getSecureRandomBytes(int numBytes)
    {
        // Creates a new SecureRandom on every call.
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[numBytes];
        secureRandom.nextBytes(bytes);
        return bytes;
    }
    
    public int read() throws IOException
    {
        // The input is touched only when the buffer is exhausted, so the header is always returned
        // in full before any ciphertext.
        if(readIndex >= bufferSize)
        {
            if(isEOF)
            {
                // EOF
                return -1;
            }
            bufferSize = 0;
            readIndex = 0;
            if(symmetricCipher == null) return -1; // no cipher for the payload, so the stream ends
            // After this call the buffer is non-empty. A full chunk yields a cipher block, and the
            // final call yields at least one padding block plus the tag.
            processNextBlock();
        }
        // Masks to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
        return ((int) buffer[readIndex++]) & 0xff;
    }
    
    // 입력에서 한 블록을 읽어 암호화하고, 마지막 블록이면 HMAC을 덧붙인다
    private void processNextBlock() throws IOException
    {
        byte[] plaintext = new byte[symmetricCipher.maxInputBlockSize];
        int offset = 0;
        int maxLength = plaintext.length;
        int len;
        do
        {
            // Loops because read may return fewer bytes than asked. It stops when the chunk is
            // full or the input ends.
            len = input.read(plaintext, offset, maxLength);
            if(len >= 0)
            {
                offset += len;
                maxLength = plaintext.length - offset;
            }
            else
            {
                isEOF = true;
            }
        }
        while((maxLength > 0) && (len >= 0));
        byte[] ciphertext;
        byte[] hmac = null;
        // A full chunk is never treated as final, even when the input ends exactly there. The next
        // call then reads 0 bytes and emits a pure padding block.
        if (offset == plaintext.length)
        {
            ciphertext = symmetricEncrypt(plaintext);
            hmac(ciphertext);
        }
        else
        {
            if (offset >= plaintext.length)
            {
                // Weird to get here
                throw new IllegalStateException("Shouldn't have reached this point, data length (" + offset + ")is larger than the plaintext buffer (" + plaintext.length + ")");
            }
            // A short chunk, including an empty one, is padded by doFinal, and the MAC is finished
            // over its ciphertext. For example, with AES and 20 input bytes the first call emits
            // 16 bytes, and the second encrypts 4 bytes into 16 and appends a 64-byte HMAC-SHA512
            // tag. That makes 96 bytes, matching getOutputLength(20) minus the header.
            byte[] shortenedPlaintext = new byte[offset];
            System.arraycopy(plaintext, 0, shortenedPlaintext, 0, offset);
            plaintext = shortenedPlaintext;
            ciphertext = symmetricEncryptFinal(plaintext);
            hmac = hmacFinal(ciphertext);
            this.hmac = hmac;
        }
        addToBuffer(ciphertext);
        if (hmac != null)
        {
            addToBuffer(hmac);
        }
        
    }
    
    // getHmac
    public byte[] getHmac()
    {
    	// Returns the empty array until the final chunk has been processed.
    	return hmac;
    }
    
    public void close() throws IOException
    {
        // Closes only the wrapped input stream.
        input.close();
    }
    
    public static void main(String[] args) throws Exception
    {
    	// Demo: generates the keys, prints the key material in hex, then copies every byte of the
    	// encrypted stream to a binary file and its hex form to a text file.
    	SecretKey sk = CryptoUtil.generateSecretKey("AES", 256, "SHA1PRNG", null);
        SecretKey hk = CryptoUtil.generateSecretKey("HmacSHA512", 0, "SHA1PRNG", null);
        byte[] rn = CryptoUtil.getSecureRandomBytes(16);
    	KeyPair keyPair = CryptoUtil.generateKeyPair("RSA", 2048, "SHA1PRNG", null);
        System.out.println("SK : " + EncodingUtil.hexBinEncodeAsString(sk.getEncoded()));
        System.out.println("HK : " + EncodingUtil.hexBinEncodeAsString(hk.getEncoded()));
	    System.out.println("MOD: " + ((RSAPublicKey) keyPair.getPublic()).getModulus().toString(16).toUpperCase());
	    System.out.println("PUX: " + ((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toString(16).toUpperCase());
	    System.out.println("PRX: " + ((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent().toString(16).toUpperCase());
		System.out.println("RN : " + EncodingUtil.hexBinEncodeAsString(rn));
        InputStream file = new BufferedInputStream(new FileInputStream("E:/printseeds.txt"));
        OutputStream output = new BufferedOutputStream(new FileOutputStream("E:/encrypted.bin", false));
        OutputStream outputHex = new BufferedOutputStream(new FileOutputStream("E:/encrypted.txt", false));
        DPEncryptInputStreamBak in = new DPEncryptInputStreamBak(file, rn, sk, hk, keyPair.getPublic(), "AES/CBC/Pkcs5Padding", "HmacSHA512");
        int read;
        // Pulls one byte at a time until read() returns -1, which drives every header, chunk and
        // tag step in order.
        do {
        	read = in.read();
        	if(read >= 0) {
        		output.write(read);
        		outputHex.write(EncodingUtil.hexBinEncode(new byte[] {(byte) read}));
        	}
        }
        while(read >= 0);
        in.close();
        output.close();
        outputHex.close();
    }
}
