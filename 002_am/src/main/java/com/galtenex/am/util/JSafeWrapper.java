/*
 * Wraps the JSAFE crypto library in static helpers that rebuild keys from raw key data, run
 * symmetric and asymmetric encryption, compute HMACs, create random generators and generate keys.
 * Each helper runs on the device named by a Session, whose getDevice string goes to every JSAFE
 * getInstance call. A Session holds either no JSAFE sessions (the pure-Java device) or PKCS#11
 * sessions. SessionPool opens PKCS#11 sessions on demand up to a cap, hands them out through
 * checkOut and checkIn, and a daemon timer recycles them by bumping a batch id. Pools are cached
 * per library and token label in a static map, and the helpers clear their key and engine objects
 * in finally blocks through close.
 */
package com.galtenex.am.util;

import com.galtenex.am.dto.exception.SystemException;
import com.rsa.jsafe.JSAFE_AsymmetricCipher;
import com.rsa.jsafe.JSAFE_KeyAttributes;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_MAC;
import com.rsa.jsafe.JSAFE_Object;
import com.rsa.jsafe.JSAFE_PKCS11SessionSpec;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JSafeWrapper {
	private static final Logger log = LogManager.getLogger(JSafeWrapper.class);

	/**
	 * System property read by isAutoKeyIdTransformation; when it is unset the default is true, so
	 * KeyToken private keys are passed through transformKeyToken.
	 */
	public static final String PROP_BSAFE_KEY_ID_TRANSFORMATION = "am.crypto.bsafe.auto_keyid_transformation";

	public static final String	FORMAT_CLEAR			= "Clear";
	public static final String	FORMAT_KEYTOKEN			= "KeyToken";
	public static final String	FORMAT_RSAPUBKEY		= "RSAPublicKey";
	public static final String	FORMAT_RSAPRIKEYCRT		= "RSAPrivateKeyCRT";

	public static final String	DEVICE_JAVA				= "Java";
	public static final String	DEVICE_NATIVE			= "Native";
	public static final String	DEVICE_PKCS11			= "PKCS11";

	public static final String	SECURE_RANDOM_MD5RANDOM			= "MD5Random";
	public static final String	SECURE_RANDOM_SHA1RANDOM		= "SHA1Random";
	public static final String	SECURE_RANDOM_X931RANDOM6		= "X931Random-6";
	public static final String	SECURE_RANDOM_HWRANDOM_SHA1		= "HWRandom/SHA1";

	public static final String	SYM_TRANSFORM_TRIPLE_DES_EDE_CBC_PKCS5PADDING	= "3DES_EDE/CBC/PKCS5Padding";
	public static final String	SYM_TRANSFORM_TRIPLE_DES_EDE_CFB_PKCS5PADDING	= "3DES_EDE/CFB/PKCS5Padding";
	public static final String	SYM_TRANSFORM_AES_CBC_PKCS5PADDING				= "AES/CBC/PKCS5Padding";
	public static final String	SYM_TRANSFORM_AES_CFB_PKCS5PADDING				= "AES/CFB/PKCS5Padding";

	public static final String	ASYM_TRANSFORM_RSA_PKCS1BLOCK02PAD			= "RSA/PKCS1Block02Pad";
	public static final String	ASYM_TRANSFORM_RSA_PKCS1V2OAEPPAD			= "RSA/PKCS1V2OAEPPad/SHA1/MGF1/SHA1/SpecifiedParams";

	public static final int KEY_ATTRIBUTE_DATA_ENCIPHERMENT			= 0x0020;
	public static final int KEY_ATTRIBUTE_DIGITAL_SIGNATURE			= 0x0100;


	/**
	 * Serializes pool creation and removal; the map is also synchronized so the fast-path get in
	 * getSessionPool can run without this lock.
	 */
	private static final ReentrantLock poolsLock = new ReentrantLock();
	private static final Map<String, SessionPool> pools = Collections.synchronizedMap(new HashMap<>());

	public static SessionPool getSessionPool(String libName, String tokenLabel, int maxPoolSizeForNewPool, long recycleIntervalInMillisForNewPool) {
		if (libName == null || tokenLabel == null)
			throw new IllegalArgumentException("library and token label must be specified");

		// Joins library and token label with a hyphen, e.g. "lib-tokenA", to form the cache key.
		final String	key		= libName + "-" + tokenLabel;
		SessionPool		pool	= pools.get(key);
		if (pool == null) {
			poolsLock.lock();
			try {
				// Double-checked creation: two threads that both miss at the first get queue on
				// the lock, and the second finds the first's pool here, so each key gets one pool
				// and one recycler timer. The size and interval arguments only take effect when
				// the pool is new; later callers get the existing pool unchanged.
				pool	= pools.get(key); // we need to check again after acquiring lock
				if (pool == null) {
					pool	= new SessionPool(libName, tokenLabel, maxPoolSizeForNewPool, recycleIntervalInMillisForNewPool);
					pools.put(key, pool);
				}
			}
			finally {
				poolsLock.unlock();
			}
		}

		return pool;
	}

	public static void closeAllSessionPools() {
		poolsLock.lock();

		try {
			// Copies the keys first so removing entries does not disturb iteration over the live
			// key set.
			List<String> keys	= new ArrayList<String>(pools.keySet());

			for (String key: keys) {
				SessionPool pool	= pools.remove(key);
				// A failing pool close is only logged, so the remaining pools are still removed
				// and closed.
				try {
					pool.close();
				}
				catch (Throwable t) {
					log.warn("Failed to close a session pool", t);
				}
			}
		}
		finally {
			poolsLock.unlock();
		}
	}

	/**Set up a PKCS#11 session on the given library and token
	 * @param userPin
	 */
	public static Session createSession(String libName, String tokenLabel, char[] userPin, int poolBatchId) {
		//define our PKCS#11 session
		JSAFE_PKCS11SessionSpec spec = new JSAFE_PKCS11SessionSpec(libName, tokenLabel, userPin, 0, userPin.length);

		//array to hold our PKCS#11 session
		JSAFE_Session[] sessions = new JSAFE_Session[1];

		// The spec takes the whole PIN array (offset 0, full length); any library failure is
		// rethrown as SecurityException with library and token in the message, and the single
		// session is wrapped with the caller's batch id.
		try {
			sessions[0] = JSAFE_Session.getInstance(spec);
		} catch (Exception e) {
			throw new SecurityException("Exception when creating session, libName=" + libName + ", tokenLabel=" + tokenLabel, e);
		}
		return new Session(sessions, poolBatchId);
	}

	public static byte[] symmetricEncrypt(Session session, byte[][] keyData, String keyDataFormat, String algoTransformation, byte[] cleartext, byte[] params) {
		JSAFE_SecretKey					secretKey		= null;
		JSAFE_SymmetricCipher			cipher			= null;

		try {
			// The key algorithm is the text before the first slash, e.g. "AES/CBC/PKCS5Padding"
			// gives "AES". params is the IV and must not be null, as its length is read.
			String keyAlgo = algoTransformation.split("/", 2)[0];
			secretKey	= constructSecretKey(session, keyData, keyDataFormat, keyAlgo);

			try {
				cipher	= JSAFE_SymmetricCipher.getInstance(algoTransformation, session.getDevice());
				cipher.setIV(params, 0, params.length);

				cipher.encryptInit(secretKey);
			}
			catch (Exception e) {
				throw new SecurityException("Failed to initialize cipher, algoTransform=" + algoTransformation, e);
			}

			byte[] ciphertextPart;
			byte[] ciphertextFinal;
			try {
				ciphertextPart	= cipher.encryptUpdate(cleartext, 0, cleartext.length);
				ciphertextFinal	= cipher.encryptFinal();
			}
			catch (Exception e) {
				throw new SecurityException("Exception when encrypting, algoTransform=" + algoTransformation, e);
			}

			// update and final may each return null or a partial block; their lengths are summed,
			// e.g. 16 from update and 16 from final give a 32-byte result with the update bytes
			// first.
			int ciphertextLength = 0;
			if (ciphertextPart != null)
				ciphertextLength += ciphertextPart.length;
			if (ciphertextFinal != null)
				ciphertextLength += ciphertextFinal.length;

			byte[] ciphertext = new byte[ciphertextLength];

			int ciphertextIndex = 0;
			if (ciphertextPart != null && ciphertextPart.length > 0) {
				System.arraycopy(ciphertextPart, 0, ciphertext, ciphertextIndex, ciphertextPart.length);
				ciphertextIndex += ciphertextPart.length;
			}
			if (ciphertextFinal != null && ciphertextFinal.length > 0) {
				System.arraycopy(ciphertextFinal, 0, ciphertext, ciphertextIndex, ciphertextFinal.length);
			}

			return ciphertext;
		}
		finally {
			// Runs on success and failure; close skips nulls, so a failure before the key or
			// cipher exists still leaves this step working.
			close(	secretKey,
					cipher);
		}
	}

	public static byte[] symmetricDecrypt(Session session, byte[][] keyData, String keyDataFormat, String algoTransformation, byte[] ciphertext, byte[] params) {
		JSAFE_SymmetricCipher			cipher			= null;
		JSAFE_SecretKey					secretKey		= null;

		try {
			// Mirror of symmetricEncrypt: same key algorithm split, IV handling and part joining,
			// but with decryptInit, decryptUpdate and decryptFinal.
			String keyAlgo = algoTransformation.split("/", 2)[0];
			secretKey	= constructSecretKey(session, keyData, keyDataFormat, keyAlgo);

			try {
				cipher	= JSAFE_SymmetricCipher.getInstance(algoTransformation, session.getDevice());
				cipher.setIV(params, 0, params.length);

				cipher.decryptInit(secretKey);
			}
			catch (Exception e) {
				throw new SecurityException("Failed to initialize cipher, algoTransform=" + algoTransformation, e);
			}

			byte[] cleartextPart;
			byte[] cleartextFinal;
			try {
				cleartextPart	= cipher.decryptUpdate(ciphertext, 0, ciphertext.length);
				cleartextFinal	= cipher.decryptFinal();
			}
			catch (Exception e) {
				throw new SecurityException("Exception when decrypting, algoTransform=" + algoTransformation, e);
			}

			int cleartextLength = 0;
			if (cleartextPart != null)
				cleartextLength += cleartextPart.length;
			if (cleartextFinal != null)
				cleartextLength += cleartextFinal.length;

			byte[] cleartext = new byte[cleartextLength];

			int cleartextIndex = 0;
			if (cleartextPart != null && cleartextPart.length > 0) {
				System.arraycopy(cleartextPart, 0, cleartext, cleartextIndex, cleartextPart.length);
				cleartextIndex += cleartextPart.length;
			}
			if (cleartextFinal != null && cleartextFinal.length > 0) {
				System.arraycopy(cleartextFinal, 0, cleartext, cleartextIndex, cleartextFinal.length);
			}

			return cleartext;
		}
		finally {
			close(	secretKey,
					cipher);
		}
	}

	public static byte[] asymmetricEncrypt(Session session, byte[][] keyData, String keyDataFormat, String algoTransformation, byte[] cleartext, SecureRandom random) {
		JSAFE_AsymmetricCipher			cipher			= null;
		JSAFE_PublicKey					publicKey		= null;

		try {
			// The public key is built from keyData on the session's device; keyDataFormat is
			// passed through unchanged to setKeyData.
			String keyAlgo = algoTransformation.split("/", 2)[0];
			publicKey	= constructPublicKey(session, keyData, keyDataFormat, keyAlgo);

			try {
				cipher	= JSAFE_AsymmetricCipher.getInstance(algoTransformation, session.getDevice());

				// With PKCS#11 sessions present the session array is handed to encryptInit so the
				// operation runs against the token; a Java session has a null array and uses the
				// plain init.
				if (random != null) {
					if (session.sessions == null)
						cipher.encryptInit(publicKey, random);
					else
						cipher.encryptInit(publicKey, random, session.sessions);
				}
				else {
					// No random and no sessions uses the single-argument init.
					if (session.sessions == null)
						cipher.encryptInit(publicKey);
					else
						cipher.encryptInit(publicKey, random, session.sessions);
				}
			}
			catch (Exception e) {
				throw new SecurityException("Failed to initialize cipher, algoTransform=" + algoTransformation, e);
			}

			byte[] ciphertextPart;
			byte[] ciphertextFinal;
			try {
				ciphertextPart	= cipher.encryptUpdate(cleartext, 0, cleartext.length);
				ciphertextFinal	= cipher.encryptFinal();
			}
			catch (Exception e) {
				throw new SecurityException("Exception when encrypting, algoTransform=" + algoTransformation, e);
			}

			int ciphertextLength = 0;
			if (ciphertextPart != null)
				ciphertextLength += ciphertextPart.length;
			if (ciphertextFinal != null)
				ciphertextLength += ciphertextFinal.length;

			byte[] ciphertext = new byte[ciphertextLength];

			int ciphertextIndex = 0;
			if (ciphertextPart != null && ciphertextPart.length > 0) {
				System.arraycopy(ciphertextPart, 0, ciphertext, ciphertextIndex, ciphertextPart.length);
				ciphertextIndex += ciphertextPart.length;
			}
			if (ciphertextFinal != null && ciphertextFinal.length > 0) {
				System.arraycopy(ciphertextFinal, 0, ciphertext, ciphertextIndex, ciphertextFinal.length);
			}

			return ciphertext;
		}
		finally {
			close(	publicKey,
					cipher);
		}
	}

	public static byte[] asymmetricDecrypt(Session session, byte[][] keyData, String keyDataFormat, String algoTransformation, byte[] ciphertext) {
		JSAFE_AsymmetricCipher			cipher			= null;
		JSAFE_PrivateKey				privateKey		= null;

		try {
			String keyAlgo = algoTransformation.split("/", 2)[0];
			privateKey	= constructPrivateKey(session, keyData, keyDataFormat, keyAlgo);

			try {
				cipher	= JSAFE_AsymmetricCipher.getInstance(algoTransformation, session.getDevice());

				// Same session choice as in asymmetricEncrypt: the array is passed only when the
				// Session holds JSAFE sessions.
				if (session.sessions == null)
					cipher.decryptInit(privateKey);
				else
					cipher.decryptInit(privateKey, session.sessions);
			}
			catch (Exception e) {
				throw new SecurityException("Failed to initialize cipher, algoTransform=" + algoTransformation, e);
			}

			byte[] cleartextPart;
			byte[] cleartextFinal;
			try {
				cleartextPart	= cipher.decryptUpdate(ciphertext, 0, ciphertext.length);
				cleartextFinal	= cipher.decryptFinal();
			}
			catch (Exception e) {
				throw new SecurityException("Exception when decrypting, algoTransform=" + algoTransformation, e);
			}

			int cleartextLength = 0;
			if (cleartextPart != null)
				cleartextLength += cleartextPart.length;
			if (cleartextFinal != null)
				cleartextLength += cleartextFinal.length;

			byte[] cleartext = new byte[cleartextLength];

			int cleartextIndex = 0;
			if (cleartextPart != null && cleartextPart.length > 0) {
				System.arraycopy(cleartextPart, 0, cleartext, cleartextIndex, cleartextPart.length);
				cleartextIndex += cleartextPart.length;
			}
			if (cleartextFinal != null && cleartextFinal.length > 0) {
				System.arraycopy(cleartextFinal, 0, cleartext, cleartextIndex, cleartextFinal.length);
			}

			return cleartext;
		}
		finally {
			close(	privateKey,
					cipher);
		}
	}

	public static byte[] hmac(Session session, byte[][] keyData, String keyDataFormat, String hmacTransformation, byte[] data) {
		JSAFE_SecretKey	hmacKey		= null;
		JSAFE_MAC		mac			= null;

		try {
			// The key is always built with the fixed algorithm "HMAC", whatever hmacTransformation
			// says.
			hmacKey	= constructSecretKey(session, keyData, keyDataFormat, "HMAC");

			try {
				mac	= JSAFE_MAC.getInstance(hmacTransformation, session.getDevice());
				mac.macInit(hmacKey, null);
			}
			catch (Exception e) {
				throw new SecurityException("Failed to initialize mac engine, hmacTransform=" + hmacTransformation, e);
			}

			// The output buffer is sized from the engine's reported MAC size and filled by
			// macFinal at offset 0.
			byte[] hmac = new byte[mac.getMACSize()];
			try {
				mac.macUpdate(data, 0, data.length);
				mac.macFinal(hmac, 0);

				return hmac;
			}
			catch (Exception e) {
				throw new SecurityException("Exception when decrypting, hmacTransform=" + hmacTransformation, e);
			}
		}
		finally {
			close(	mac,
					hmacKey);
		}
	}

	/**
	 * @param transformation: e.g. X931Random-6, SHA1Random, MD5Random, etc
	 */
	public static SecureRandom getSecureRandom(Session session, String transformation, byte[] seed) {
		// With a seed, setSeed is used; with a null seed the instance is cast to
		// JSAFE_SecureRandom and autoseeded. Any failure becomes a SecurityException naming the
		// transformation.
		try {
			//define our secure random number generator
			SecureRandom random = JSAFE_SecureRandom.getInstance(transformation, session.getDevice());

			if (seed != null)
				random.setSeed(seed);
			else
				((JSAFE_SecureRandom)random).autoseed();

			return random;
		}
		catch (Exception e) {
			throw new SecurityException("Failed to initialize secure random, transformation=" + transformation, e);
		}
	}

	/**
	 * The returned key belongs to the caller, who must pass it to close; on failure the partly
	 * built key is cleared before the exception is thrown.
	 */
	public static JSAFE_SecretKey constructSecretKey(Session session, byte[][] keyData, String keyDataFormat, String keyAlgo) {
		JSAFE_SecretKey secretKey = null;
		try {
			secretKey	= JSAFE_SecretKey.getInstance(keyAlgo, session.getDevice());
			secretKey.setKeyData(keyDataFormat, keyData);

		}
		catch (Exception e) {
			close(secretKey);
			throw new SecurityException("Exception occured when reconstructing secret key, algo=" + keyAlgo + ", keyDataFormat=" + keyDataFormat, e);
		}
		return secretKey;
	}

	public static JSAFE_PublicKey constructPublicKey(Session session, byte[][] keyData, String keyDataFormat, String keyAlgo) {
		JSAFE_PublicKey publicKey = null;
		try {
			publicKey	= JSAFE_PublicKey.getInstance(keyAlgo, session.getDevice());
			publicKey.setKeyData(keyDataFormat, keyData);

		}
		catch (Exception e) {
			close(publicKey);
			throw new SecurityException("Exception occured when reconstructing public key, algo=" + keyAlgo + ", keyDataFormat=" + keyDataFormat, e);
		}
		return publicKey;
	}


	public static JSAFE_PrivateKey constructPrivateKey(Session session, byte[][] keyData, String keyDataFormat, String keyAlgo) {
		JSAFE_PrivateKey privateKey = null;
		try {
			// Only the KeyToken format with the property enabled runs the prefix check; every
			// other format passes keyData to setKeyData unchanged.
			if (FORMAT_KEYTOKEN.equals(keyDataFormat) && isAutoKeyIdTransformation())
				keyData = transformKeyToken(keyData);

			privateKey	= JSAFE_PrivateKey.getInstance(keyAlgo, session.getDevice());
			privateKey.setKeyData(keyDataFormat, keyData);
		}
		catch (Exception e) {
			close(privateKey);
			throw new SecurityException("Exception occured when reconstructing private key, algo=" + keyAlgo + ", keyDataFormat=" + keyDataFormat, e);
		}
		return privateKey;
	}

	/**
	 * Eight-byte prefixes compared against the start of the second key data element in
	 * transformKeyToken.
	 */
	public static final byte KEY_DATA_OLD_PREFIX_PUBLIC[] = new byte[]{0,0,0,2,  0,0,0,0};
	public static final byte KEY_DATA_OLD_PREFIX_PRIVATE[] = new byte[]{0,0,0,3,  0,0,0,0};
	public static byte[][] transformKeyToken(byte[][] keyData){
		// Acts only when there are exactly two elements and the second is longer than 20 bytes;
		// otherwise the input array is returned as is.
		if (keyData.length == 2 && keyData[1].length > 20){
			byte[] first8Bytes = BinUtil.subBytes(keyData[1], 0, 8);
			if (Arrays.equals(KEY_DATA_OLD_PREFIX_PUBLIC, first8Bytes) || Arrays.equals(KEY_DATA_OLD_PREFIX_PRIVATE, first8Bytes)){
				if (log.isTraceEnabled())
					log.trace("KeyId matches the old prefix, length=" + keyData[1].length);
				// Calls subBytes from offset 8 with the length minus 8, so a 28-byte element
				// starting with a listed prefix yields offset 8 and length 20. The first element
				// is reused untouched in the new outer array.
				byte[] withoutPrefix = BinUtil.subBytes(keyData[1], 8, keyData[1].length-8);
				return new byte[][]{keyData[0], withoutPrefix};
			}
			else {
				if (log.isTraceEnabled())
					log.trace("KeyId doesn't match the old prefix, but its length is larger than 20 bytes, length=" + keyData[1].length);
			}

		}
		return keyData;
	}

	/**
	 * transformation is e.g. AES/CBC/PKCS5Padding or 3DES_EDE/CBC/PKCS5Padding
	 */
	public static JSAFE_SecretKey generateSecretKey(Session session, String algoTransformation, int keySize, SecureRandom random) {
		// The cipher only supplies a blank key of the matching algorithm and is cleared in
		// finally; the generated key is returned to the caller, who must close it.
		JSAFE_SymmetricCipher	cipher	= null;
		JSAFE_SecretKey			secretKey	= null;
		try {
			try {
				cipher	= JSAFE_SymmetricCipher.getInstance(algoTransformation, session.getDevice());
			}
			catch (Exception e) {
				throw new SecurityException("Failed to initialize cipher, algoTrans=" + algoTransformation, e);
			}

			secretKey	= cipher.getBlankKey();
			try {
				secretKey.generateInit(new int[]{keySize}, random);
				secretKey.generate();

				return secretKey;
			}
			catch (Exception e) {
				// On generation failure the key is cleared before the exception so no half-made
				// key escapes.
				close(secretKey);
				throw new SecurityException("Exception occured when generating secret key, algoTrans=" + algoTransformation + ", keySize=" + keySize + ", random=" + random, e);
			}
		}
		finally {
			close(cipher);
		}
	}

	/**
	 * transformation in digital signature is e.g. RSA, DSA etc.
	 * transformation in encryption is e.g. RSA/PKCS1Block02Pad, RSA/PKCS1V2OAEPPad etc
	 */
	public static JSAFE_KeyPair generateAsymmetricKeyPair(Session session, String algoTransformation, int keySize, SecureRandom random, int publicKeyUsage, int privateKeyUsage) {
		JSAFE_AsymmetricCipher	cipher	= null;
		JSAFE_KeyPair			keyPair	= null;
		try {

			try {
				cipher	= JSAFE_AsymmetricCipher.getInstance(algoTransformation, session.getDevice());
			}
			catch (Exception e) {
				throw new SecurityException("Failed to initialize cipher, algoTrans=" + algoTransformation, e);
			}

			try {
				// The key pair algorithm is the text before the first slash, e.g.
				// "RSA/PKCS1Block02Pad" gives "RSA".
				String keyAlgo = algoTransformation.split("/", 2)[0];
				keyPair	= JSAFE_KeyPair.getInstance(keyAlgo, session.getDevice());

				// 1 = public key, 2 = private key
				JSAFE_KeyAttributes pubKeyAttrs = new JSAFE_KeyAttributes(1, publicKeyUsage, 0, 0);
				JSAFE_KeyAttributes priKeyAttrs = new JSAFE_KeyAttributes(2, privateKeyUsage, 0, 0);

				// Usage flags from the caller go into the attributes of each half before
				// generation starts.
				keyPair.setPublicKeyAttributes(pubKeyAttrs);
				keyPair.setPrivateKeyAttributes(priKeyAttrs);
				// PKCS#11 sessions go to generateInit so generation runs on the token; other
				// devices use generateStrongInit. Both receive the key size with 65537 as the
				// second element.
				if (session.isPKCS11())
					keyPair.generateInit(null, new int[]{keySize, 65537}, random, session.sessions);
				else
					keyPair.generateStrongInit(null, new int[]{keySize, 65537}, random);
				keyPair.generate();

				return keyPair;
			}
			catch (Exception e) {
				// On failure the key pair is cleared; on success it is returned to the caller, who
				// owns it.
				close(keyPair);
				throw new SecurityException("Exception occured when generating key pair, algoTrans=" + algoTransformation + ", keySize=" + keySize + ", random=" + random, e);
			}
		}
		finally {
			close(cipher);
		}
	}

	/**
	 * Clears sensitive data by calling clearSensitiveData through reflection on JSAFE objects and
	 * Sessions; other types and nulls are ignored, and any error from lookup or invocation is
	 * swallowed so cleanup never throws.
	 */
	public static void close(Object ...objects) {
		if (objects == null)
			return;
		for (Object object: objects) {
			if (object == null)
				continue;

			if (object instanceof JSAFE_Object || object instanceof Session) {
				try {
					Method method = object.getClass().getMethod("clearSensitiveData");
					if (method != null)
						method.invoke(object);
				}
				catch (Throwable e) {
					//do nothing
				}
			}
		}
	}

	private static boolean isAutoKeyIdTransformation() {
		// The value is trimmed before parsing; parseBoolean is true only for "true" in any case,
		// so any other value turns the transformation off.
		return Boolean.parseBoolean(System.getProperty(PROP_BSAFE_KEY_ID_TRANSFORMATION, Boolean.TRUE.toString()).trim());
	}

	public static class Session {
		/**
		 * Shared Java-device session with no JSAFE sessions and batch id -1; pool batch ids start
		 * at 1 and only increase, so checkIn never queues it.
		 */
		public static final Session JAVA_SESSION = new Session(null, -1);

		public final JSAFE_Session[] sessions;
		final long creationTime = System.currentTimeMillis();
		/**
		 * Set by SessionPool.checkOut each time the session is handed out; volatile so the write
		 * is visible to other threads.
		 */
		volatile long lastAccessTime = 0;

		final int poolBatchId;

		public Session(JSAFE_Session[] sessions, int poolBatchId) {
			// A null array is kept as null and means the pure-Java device; the cipher methods
			// then use the plain init without a session array.
			this.sessions = sessions;
			this.poolBatchId = poolBatchId;
		}

		/**
		 * A null or empty array means the Java device; otherwise the first session's device is
		 * reported.
		 */
		public String getDevice() {
			if (sessions == null || sessions.length == 0)
				return DEVICE_JAVA;
			return sessions[0].getDevice();
		}

		public boolean isPKCS11() {
			return DEVICE_PKCS11.equalsIgnoreCase(getDevice());
		}

		public boolean isJava() {
			// True for the shared constant by identity, or for any session whose device reads as
			// Java.
			return JAVA_SESSION == this || DEVICE_JAVA.equalsIgnoreCase(getDevice());
		}

		public void close() {
			// Each JSAFE session is cleared through JSafeWrapper.close; the Java session has
			// nothing to close.
			if (sessions == null)
				return;
			for (JSAFE_Session i: sessions)
				JSafeWrapper.close(i);
		}

		public void clearSensitiveData() {
			// Lets JSafeWrapper.close treat a Session like a JSAFE object through the same
			// reflective method name.
			close();
		}
	}

	public static class SessionPool implements Closeable {
		/**
		 * The default is always replaced by the constructor argument.
		 */
		private		int													maxPoolSize					=10;
		/**
		 * Idle sessions only; its capacity equals maxPoolSize and poolSize never goes past it, so
		 * each created session fits.
		 */
		private final LinkedBlockingQueue<Session>						queue;
		private final String											libName;
		private final String											tokenLabel;
		/**
		 * Counts sessions created in the current batch, whether idle or checked out.
		 */
		private final AtomicInteger										poolSize			= new AtomicInteger(0);
		/**
		 * Starts at 1 and is incremented by each recycle; sessions carry the id of the batch that
		 * made them.
		 */
		private final AtomicInteger										poolBatchId			= new AtomicInteger(1);
		/**
		 * checkOut holds the read lock and recyclePool the write lock, so no checkout runs while a
		 * recycle is in progress.
		 */
		private final ReentrantReadWriteLock							poolLock			= new ReentrantReadWriteLock();
		private final AtomicBoolean										isReady;

		private final Timer recyclerTimer;

		/**
		 * Every session of the current batch, idle or checked out, kept so recycle can force-close
		 * those not returned.
		 */
		private final List<Session> sessions;

		public SessionPool(String libName, String tokenLabel, int maxPoolSize, long recycleIntervalInMillis) {
			this.libName = libName;
			this.tokenLabel = tokenLabel;
			this.maxPoolSize = maxPoolSize;

			log.info("Create new session pool for libName=" + libName + " tokenLabel=" + tokenLabel + ", maxPoolSize=" + maxPoolSize + ", recycleInterval=" + recycleIntervalInMillis + " ms");

			queue = new LinkedBlockingQueue<Session>(maxPoolSize);
			sessions = Collections.synchronizedList(new ArrayList<Session>());
			isReady	= new AtomicBoolean(true);

			// A daemon timer, so it does not keep the JVM alive; with an interval of zero or less
			// no task is scheduled.
			this.recyclerTimer	= new Timer("AM-SesPool-" + tokenLabel, true);
			if (recycleIntervalInMillis > 0) {
				this.recyclerTimer.schedule(new TimerTask() {
					// Reset on each success; a failure that finds it above 3 cancels the timer,
					// e.g. failures one to four see 0 to 3 and the fifth in a row cancels.
					private int failCounter = 0;
					@Override
					public void run() {
						try {
							recyclePool();
							failCounter = 0;
						}
						catch (Throwable t) {
							log.error("Failed to recycle", t);
							if (failCounter > 3) {
								recyclerTimer.cancel();
								log.warn("Cancel recycler timer as it has failed to run for three times");
							}
							failCounter++;
						}
					}
				}, recycleIntervalInMillis, recycleIntervalInMillis);
			}
		}

		public Session checkOut(char[] userPin) {
			Session session	= null;

			// This first closed check is outside the try, so it throws IllegalStateException
			// directly; the recheck under the read lock is wrapped in JavaRuntimeException.
			if (!this.isReady.get())
				throw new IllegalStateException("Session pool has been closed");

			try {
				long wait1 = System.currentTimeMillis();
				this.poolLock.readLock().lock();
				long wait2 = System.currentTimeMillis();

				if (log.isDebugEnabled() && wait2-wait1 > 3000)
					log.debug("Acquire read lock after more than three seconds, waited for " + (wait2-wait1) + " ms. No need to be alarmed if there's a recycle operation recently");

				try {
					if (!isReady.get())
						throw new IllegalStateException("Session pool has been closed");

					//get a free session from the pool
					session = queue.poll();
					// The size test here has no lock; createSession repeats it under
					// synchronization and returns null if others reached the cap first, which
					// falls through to the timed wait.
					if (session == null && poolSize.get() < this.maxPoolSize)
						session = createSession(userPin);

					// Waits up to 10 seconds for another caller to check a session in.
					if (session == null)
						session = queue.poll(10, TimeUnit.SECONDS);

					if (session == null)
						throw new SystemException.JavaRuntimeException("Failed to get session, waited for 10 seconds");
				}
				finally {
					poolLock.readLock().unlock();
				}

				if (log.isTraceEnabled()) {
					log.trace("Pool size=" + poolSize.get() + ", available=" + queue.size());
				}

				session.lastAccessTime = System.currentTimeMillis();
				return session;
			}
			catch (Throwable	e) {
				// A session already obtained is closed before the failure is rethrown, so it is
				// not lost while still open.
				if (session != null)
					session.close();
				throw new SystemException.JavaRuntimeException("Failed to get session", e);
			}
		}
		/**
		 * Call this method in the finally block as the session is returned to the pool
		 * Otherwise, the session may not be utilized.
		 */
		public void checkIn(Session session) {
			if (session == null) return;

			// Sessions from an earlier batch were closed by recyclePool and are dropped here
			// instead of being queued.
			if (session.poolBatchId == poolBatchId.get()) {
				queue.offer(session);
			}
		}

		/**
		 * Synchronized so concurrent callers cannot push poolSize past the cap; it also excludes
		 * recyclePool's synchronized block, and isReady is rechecked so a closed pool opens
		 * nothing.
		 */
		private synchronized Session createSession(char[] userPin) {
			if ((poolSize.get() < this.maxPoolSize) && isReady.get()) {

				Session session = JSafeWrapper.createSession(this.libName, this.tokenLabel, userPin, poolBatchId.get());
				sessions.add(session);
				poolSize.incrementAndGet();
				log.info("Adding session to pool batch #" + session.poolBatchId + ", new size is " + poolSize.get());
				return session;
			}
			else {
				return null;
			}
		}

		public void recyclePool() {
			log.info("Recycling session pool libName" + this.libName + ", tokenLabel=" + this.tokenLabel);

			// The write lock waits for running checkouts to release the read lock and blocks new
			// ones; checkIn takes no lock, so sessions returned during the drain still reach the
			// queue.
			this.poolLock.writeLock().lock();
			synchronized (this) {
				try {
					List<Session> old = new ArrayList<Session>(poolSize.get());

					int oldPoolSize = poolSize.get();

					// Drains up to poolSize sessions, waiting 5 seconds per session; e.g. with 3
					// sessions and one held past 5 seconds, 2 are closed gracefully and 1
					// forcefully.
					while (poolSize.get() > 0) {
						Session session = queue.poll(5, TimeUnit.SECONDS);
						if (session == null) {
							log.warn("Waited for 5 seconds to acquire old session to recycle, giving up, force recycle the rest");
							break;
						}
						else {
							old.add(session);
							poolSize.decrementAndGet();
							log.debug("Acquire old session, poolSize=" + poolSize.get() + ", session=" + session);
						}
					}

					log.info("Closing gracefully " + old.size() + " sessions out of " + oldPoolSize);
					for (Session session: old) {
						session.close();
						this.sessions.remove(session);
					}

					// What remains in the list are sessions still checked out; closing them makes
					// later use by their holders fail.
					if (!sessions.isEmpty()) {
						log.info("Closing forcefully " + sessions.size() + " sessions out of " + oldPoolSize + ". You may see an exception for those checking out the connection but did not return it on time");
						for (Session session: this.sessions)
							session.close();
					}

					// The batch id is bumped before the queue is cleared, so late check-ins of old
					// sessions are dropped and any that slipped in are discarded.
					this.poolBatchId.incrementAndGet();
					this.queue.clear();
					this.sessions.clear();
					this.poolSize.set(0);

					log.debug("Pool batch id is incremented to " + this.poolBatchId.get() + ". Pool and pool size are reset");
				}
				catch (Throwable t) {
					// Any failure while recycling is rethrown as a JavaRuntimeException; the write
					// lock is still released in finally.
					throw new SystemException.JavaRuntimeException("Failed to rollover to new batch of sessions", t);
				}
				finally {
					this.poolLock.writeLock().unlock();
				}
			}
		}

		@Override
		public void close() {
			// Cleared first so new checkOuts fail at once; recyclePool then closes every session
			// of the current batch.
			this.isReady.set(false);
			log.info("Closing session pool for libName=" + this.libName + ", tokenLabel=" + this.tokenLabel);

			try {
				if(this.recyclerTimer != null)
					this.recyclerTimer.cancel();
			}
			catch (Throwable t) {
				log.debug("Failed to cancel recycler timer");
			}

			// recyclePool takes the write lock again; the lock is reentrant, so it is held twice
			// here and released once inside and once after.
			this.poolLock.writeLock().lock();
			recyclePool();
			this.poolLock.writeLock().unlock();
		}

		public int getBatchId() {
			// Current batch id; sessions carrying another id are ignored on check-in.
			return this.poolBatchId.get();
		}

	}

	public static void main(String args[]) throws Exception {
		// Runs on the Java device; getSessionPool only caches a pool and starts its timer, without
		// opening a session.
		Session		ses = Session.JAVA_SESSION;
		SecureRandom	random	= null;
		JSAFE_SecretKey				key		= null;
		JSAFE_KeyPair					keyPair	= null;

		try {
			getSessionPool("cryptoki.dll", "eservices1", 10, 10000);
			byte[] rn = new byte[32];

			// Each call makes a new SHA1Random generator with a null seed, so it autoseeds, then
			// fills 32 bytes that are printed as hex.
			random = getSecureRandom(ses, SECURE_RANDOM_SHA1RANDOM, null);
			random.nextBytes(rn);
			System.out.println(EncodingUtil.hexBinEncodeAsString(rn));

			random = getSecureRandom(ses, SECURE_RANDOM_SHA1RANDOM, null);
			random.nextBytes(rn);
			System.out.println(EncodingUtil.hexBinEncodeAsString(rn));

		}
		finally {
			close(	keyPair,
					key);
			ses.close();
		}
	}
}
