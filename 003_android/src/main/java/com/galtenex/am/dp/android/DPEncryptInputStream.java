/*
 * Produces an encrypted byte stream by pulling plaintext from a wrapped stream, or from a byte
 * array, and serving the result one byte at a time through read(). The stream-based constructors
 * first write a header into the shared output buffer: a version byte, the OAEP label, a two-byte
 * length and the RSA-encrypted bundle of key material. read() then refills that buffer one
 * symmetric block at a time, feeding each ciphertext block into a MAC or digest and appending the
 * final tag after the padded last block. Streams without a MAC, or without both a symmetric cipher
 * and a digest, end after the header. The byte-array constructors do one-shot work instead: one
 * RSA-encrypts the data with its hash, and the other keeps the data for doFormat02Encrypt, which
 * must run before read() has anything to serve. The cipher, MAC and digest are stateful and shared
 * across these calls.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Wraps an input stream, encrypting content as it is read.
 */
public class DPEncryptInputStream extends InputStream {

	/**
	 * Source of plaintext for the streaming constructors; it is null for both byte-array
	 * constructors, and close() then skips it.
	 */
	private final InputStream input;

	/**
	 * Raw data awaiting doFormat02Encrypt, or the finished RSA ciphertext when the object is built
	 * from bytes with only a public key; null for the stream constructors.
	 */
	public final byte[] inputBytes;

	/**
	 * Null only in the two public-key-only constructors; read() and getOutputLength then treat the
	 * stream as having no body.
	 */
	private final CipherAndParams symmetricCipher;

	public CipherAndParams getSymmetricCipher() {
		return symmetricCipher;
	}

	/**
	 * RSA cipher whose random OAEP label is written in clear in the header, since decryption needs
	 * the same label.
	 */
	private final CipherAndParams asymmetricCipher;
	/**
	 * At most one of mac and msgDigest is set by any constructor; read() checks mac first to pick
	 * the body path.
	 */
	private final Mac mac;
	private final MessageDigest msgDigest;

	/**
	 * Pending output: the header first, then one encrypted block (plus the final tag) per refill.
	 * It is rewritten from index 0 on each refill and grows only when a single refill outgrows it.
	 */
	private byte[] buffer = new byte[1024];

	/**
	 * Final MAC or digest tag; it stays empty until the last block or doFormat02Encrypt sets it.
	 */
	private byte[] hmac = new byte[0];

	/**
	 * Set only by the hash-only byte-array constructor, to the same RSA ciphertext it stores in
	 * inputBytes.
	 */
	private byte[] hashb = new byte[0];

	private int bufferSize; // This should start as 0
	/**
	 * Next buffer byte for read() to return; a refill happens once it reaches bufferSize.
	 */
	private int readIndex;
	/**
	 * Byte count of the header, added in by getOutputLength.
	 */
	private int headerLength;
	/**
	 * Set when the wrapped stream returns -1, or up front by the constructor that defers to
	 * doFormat02Encrypt; read() then returns -1 once the buffer is drained.
	 */
	private boolean isEOF;

	/**
	 * First header byte. VERSION is used by the MAC, header-only and most digest layouts;
	 * VERSION02 is used only by the constructor that takes a type argument.
	 */
	public static final byte VERSION = 1;

	public static final byte VERSION02 = 2;

	public static final String FORMAT00 = "Format00NoSymmetric";

	public static final String FORMAT01 = "Format01Hmac";

	public static final String FORMAT02 = "Format02Hash";

	private String encryptType = FORMAT00 + " ";

	/**
	 * MAC variant: the RSA bundle holds both key encodings, the random number and the IV, and the
	 * MAC starts from the IV so the tag covers the IV followed by every ciphertext block.
	 */
	public DPEncryptInputStream(
			InputStream input,
			byte[] randomNumber,
			Key symmetricKey,
			Key hmacKey,
			PublicKey publicKey,
			String symmetricAlgo,
			String hmacAlgo)
					throws NoSuchAlgorithmException,
					NoSuchPaddingException,
					InvalidKeyException,
					InvalidAlgorithmParameterException {

		// The buffer must start empty because addToBuffer appends at bufferSize.
		this.buffer = new byte[1024];
		this.bufferSize = 0;
		this.readIndex = 0;
		this.headerLength = 0;
		this.isEOF = false;

		this.input = input;
		this.inputBytes = null;
		// The symmetric cipher is created first because its random IV bytes go into the RSA
		// plaintext below.
		this.symmetricCipher = createSymmetricCipher(symmetricKey, symmetricAlgo);
		this.asymmetricCipher = createAsymmetricCipher(publicKey);
		this.mac = createMac(hmacKey, hmacAlgo);
		this.msgDigest = null;

		// Construct the header
		byte[] cipherText;
		{
			byte[] plainText = concat(
					symmetricKey.getEncoded(),
					hmacKey.getEncoded(),
					randomNumber,
					this.symmetricCipher.cipherParams);
			// With a 2048-bit key each RSA block takes up to 214 plaintext bytes and yields 256,
			// so a 230-byte bundle becomes 512 bytes here.
			cipherText = asymmetricEncrypt(plainText, 0, plainText.length);
		}

		// add to buffer
		addToBuffer(
				new byte[]{ VERSION, (byte)this.asymmetricCipher.cipherParams.length },
				this.asymmetricCipher.cipherParams,
				intToByteArray(cipherText.length, 2),
				cipherText);

		// update headerLength
		this.headerLength = this.bufferSize;

		// Runs after the header is buffered, so the header bytes themselves are not fed to the
		// MAC.
		hmac(this.symmetricCipher.cipherParams);
	}

	/**
	 * Digest variant tagged VERSION02; the RSA bundle holds only the symmetric key, the random
	 * number and the IV.
	 */
	public DPEncryptInputStream(
			InputStream input,
			byte[] randomNumber,
			Key symmetricKey,
			Key hmacKey,
			PublicKey publicKey,
			String symmetricAlgo,
			String hashAlgo,
			String type)
			throws NoSuchAlgorithmException,
			NoSuchPaddingException,
			InvalidKeyException,
			InvalidAlgorithmParameterException {

		this.buffer = new byte[1024];
		this.bufferSize = 0;
		this.readIndex = 0;
		this.headerLength = 0;
		this.isEOF = false;

		this.input = input;
		this.inputBytes = null;
		this.symmetricCipher = createSymmetricCipher(symmetricKey, symmetricAlgo);
		this.asymmetricCipher = createAsymmetricCipher(publicKey);
		this.mac = null;
		this.msgDigest = createMsgDigest(hashAlgo);

		// Construct the header
		byte[] cipherText;
		{
			byte[] plainText = concat(
					symmetricKey.getEncoded(),
					randomNumber,
					this.symmetricCipher.cipherParams);
			cipherText = asymmetricEncrypt(plainText, 0, plainText.length);
		}

		// add to buffer
		addToBuffer(
				new byte[]{ VERSION02, (byte)this.asymmetricCipher.cipherParams.length },
				this.asymmetricCipher.cipherParams,
				intToByteArray(cipherText.length, 2),
				cipherText);

		// update headerLength
		this.headerLength = this.bufferSize;

		// Seeds the digest with the IV, so the appended hash covers the IV plus the ciphertext but
		// not the header.
		msgDigestUpdate(this.symmetricCipher.cipherParams);
	}

	/**
	 * No header is written here; doFormat02Encrypt later produces the ciphertext plus its digest
	 * as the whole output.
	 */
	public DPEncryptInputStream(
			byte[] inputBytes,
			byte[] randomNumber,
			Key symmetricKey,
			PublicKey publicKey,
			String symmetricAlgo
			)
			throws NoSuchAlgorithmException,
			NoSuchPaddingException,
			InvalidKeyException,
			InvalidAlgorithmParameterException {

		this.input = null;
		this.inputBytes = inputBytes;
		this.symmetricCipher = createSymmetricCipher(symmetricKey, symmetricAlgo);
		this.asymmetricCipher = createAsymmetricCipher(publicKey);
		this.mac = null;
		// SHA-256, as the other Format02 paths use, for doFormat02Encrypt; there is no input
		// stream, so read() ends once its output is served.
		this.msgDigest = createMsgDigest("SHA-256");
		this.isEOF = true;

	}


	/**
	 * Same layout as the VERSION02 digest constructor, but its first header byte is VERSION.
	 */
	public DPEncryptInputStream(
			InputStream input,
			byte[] randomNumber,
			Key symmetricKey,
			PublicKey publicKey,
			String symmetricAlgo,
			String hashAlgo)
					throws NoSuchAlgorithmException,
					NoSuchPaddingException,
					InvalidKeyException,
					InvalidAlgorithmParameterException {

		this.buffer = new byte[1024];
		this.bufferSize = 0;
		this.readIndex = 0;
		this.headerLength = 0;
		this.isEOF = false;

		this.input = input;
		this.inputBytes = null;
		this.symmetricCipher = createSymmetricCipher(symmetricKey, symmetricAlgo);
		this.asymmetricCipher = createAsymmetricCipher(publicKey);
		this.mac = null;
		this.msgDigest = createMsgDigest(hashAlgo);

		// Construct the header
		byte[] cipherText;
		{
			byte[] plainText = concat(
					symmetricKey.getEncoded(),
					randomNumber,
					this.symmetricCipher.cipherParams);
			cipherText = asymmetricEncrypt(plainText, 0, plainText.length);
		}

		// add to buffer
		addToBuffer(
				new byte[]{ VERSION, (byte)this.asymmetricCipher.cipherParams.length },
				this.asymmetricCipher.cipherParams,
				intToByteArray(cipherText.length, 2),
				cipherText);

		// update headerLength
		this.headerLength = this.bufferSize;

		msgDigestUpdate(this.symmetricCipher.cipherParams);
	}


	/**
	 * RSA-only header whose bundle is just the random number; read() ends after the header because
	 * there is no symmetric cipher.
	 */
	public DPEncryptInputStream(
			InputStream input,
			byte[] randomNumber,
			PublicKey publicKey,
			String hashAlgo)
					throws NoSuchAlgorithmException,
					NoSuchPaddingException,
					InvalidKeyException,
					InvalidAlgorithmParameterException {

		this.buffer = new byte[1024];
		this.bufferSize = 0;
		this.readIndex = 0;
		this.headerLength = 0;
		this.isEOF = false;

		this.input = input;
		this.inputBytes = null;
		this.symmetricCipher = null;
		this.asymmetricCipher = createAsymmetricCipher(publicKey);
		this.mac = null;
		this.msgDigest = createMsgDigest(hashAlgo);

		// Construct the header
		byte[] cipherText;
		{
			byte[] plainText = concat(
					randomNumber);
			cipherText = asymmetricEncrypt(plainText, 0, plainText.length);
		}

		// add to buffer
		addToBuffer(
				new byte[]{ VERSION, (byte)this.asymmetricCipher.cipherParams.length },
				this.asymmetricCipher.cipherParams,
				intToByteArray(cipherText.length, 2),
				cipherText);

		// update headerLength
		this.headerLength = this.bufferSize;

		// Seeds the digest with the OAEP label, since this layout has no IV.
		msgDigestUpdate(this.asymmetricCipher.cipherParams);

	}

	/**
	 * Encrypts the data, its digest and the random number in one RSA pass. Nothing is buffered, so
	 * read() returns -1 at once, and the result is taken from inputBytes or getHashb.
	 */
	public DPEncryptInputStream(
			byte[] inputBytes,
			byte[] randomNumber,
			PublicKey publicKey,
			String hashAlgo)
					throws NoSuchAlgorithmException,
					NoSuchPaddingException,
					InvalidKeyException,
					InvalidAlgorithmParameterException {

		this.input = null;
		this.symmetricCipher = null;
		this.asymmetricCipher = createAsymmetricCipher(publicKey);
		this.mac = null;
		this.msgDigest = createMsgDigest(hashAlgo);

		// Encrypt data, its hash and the random number together
		byte[] hashb = null;
		byte[] cipherText;
		{
			// MessageDigest.digest finishes and resets the digest, giving the hash of inputBytes
			// alone.
			hashb = msgDigestFinal(inputBytes);
			byte[] plainText = concat(
					inputBytes,
					hashb,
					randomNumber);
			cipherText = asymmetricEncrypt(plainText, 0, plainText.length);
		}
		this.hashb = cipherText;
		this.inputBytes = cipherText;
	}

	/**
	 * Header-only variant: with neither MAC nor digest, read() ends after the header, and body
	 * encryption is reachable only through doSymEnc or getSymmetricCipher.
	 */
	public DPEncryptInputStream(
			InputStream input,
			byte[] randomNumber,
			Key symmetricKey,
			PublicKey publicKey,
			String symmetricAlgo)
					throws NoSuchAlgorithmException,
					NoSuchPaddingException,
					InvalidKeyException,
					InvalidAlgorithmParameterException {

		this.buffer = new byte[1024];
		this.bufferSize = 0;
		this.readIndex = 0;
		this.headerLength = 0;
		this.isEOF = false;

		this.input = input;
		this.inputBytes = null;
		this.symmetricCipher = createSymmetricCipher(symmetricKey, symmetricAlgo);
		this.asymmetricCipher = createAsymmetricCipher(publicKey);
		this.mac = null;
		this.msgDigest = null;

		// Construct the header
		byte[] cipherText;
		{
			byte[] plainText = concat(
					symmetricKey.getEncoded(),
					randomNumber,
					this.symmetricCipher.cipherParams);
			cipherText = asymmetricEncrypt(plainText, 0, plainText.length);
		}

		// add to buffer
		addToBuffer(
				new byte[]{ VERSION, (byte)this.asymmetricCipher.cipherParams.length },
				this.asymmetricCipher.cipherParams,
				intToByteArray(cipherText.length, 2),
				cipherText);

		// update headerLength
		this.headerLength = this.bufferSize;
	}

	/**
	 * A stream without a symmetric cipher yields only its header; otherwise it needs the MAC, so it
	 * applies only to the MAC variant.
	 */
	public int getOutputLength(int inputLength) {
		// Example: a 276-byte header, 100 input bytes under a padding cipher with 16-byte blocks
		// (112) and a 64-byte HMAC give 452. getOutputSize also counts bytes the cipher has
		// already buffered.
		int outputLength = this.headerLength;
		if (this.symmetricCipher == null) return outputLength;
		outputLength += this.symmetricCipher.cipher.getOutputSize(inputLength);
		outputLength += this.mac.getMacLength();
		return outputLength;
	}

	/**
	 * Sums the lengths first, then copies each array in order into one result of exactly that
	 * size.
	 */
	private byte[] concat(byte[]... b) {
		int length = 0;

		for (byte[] i: b)
			length += i.length;

		byte[] out = new byte[length];

		int start = 0;

		for (byte[] i: b) {
			System.arraycopy(i, 0, out, start, i.length);
			start += i.length;
		}

		return out;
	}

	/**
	 * Big-endian, keeping the low length bytes: the header's 2-byte length field for 512 is {0x02,
	 * 0x00}, and lengths above 65535 lose their high bits.
	 */
	public static final byte[] intToByteArray(int i, int length) {
		byte[] out = new byte[length];

		for (int j = length - 1; j >= 0; j--)
			out[length - 1 - j] = (byte)(i >>> (8 * j));

		return out;
	}

	/**
	 * Pairs an initialized cipher with its 16 random parameter bytes (the IV source for the
	 * symmetric cipher, the OAEP label for RSA) and the largest plaintext chunk passed to it per
	 * call.
	 */
	public static class CipherAndParams {
		final Cipher cipher;
		final byte[] cipherParams;
		/**
		 * For the symmetric cipher this is its block size, so each read() refill encrypts one
		 * block; for RSA it is the OAEP plaintext cap.
		 */
		final int maxInputBlockSize;

		public CipherAndParams(
				Cipher cipher,
				byte[] cipherParams,
				int maxInputBlockSize) {
			this.cipher = cipher;
			this.cipherParams = cipherParams;
			this.maxInputBlockSize = maxInputBlockSize;
		}
	}

	/**
	 * Appends each array at bufferSize and grows the buffer to exactly the needed size on
	 * overflow, so unread bytes before bufferSize are kept.
	 */
	private void addToBuffer(byte[]... data) {
		for (byte[] i: data) {
			if (this.bufferSize + i.length > this.buffer.length) {
				byte[] newBuffer = new byte[this.bufferSize + i.length];
				System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferSize);
				this.buffer = newBuffer;
			}
			System.arraycopy(i, 0, this.buffer, this.bufferSize, i.length);
			this.bufferSize += i.length;
		}
	}

	/**
	 * Encrypt the plain text using the asymmetric cipher.
	 * It will be split into blocks first.
	 */
	private byte[] asymmetricEncrypt(byte[] plainText, int index, int length) {
		// Work out length
		int outputLength = 0;
		// The first pass only sizes the output, so the second pass can write every RSA block into
		// one array.
		int i = 0;

		// Because this is a do-while, even empty plain text runs one doFinal and yields one full
		// RSA block.
		do {
			// Get length of data to be read
			int readLength = length - i;
			if (readLength > this.asymmetricCipher.maxInputBlockSize)
				readLength = this.asymmetricCipher.maxInputBlockSize;

			outputLength += this.asymmetricCipher.cipher.getOutputSize(readLength);
			i += readLength;
		}
		while (i < length);

		i = 0;

		// Copy in data
		byte[] cipherText = new byte[outputLength];
		int outIndex = 0;

		try {
			// Each doFinal completes one OAEP block and resets the cipher to its initialized
			// state, so the same cipher and label serve the next chunk.
			do {
				// Get length of data to be read
				int readLength = length - i;
				if (readLength > this.asymmetricCipher.maxInputBlockSize)
					readLength = this.asymmetricCipher.maxInputBlockSize;

				// Encrypt
				outIndex += this.asymmetricCipher.cipher.doFinal(
						plainText,
						index + i,
						readLength,
						cipherText,
						outIndex);

				i += readLength;
			}
			while (i < length);

			return cipherText;
		}
		catch (Exception ex) {
			// Checked cipher exceptions surface as an unchecked RuntimeException, so callers such
			// as read() and the constructors need not declare them.
			throw new RuntimeException("Failed to encrypt (asymmetric)", ex);
		}
	}

	/**
	 * Encrypt the plain text using the symmetric cipher.
	 */
	private byte[] symmetricEncrypt(byte[] plainText) {
		try {
			// update can hold back bytes that do not yet fill a block; the final call flushes them
			// with padding.
			return this.symmetricCipher.cipher.update(plainText);
		}
		catch (Exception ex) {
			throw new RuntimeException("Failed to encrypt (symmetric)", ex);
		}
	}

	private byte[] symmetricEncryptFinal(byte[] plainText) {
		try {
			// doFinal pads and finishes the data, then resets the cipher to its init state with
			// the same IV, so a later call starts a new message under that IV.
			return this.symmetricCipher.cipher.doFinal(plainText);
		}
		catch (Exception ex) {
			throw new RuntimeException("Failed to encrypt (symmetric final)", ex);
		}
	}

	/**
	 * Update the HMAC.
	 */
	private void hmac(byte[] cipherText) {
		this.mac.update(cipherText);
	}

	/**
	 * Adds the last ciphertext and returns the tag; Mac.doFinal also resets the MAC.
	 */
	private byte[] hmacFinal(byte[] cipherText) {
		return mac.doFinal(cipherText);
	}

	private byte[] msgDigestFinal(byte[] cipherText) {
		// Hashes the given bytes after any earlier updates, then resets the digest.
		return msgDigest.digest(cipherText);
	}

	protected Mac createMac(Key macKey, String hmacAlgo)
			throws NoSuchAlgorithmException,
			InvalidKeyException  {
		Mac mac = Mac.getInstance(hmacAlgo);
		mac.init(macKey);
		return mac;
	}

	protected MessageDigest createMsgDigest(String hashAlgo)
			throws NoSuchAlgorithmException,
			InvalidKeyException  {
		return MessageDigest.getInstance(hashAlgo);
	}

	private void msgDigestUpdate(byte[] cipherText) {
		this.msgDigest.update(cipherText);
	}

	/**
	 * Protected, so a subclass can override how the cipher and its parameters are built.
	 */
	protected CipherAndParams createSymmetricCipher(Key symmetricKey, String symAlog)
			throws NoSuchAlgorithmException,
			NoSuchPaddingException,
			InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher symmetricCipher = Cipher.getInstance(symAlog);
		// Sixteen random bytes are drawn, but only the first getBlockSize() become the IV; a block
		// size above 16 makes IvParameterSpec throw.
		byte[] cipherParams = getSecureRandomBytes(16);
		IvParameterSpec iv = new IvParameterSpec(cipherParams, 0,
				symmetricCipher.getBlockSize());
		symmetricCipher.init(Cipher.ENCRYPT_MODE, symmetricKey, iv);
		// maxInputBlockSize is the cipher block size, for example 16, so every refill encrypts
		// exactly one block.
		return new CipherAndParams(
				symmetricCipher,
				cipherParams,
				symmetricCipher.getBlockSize());
	}

	protected CipherAndParams createAsymmetricCipher(PublicKey publicKey)
			throws NoSuchAlgorithmException,
			NoSuchPaddingException,
			InvalidKeyException,
			InvalidAlgorithmParameterException {

		Cipher asymmetricCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");

		// A fresh random OAEP label per stream; it ties the RSA ciphertext to the value written in
		// clear in the header.
		byte[] cipherParams = getSecureRandomBytes(16);
		PSource p = new PSource.PSpecified(cipherParams);

		// Keeps the default SHA-1 digest and MGF1 settings, which match the 2 * 20 term in
		// maxInputBlockSize.
		OAEPParameterSpec oaepParams = new OAEPParameterSpec(
				OAEPParameterSpec.DEFAULT.getDigestAlgorithm(),
				OAEPParameterSpec.DEFAULT.getMGFAlgorithm(),
				OAEPParameterSpec.DEFAULT.getMGFParameters(),
				p);
		asymmetricCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);

		// OAEP with SHA-1: modulus bytes - 2 * hash length - 2
		int maxInputBlockSize = ((RSAPublicKey)publicKey).getModulus().bitLength() / 8 -
				1 -
				1 -
				2 * (160 / 8);

		// For a 2048-bit key this gives 256 - 1 - 1 - 40 = 214 plaintext bytes per RSA block. The
		// cast throws ClassCastException for a non-RSA key.
		return new CipherAndParams(
				asymmetricCipher,
				cipherParams,
				maxInputBlockSize);
	}

	/**
	 * Same as the one-argument version but with a caller-chosen transformation, which must still
	 * accept an OAEPParameterSpec; the block cap still assumes SHA-1 sizes.
	 */
	protected CipherAndParams createAsymmetricCipher(PublicKey publicKey,String algo)
			throws NoSuchAlgorithmException,
			NoSuchPaddingException,
			InvalidKeyException,
			InvalidAlgorithmParameterException {

		Cipher asymmetricCipher = Cipher.getInstance(algo);

		byte[] cipherParams = getSecureRandomBytes(16);
		PSource p = new PSource.PSpecified(cipherParams);

		OAEPParameterSpec oaepParams = new OAEPParameterSpec(
				OAEPParameterSpec.DEFAULT.getDigestAlgorithm(),
				OAEPParameterSpec.DEFAULT.getMGFAlgorithm(),
				OAEPParameterSpec.DEFAULT.getMGFParameters(),
				p);
		asymmetricCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);

		int maxInputBlockSize = ((RSAPublicKey)publicKey).getModulus().bitLength() / 8 -
				1 -
				1 -
				2 * (160 / 8);

		return new CipherAndParams(
				asymmetricCipher,
				cipherParams,
				maxInputBlockSize);
	}

	/**
	 * Get a random byte array.
	 */
	public static byte[] getSecureRandomBytes(int length) {
		// Creates a new SecureRandom on each call; 16 bytes are drawn for every IV and OAEP label.
		SecureRandom  secureRandom = new SecureRandom();
		byte[] buffer = new byte[length];
		secureRandom.nextBytes(buffer);
		return buffer;
	}

	@Override
	public int read() throws IOException {
		// Buffered bytes are served first, so the constructor's header comes out before any body,
		// and a refill happens only after every buffered byte is consumed.
		if (this.readIndex >= this.bufferSize) { // still reading header or no more data
			// EOF?
			if (this.isEOF) return -1;

			// No data available - add more to buffer
			this.bufferSize = 0;
			// Resetting both indexes makes the refill overwrite consumed bytes starting at
			// position 0.
			this.readIndex = 0;

			// Takes the MAC path when a MAC is set, otherwise the digest path; a stream with
			// neither, or with no symmetric cipher, ends after the header.
			if (this.mac != null) processNextBlockHmac();
			else if (this.msgDigest != null && this.symmetricCipher != null) processNextBlockHash();
			else return -1;
		}
		// Return value from buffer
		return this.buffer[this.readIndex++] & 0xFF;
	}

	/**
	 * One-shot path for the byte-array constructor without a stream. Call it once before read();
	 * otherwise read() sees an empty buffer with isEOF already set and returns -1.
	 */
	public void doFormat02Encrypt() {
		byte[] cipherText = null;
		byte[] hmac = null;
		cipherText = symmetricEncryptFinal(this.inputBytes);
		// The digest covers only the ciphertext, whereas the stream paths feed in the IV first.
		hmac = msgDigestFinal(cipherText);
		this.hmac = hmac;
		// Output is the ciphertext followed by the digest, with no header.
		addToBuffer(cipherText);
		if (hmac != null)
			addToBuffer(hmac);
	}

	public void setEncryptType(String encryptType) {
		this.encryptType = encryptType;
	}

	/**
	 * Reads one cipher block, or whatever remains before EOF, encrypts it and feeds the ciphertext
	 * to the MAC.
	 */
	private void processNextBlockHmac() throws IOException {
		byte[] plainText = new byte[this.symmetricCipher.maxInputBlockSize];

		int read = 0;
		int readLength = plainText.length;
		int r;

		// A wrapped stream may return fewer bytes than asked, so reading repeats until the block
		// is full or -1 arrives.
		do {
			r = this.input.read(plainText, read, readLength);

			if (r >= 0) { // data read
				read += r;
				readLength = plainText.length - read;
			}
			else {		  // EOF
				this.isEOF = true;
			}
		}

		while (readLength > 0 && r >= 0); // Keep reading until array is filled or EOF

		// Encrypt
		byte[] cipherText = new byte[0];
		byte[] hmac = null;

		// A full block goes through update and keeps the stream open. When input ends exactly on a
		// block boundary, isEOF is still false here; the next refill reads 0 bytes and takes the
		// final branch, so doFinal runs on zero bytes, emitting only what padding adds, followed
		// by the tag.
		if (read == plainText.length) {
			// Use update if not end
			cipherText = symmetricEncrypt(plainText);
			hmac(cipherText);
		}
		else if (read < plainText.length) {
			// end
			{
				byte[] pt = new byte[read];
				System.arraycopy(plainText, 0, pt, 0, read);
				plainText = pt;
			}

			// With a padding cipher of 16-byte blocks, a 5-byte tail becomes one 16-byte block,
			// which the tag then follows.
			cipherText = symmetricEncryptFinal(plainText);
			hmac = hmacFinal(cipherText);

			// Stored so getHmac can return the tag after the stream has ended.
			this.hmac = hmac;
		}
		else {
			// read cannot exceed plainText.length, because each input.read call asks for at most
			// the remaining space.
			throw new IllegalStateException(
					"Shouldn't have reached this point, data length ("
							+ read
							+ ")is larger than the plaintext buffer ("
							+ plainText.length
							+ ")");
		}

		// Add to buffer
		addToBuffer(cipherText);	// should be block-aligned
		if (hmac != null) addToBuffer(hmac);	// only set on last block
	}


	/**
	 * Mirrors processNextBlockHmac using the digest; the tag is the hash of the IV plus all
	 * ciphertext, appended after the last block.
	 */
	private void processNextBlockHash() throws IOException {
		byte[] plainText = new byte[this.symmetricCipher.maxInputBlockSize];

		int read = 0;
		int readLength = plainText.length;
		int r;

		do {
			r = this.input.read(plainText, read, readLength);

			if (r >= 0) { // data read
				read += r;
				readLength = plainText.length - read;
			}
			else {		  // EOF
				this.isEOF = true;
			}
		}

		while (readLength > 0 && r >= 0); // Keep reading until array is filled or EOF

		// Encrypt
		byte[] cipherText = new byte[0];
		byte[] hmac = null;

		if (read == plainText.length) {
			// Use update if not end
			cipherText = symmetricEncrypt(plainText);
			msgDigestUpdate(cipherText);
		}
		else if (read < plainText.length) {
			// end
			{
				byte[] pt = new byte[read];
				System.arraycopy(plainText, 0, pt, 0, read);
				plainText = pt;
			}

			cipherText = symmetricEncryptFinal(plainText);
			hmac = msgDigestFinal(cipherText);

			this.hmac = hmac;
		}
		else {
			throw new IllegalStateException(
					"Shouldn't have reached this point, data length ("
							+ read
							+ ")is larger than the plaintext buffer ("
							+ plainText.length
							+ ")");
		}

		// Add to buffer
		addToBuffer(cipherText);	// should be block-aligned
		if (hmac != null) addToBuffer(hmac);	// only set on last block
	}

	/**
	 * Empty until the final block or doFormat02Encrypt has run.
	 */
	public byte[] getHmac() {
		return hmac;
	}

	/**
	 * Holds the RSA ciphertext from the hash-only byte-array constructor; otherwise it is empty.
	 */
	public byte[] getHashb() {
		return hashb;
	}

	/**
	 * Closes only the wrapped stream; the cipher, MAC and digest keep their state.
	 */
	@Override
	public void close() throws IOException {
		// Close the wrapped stream
		if (this.input != null) this.input.close();
	}

	/**
	 * Shares the stream's cipher: doFinal also flushes any input buffered by earlier read()
	 * refills, then restarts with the same IV.
	 */
	public byte[] doSymEnc(byte[] str) {
		return symmetricEncryptFinal(str);
	}


	/**
	 * Encrypts a local file through this stream, writing the raw bytes to one file and each byte's
	 * EncodingUtil.hexBinEncode form to another.
	 */
	public static void main(String[] args) throws Exception {

		CryptoUtil.generateSecretKey("AES", 128, "SHA1PRNG", null);
		CryptoUtil.generateSecretKey("HmacSHA512", 0, "SHA1PRNG", null);
		// With a 2048-bit RSA key, the 16-byte bundle fits in one OAEP block, so this run writes a
		// 2 + 16 + 2 + 256 = 276-byte header.
		KeyPair keyPair = CryptoUtil.generateKeyPair("RSA", 2048, "SHA1PRNG", null);

		byte[] bytes = CryptoUtil.getSecureRandomBytes(16);

		InputStream file = new BufferedInputStream(new FileInputStream("E:/printseeds.txt"));

		OutputStream output = new BufferedOutputStream(new FileOutputStream("E:/encrypted.bin", false));

		OutputStream outputHex = new BufferedOutputStream(new FileOutputStream("E:/encrypted.txt", false));

		// This constructor builds the RSA-only header with no symmetric cipher, so read()
		// ends after the header.
		DPEncryptInputStream in = new DPEncryptInputStream(
				file,
				bytes,
				keyPair.getPublic(),
				"SHA-256");
		in.setEncryptType(DPEncryptInputStream.FORMAT02);

		int ch;

		// Loops a byte at a time until read() returns -1, sending each byte to both outputs.
		do {
			ch = in.read();
			if (ch >= 0) {
				output.write(ch);
				byte[] bb = new byte[1];
				bb[0]=(byte) ch;
				outputHex.write(EncodingUtil.hexBinEncode(bb));
			}

		}
		while (ch >= 0);

		in.close();
		output.close();
		outputHex.close();

	}
}
