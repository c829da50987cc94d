/*
 * Encrypts, decrypts, generates and imports symmetric keys and RSA key pairs through JSafeWrapper.
 * It runs either in-process, when no token label or library name is configured, or on sessions
 * checked out of a shared pool for a configured token. initialize must run first: it reads the
 * provider's attributes, builds the pool and retry settings, and collects this provider's system
 * properties. The public encrypt and decrypt calls wrap a core routine in a retry loop that
 * recycles the pool when an exception's message chain matches the configured regex. Key material
 * is held as KeyData, stored in the KeyInfo as JSON encoded by the server crypto service, and
 * cached on the KeyInfo after the first decode.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfo.CryptoDescriptor;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;
import com.galtenex.am.dto.bean.KeyInfo.SaltingScheme;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.dto.exception.SystemException.SecurityException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.BinUtil;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.JSafeAm4Util;
import com.galtenex.am.util.JSafeWrapper;
import com.galtenex.am.util.JSafeWrapper.Session;
import com.galtenex.am.util.MapUtil;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_SecretKey;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RsaBsafeKeyProvider implements IKeyProviderHandler, IModuleFeature.IEncrypt, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IExternalizedCrypto,
		IModuleFeature.IProvideAsymmetricKeys, IModuleFeature.IStopable {

	private static final Logger log = LogManager.getLogger(RsaBsafeKeyProvider.class);

	
	/**
	 * System-property prefix; initialize keeps properties under this prefix plus ".", then narrows
	 * them to this provider's id, and getUserPin reads from that subset.
	 */
	public static final String PROP_BSAFE="am.crypto.bsafe";
	/**
	 * Key of the encrypted token PIN inside the provider-specific properties; BaseEncryptor
	 * decrypts it on each session checkout.
	 */
	public static final String PARAM_USERPIN="userpin";
	
	public static final String ATTR_TokenLabel = "TokenLabel";
	public static final String ATTR_LibraryName = "LibraryName";
	public static final String ATTR_MaxSesPoolSize = "MaxSesPoolSize";
	public static final String ATTR_RecycleIntervalInMinutes = "RecycleInterval";
	public static final String ATTR_MaxRetries = "MaxRetries";
	public static final String ATTR_RetryRegex = "RetryRegex";
	public static final String ATTR_RetryIntervalInSecs = "RetryInterval";
	
	
	public static final AttributeDefinition DEF_TokenLabel = new AttributeDefinition(ATTR_TokenLabel,DataType.STRING,EncryptionFlag.NO,false);
	public static final AttributeDefinition DEF_LibraryName = new AttributeDefinition(ATTR_LibraryName,DataType.STRING,EncryptionFlag.NO,false);
	/**
	 * Number of pooled sessions passed to JSafeWrapper.getSessionPool: default 10, allowed range 1
	 * to 50.
	 */
	public static final AttributeDefinition DEF_MaxSesPoolSize = new AttributeDefinition(ATTR_MaxSesPoolSize,DataType.INTEGER,EncryptionFlag.NO,false).setDefaultValue(10).setFloor(1).setCeiling(50);
	/**
	 * Given in minutes and converted to milliseconds in initialize; for example the default 60
	 * becomes 3,600,000 ms.
	 */
	public static final AttributeDefinition DEF_RecycleIntervalInMinutes = new AttributeDefinition(ATTR_RecycleIntervalInMinutes,DataType.INTEGER,EncryptionFlag.NO,false).setDefaultValue(60).setFloor(0).setCeiling(1440);
	/**
	 * Default 0 leaves retry disabled, because initialize enables retry only when this is above
	 * zero.
	 */
	public static final AttributeDefinition DEF_MaxRetries = new AttributeDefinition(ATTR_MaxRetries,DataType.INTEGER,EncryptionFlag.NO,false).setDefaultValue(0).setFloor(0).setCeiling(10);
	/**
	 * Matched with String.matches, so it must cover the whole exception message; a blank value
	 * disables retry even when MaxRetries is set.
	 */
	public static final AttributeDefinition DEF_RetryRegex = new AttributeDefinition(ATTR_RetryRegex,DataType.STRING,EncryptionFlag.NO,false);
	/**
	 * Minimum spacing between pool recycles, in seconds; for example the default 1 becomes 1000 ms
	 * in retryIntervalInMillis.
	 */
	public static final AttributeDefinition DEF_RetryIntervalInSecs = new AttributeDefinition(ATTR_RetryIntervalInSecs,DataType.INTEGER,EncryptionFlag.NO,false).setDefaultValue(1).setFloor(1).setCeiling(30);
	
	
	/**
	 * Returned as is by getAttributeDefinitions; ATTRIBUTE_DEFINITIONS_MAP is built from this same
	 * array.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition [] 
	 { 
	    DEF_TokenLabel,
	    DEF_LibraryName,
	    DEF_MaxSesPoolSize,
	    DEF_RecycleIntervalInMinutes,
	    DEF_MaxRetries,
	    DEF_RetryRegex,
	    DEF_RetryIntervalInSecs
	};
	
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = 
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
    
	protected IServerContext serverContext;
	protected IKeyProvider keyProvider;
	
	/**
	 * Set when both token label and library name are blank. In that mode pool stays null, every
	 * session is JAVA_SESSION, and the retry loops are bypassed.
	 */
	private boolean isJavaDevice = false;
	
	/**
	 * Every system property under the am.crypto.bsafe prefix; thisBsafeParams is the part of it
	 * under this provider's id.
	 */
	protected Map<String,String> bsafeParams;
	protected Map<String,String> thisBsafeParams;


	/**
	 * The retry fields are only assigned in the token branch of initialize; in the in-process mode
	 * they keep these defaults.
	 */
	private boolean isRetryEnabled = false;
	private int maxRetries = 0;
	private String retryRegex = "";
	private int retryIntervalInMillis = 0;
	/**
	 * Time of the last recycle. Starting at 0 makes the first recycle's elapsed time huge, so it
	 * never waits for the interval.
	 */
	private AtomicLong lastRecycle = new AtomicLong(0);
	
	
	/**
	 * Session pool shared by all calls. The retry loops treat a change of its batch id as a
	 * completed recycle and count recycles by the difference between batch ids.
	 */
	private JSafeWrapper.SessionPool pool = null;
	
	
	
	
	
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.serverContext=ctx;
		this.keyProvider=(IKeyProvider)baseObj;
		
		String tokenLabel = keyProvider.getAttributeStringValueWithDefault(ATTR_TokenLabel);
		String libraryName = keyProvider.getAttributeStringValueWithDefault(ATTR_LibraryName);
		// Both values must be blank for the in-process mode; if only one is set, the token branch
		// runs with the other blank.
		if( TypeUtil.stringEmpty(tokenLabel, true) && TypeUtil.stringEmpty(libraryName, true) ) {
			this.isJavaDevice = true;
		} else {
			int poolSize = keyProvider.getAttributeIntegerValueWithDefault(ATTR_MaxSesPoolSize);
			// The 1000L literal makes the multiplication long; the largest allowed value, 1440
			// minutes, gives 86,400,000 ms.
			long recycleIntervalInMillis = keyProvider.getAttributeIntegerValueWithDefault(ATTR_RecycleIntervalInMinutes)*60*1000L;
			this.pool = JSafeWrapper.getSessionPool(libraryName, tokenLabel, poolSize, recycleIntervalInMillis);
			
			
			this.maxRetries = keyProvider.getAttributeIntegerValueWithDefault(ATTR_MaxRetries);
			this.retryRegex  = keyProvider.getAttributeStringValueWithDefault(ATTR_RetryRegex);
			this.retryIntervalInMillis = keyProvider.getAttributeIntegerValueWithDefault(ATTR_RetryIntervalInSecs)*1000;
			
			
			
			// Retry needs both conditions: maxRetries above zero here and a non-blank regex in the
			// check below, which can turn it back off.
			if(this.maxRetries>0) {
				this.isRetryEnabled = true;
			}
		
			
			if(TypeUtil.stringEmpty(this.retryRegex,true)) {
				this.isRetryEnabled=false;
				log.info("Regular expression for retry is not configured, retry feature will be disabled");
			}
			
			
			if(this.isRetryEnabled) {
				log.info("Retry is configured: maxRetries="+this.maxRetries+", retryIntervalInMillis="+this.retryIntervalInMillis+", regular expression for valid retry="+retryRegex);
			} else {
				log.info("Retry is disabled");
			}
			
		}
		
		// Runs in both modes, so getUserPin has its parameter map whichever branch was taken.
		bsafeParams = MapUtil.toMap(System.getProperties(),new HashMap<String,String>());
		bsafeParams = MapUtil.filterByPrefix(bsafeParams, PROP_BSAFE+".", true, false);
		thisBsafeParams = MapUtil.filterByPrefix(bsafeParams, keyProvider.getId()+".", true, false);
	}

	
	/**
	 * Called on every pool checkout. Throws IllegalArgumentException when this provider has no
	 * userpin property, so token mode cannot open sessions without it.
	 */
	private char[] getUserPin() {
		String encpin = thisBsafeParams.get(PARAM_USERPIN);
		if(encpin==null) {
			throw new IllegalArgumentException("HSM user pin is not specified");
		}
		
		String pin = BaseEncryptor.decryptPassphrase(encpin);
		return pin.toCharArray();
	}
	
	
	/**
	 * Returns the formatted descriptor followed by the Base64 ciphertext; decryptValue parses the
	 * descriptor and decodes everything after its end. The algorithm is the part of the
	 * transformation before the first "/", so "AES/CBC/PKCS5Padding" gives "AES".
	 */
	@Override
	public String encryptValue(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		try {
			byte[] ciphertext = encryptValueWithoutDescriptor(keyInfo,clearTextAsByte,salt,params);
			
			// add crypto descriptor
			String encryptedValueBase64Encoded = EncodingUtil.toString(EncodingUtil.base64Encode(ciphertext));
			String transformation = null;
			if( KeyType.SecretKey == keyInfo.getKeyType() ) {
				transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
			} else {
				transformation = BsafeAsymmetricKeyTemplate.getTransformation(keyInfo);
			}
			String algo=transformation.split("/",2)[0];
			String descriptor=new CryptoDescriptor(algo,keyInfo.getKeyId(),0).getFormatted();
			return descriptor+encryptedValueBase64Encoded;
		
		
		} catch( BaseRuntimeException e ) {
			throw e;
		} catch( Exception e ) {
			throw new SecurityException("Failed to decrypt value, msg="+e.getMessage(),e);
		}
	}

	
	@Override
	public String encryptValue(IKeyInfoSet keyInfoSet, int index, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		return null;
	}

	/**
	 * In token mode each attempt is followed by a check: if the exception matches the retry regex
	 * and the recycle budget remains, the pool is recycled and the whole operation is repeated.
	 */
	@Override
	public byte[] encryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		if( this.isJavaDevice ) {
			return encryptValueWithoutDescriptor_core(keyInfo,clearTextAsByte,salt,params);
		}
		
		// Read once, so the recycle budget covers the whole call even when other threads recycle
		// the pool meanwhile.
		int initialPoolBatchId = this.pool.getBatchId();
		
		for( ; ; ) {
		
			// Read before each attempt so that recycleSessionPool can tell whether another caller
			// has already recycled since this attempt began.
			int poolBatchId = this.pool.getBatchId();
			
			try {
				return encryptValueWithoutDescriptor_core(keyInfo,clearTextAsByte,salt,params);
			} catch (Exception e) {
				try {
					if( this.isRetryEnabled && this.isValidSessionException(e) ) {
						// Example with maxRetries 2 and initial id 5: failures at ids 5 and 6
						// recycle and retry, and a failure at id 7 gives a difference of 2, which
						// stops. Recycles made by other threads also use up this budget.
						if( poolBatchId - initialPoolBatchId < this.maxRetries ) {
							log.warn("Exception occurred and the exception is valid to trigger session pool reycling",e);
							this.recycleSessionPool(poolBatchId);
							continue;
						} else {
							log.warn("Number of retries have been exceeded without a success, initial poolBatchId="+initialPoolBatchId+", last poolBatchId="+poolBatchId);
						}
					}
				} catch(Throwable t ) {
					log.info("Exception occurred when processing a retry",t);
				}
				if( e instanceof SecurityException ) {
					throw (SecurityException)e;
				}
				throw new SecurityException("Exception occurred",e); 
			}
			
			
		}
		
	}
	
	
	
	/**
	 * Checks out one session per call and returns it in the finally block. Every failure inside is
	 * rewrapped as "Failed to encrypt", so the retry regex has to be found further down the cause
	 * chain.
	 */
	private byte[] encryptValueWithoutDescriptor_core(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		
		Session session = this.createSession();
		try {
			byte[] cleartext = clearTextAsByte;
			if( KeyType.SecretKey == keyInfo.getKeyType() ) {
				// Starts empty and is replaced by a salting scheme below; without a valid scheme
				// the method throws before encrypting.
				byte[] iv = new byte[0];
				byte[] ivToStore = null;
				boolean storeIv = false;
				
				
				String transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
				String srandomTransform = BsafeSymmetricKeyTemplate.getSecureRandomForIV(keyInfo);
				
				SecureRandom srandom = JSafeWrapper.getSecureRandom(Session.JAVA_SESSION, srandomTransform, null);
				// 16 for AES, 8 for 3DES_EDE, and 0 for any other algorithm, which gives an empty
				// IV and, with SHA1_IV_XOR, nothing prepended.
				int blockSize = this.getBlockSize(transformation);
				try {
					
					SaltingScheme saltingScheme = BsafeSymmetricKeyTemplate.getSaltingScheme(keyInfo);
					// The IV is the first blockSize bytes of SHA-1(salt) XOR a fresh random block,
					// and that random block is stored in front of the ciphertext. A null or empty
					// salt uses a zero-filled block, so the IV is the random block itself.
					if( SaltingScheme.SHA1_IV_XOR == saltingScheme ) { // store IV
					
						byte[] saltBytes = ((salt==null)||(salt.length()<=0)) ? (new byte[blockSize]) : ( CryptoUtil.sha1Digest(salt) ) ;
						byte[] random = new byte[blockSize];
						srandom.nextBytes(random);
						iv = BinUtil.xor(saltBytes,0, random, 0, blockSize);
						
						ivToStore = random;
						storeIv = true;
						
					} else if(SaltingScheme.SHA1_IV == saltingScheme ) {
						
						// The IV is the first blockSize bytes of the 20-byte SHA-1 of the salt, so
						// nothing is stored, and decryption needs exactly the same salt.
						byte[] saltBytes = ((salt==null)||(salt.length()<=0)) ? (new byte[blockSize]) : ( CryptoUtil.sha1Digest(salt) ) ;
						iv = new byte[blockSize];
						System.arraycopy(saltBytes, 0,iv,0,blockSize);
							
					} else {
						throw new SecurityException("Invalid salting scheme: "+saltingScheme);
					}
					
				} finally {
					// The random source is closed in every case, including when the salting scheme
					// is rejected.
					JSafeWrapper.close(srandom);
				}
				
				KeyData keyData = this.getSymmetricKeyData(keyInfo);
				byte[] ciphertext =  JSafeWrapper.symmetricEncrypt(session, keyData.keyData, keyData.format, 
						transformation , cleartext, iv);
				
				// Output layout is random block then ciphertext; for AES that is 16 bytes followed
				// by the cipher output, which decryptValueWithoutDescriptor_core splits at
				// blockSize.
				if(storeIv) {
					
					if( ivToStore == null ) {
						ivToStore = iv;
					}
					
					
					byte[] cipertextWithIv = new byte[ivToStore.length+ciphertext.length];
					System.arraycopy(ivToStore, 0, cipertextWithIv, 0, ivToStore.length);
					System.arraycopy(ciphertext, 0, cipertextWithIv, ivToStore.length, ciphertext.length);
					ciphertext = cipertextWithIv;
				}
				
				return ciphertext;
				
			} else if ( KeyType.KeyPair == keyInfo.getKeyType() ) {
				
				String srandomTransform = BsafeAsymmetricKeyTemplate.getSecureRandom(keyInfo);
				
				SecureRandom srandom = JSafeWrapper.getSecureRandom(Session.JAVA_SESSION, srandomTransform, null);
				try {
					
					String transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
					KeyData[] keyData = this.getAsymmetricKeyData(keyInfo);
					byte[] ciphertext =  JSafeWrapper.asymmetricEncrypt(Session.JAVA_SESSION, keyData[0].keyData, keyData[0].format, 
							transformation , cleartext, srandom);
					
					return ciphertext;
					
				} finally {
					JSafeWrapper.close(srandom);
				}
				
			} else {
				throw new SecurityException("Invalid key type "+keyInfo.getKeyType());
			}
			
			
		} catch (Exception e) {
			throw new SecurityException("Failed to encrypt",e);
		} finally {
			this.closeSession(session);
		}
	}

	
	/**
	 * Null or empty input returns null rather than throwing, and a missing descriptor is rejected
	 * before any decoding.
	 */
	@Override
	public byte[] decryptValue(IKeyInfo keyInfo, String encryptedText, String salt, Map<String, String> params) {
		try {
			if( encryptedText==null || encryptedText.length()==0) {
				return null;
			}
			CryptoDescriptor descriptor=CryptoUtilEx.parseCryptoDescriptor(encryptedText);
			if( descriptor == null ) {
				throw new SecurityException("Crypto descriptor is NULL");
			}
			
			
			// split encrypted value
			String encryptedValueBase64Encoded = encryptedText.substring(descriptor.getIndexEnd());
			byte[] encryptedValue = EncodingUtil.base64Decode(EncodingUtil.toBytes(encryptedValueBase64Encoded));
			
			return decryptValueWithoutDescriptor(keyInfo,encryptedValue,salt,params);
		
		} catch( BaseRuntimeException e ) {
			throw e;
		} catch( Exception e ) {
			throw new SecurityException("Failed to decrypt value, msg="+e.getMessage(),e);
		}
	}

	/**
	 * Same retry loop and recycle budget as encryptValueWithoutDescriptor, built around the
	 * decryption core.
	 */
	@Override
	public byte[] decryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] encryptedValue, String salt, Map<String, String> params) {
		if( this.isJavaDevice ) {
			return decryptValueWithoutDescriptor_core(keyInfo,encryptedValue,salt,params);
		}
		
		int initialPoolBatchId = this.pool.getBatchId();
	
		for( ; ; ) {
		
			int poolBatchId = this.pool.getBatchId();
			
			try {
				return decryptValueWithoutDescriptor_core(keyInfo,encryptedValue,salt,params);
			} catch (Exception e) {
				try {
					if( this.isRetryEnabled && this.isValidSessionException(e) ) {
						if( poolBatchId - initialPoolBatchId < this.maxRetries ) {
							log.warn("Exception occurred and the exception is valid to trigger session pool reycling",e);
							this.recycleSessionPool(poolBatchId);
							continue;
						} else {
							log.warn("Number of retries have been exceeded without a success, initial poolBatchId="+initialPoolBatchId+", last poolBatchId="+poolBatchId);
						}
					}
				} catch(Throwable t ) {
					log.info("Exception occurred when processing a retry",t);
				}
				if( e instanceof SecurityException ) {
					throw (SecurityException)e;
				}
				throw new SecurityException("Exception occurred",e); 
			}
			
			
		}
		
	}
	
	/**
	 * Reverses the encryption core, so the caller must pass the same salt that was used to
	 * encrypt.
	 */
	private byte[] decryptValueWithoutDescriptor_core(IKeyInfo keyInfo, byte[] encryptedValue, String salt, Map<String, String> params) {
	
		Session session = this.createSession();
		try {
			if( KeyType.SecretKey == keyInfo.getKeyType() ) {
				
				String transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
				int blockSize = this.getBlockSize(transformation);
				byte[] iv=new byte[0];
				byte[] ciphertext=encryptedValue;
				
				SaltingScheme saltingScheme = BsafeSymmetricKeyTemplate.getSaltingScheme(keyInfo);
				// Takes the first blockSize bytes as the stored random block and XORs it with the
				// salt hash to rebuild the IV. Input shorter than blockSize makes bytesSplit fail,
				// and that failure is wrapped as "Failed to decrypt".
				if( SaltingScheme.SHA1_IV_XOR.equals(saltingScheme) ) {
					byte[] saltBytes = ((salt==null)||(salt.length()<=0)) ? (new byte[blockSize]) : ( CryptoUtil.sha1Digest(salt)) ;
					byte [][] split = bytesSplit(encryptedValue,blockSize);

					byte[] ivFromCiphertext = split[0];
					ciphertext = split[1];

					iv = BinUtil.xor(saltBytes,0, ivFromCiphertext, 0, ivFromCiphertext.length);

				} else if( SaltingScheme.SHA1_IV.equals(saltingScheme) ) {

					byte[] saltBytes = ((salt==null)||(salt.length()<=0)) ? (new byte[blockSize]) : ( CryptoUtil.sha1Digest(salt)) ;
					iv = new byte[blockSize];
					System.arraycopy(saltBytes, 0,iv,0,blockSize);
						
				} else {
					throw new SecurityException("Invalid salting scheme: "+saltingScheme);
				}
					
				
				KeyData keyData = this.getSymmetricKeyData(keyInfo);
				byte[] cleartext =  JSafeWrapper.symmetricDecrypt(session, keyData.keyData, keyData.format, 
						transformation , ciphertext, iv);
				
				return cleartext;
				
			} else if ( KeyType.KeyPair == keyInfo.getKeyType() ) {
				
				byte[] ciphertext=encryptedValue;
				String transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
				
				KeyData[] keyData = this.getAsymmetricKeyData(keyInfo);
				byte[] cleartext =  JSafeWrapper.asymmetricDecrypt(session, keyData[1].keyData, keyData[1].format, 
						transformation , ciphertext);
				
				return cleartext;
				
			} else {
				throw new SecurityException("Invalid key type "+keyInfo.getKeyType());
			}
			
			
		} catch (Exception e) {
			throw new SecurityException("Failed to decrypt",e);
			
		} finally {
			this.closeSession(session);
		}
	}

	
	/**
	 * Only the first template id counts; when it is null, empty or names neither template, nothing
	 * happens. Symmetric keys are imported when encoded data is present and generated otherwise.
	 * Key pairs need both encoded parts or neither, and exactly one part throws.
	 */
	@Override
	public void generateKey(IKeyInfo keyInfo, Map<String, String> params) {
		// generate key
		String templateId = (((keyInfo.getAttrTemplateId()!=null)&&(keyInfo.getAttrTemplateId().length>0)) ? (keyInfo.getAttrTemplateId()[0]) : (null) );
		if( BsafeSymmetricKeyTemplate.class.getSimpleName().equals(templateId) ) { // symetric key
			
			String encodedKeyData = BsafeSymmetricKeyTemplate.getEncodedKeyData(keyInfo);
			if( ! TypeUtil.stringEmpty(encodedKeyData, true) ) { // import key data
				
				this.importFromAm4EncodedSymKeyData((KeyInfo) keyInfo,encodedKeyData.trim());
				
			} else {
				this.generateSymmetricKey((KeyInfo) keyInfo);
			}
			
		} else if( BsafeAsymmetricKeyTemplate.class.getSimpleName().equals(templateId) ) { //asymetric key
			
			String encodedPubKeyData = BsafeAsymmetricKeyTemplate.getEncodedPublicKeyData(keyInfo);
			String encodedPriKeyData = BsafeAsymmetricKeyTemplate.getEncodedPrivateKeyData(keyInfo);
			
			if( ! TypeUtil.stringEmpty(encodedPubKeyData, true) ) {
				
				if( TypeUtil.stringEmpty(encodedPriKeyData, true) ) {
					throw new SecurityException("Encoded private key data is not specified");
				} 
				
				this.importFromAm4EncodedAsymKeyData((KeyInfo) keyInfo,encodedPubKeyData.trim(),encodedPriKeyData.trim());
			
			} else {
				
				if( ! TypeUtil.stringEmpty(encodedPriKeyData, true) ) {
					throw new SecurityException("Encoded public key data is not specified");
				} 
				
				this.generateAsymmetricKey((KeyInfo) keyInfo);
			}
			
		}
		
	}
	
	
	/**
	 * Exports the generated key in "Clear" format, stores its JSON through the crypto service as
	 * the key's encoded form, and caches it. The key and the random source are closed whether or
	 * not this succeeds.
	 */
	private void generateSymmetricKey(KeyInfo keyInfo) {
		String algoTransformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
		int keySize = BsafeSymmetricKeyTemplate.getKeyLength(keyInfo);
		String secureRandomTrans = BsafeSymmetricKeyTemplate.getSecureRandomForIV(keyInfo);
		Session session = this.createSession();
		SecureRandom random=null;
		JSAFE_SecretKey key=null;
		
		try {
			
			random = JSafeWrapper.getSecureRandom(Session.JAVA_SESSION, secureRandomTrans, null);
			key = JSafeWrapper.generateSecretKey(session, algoTransformation, keySize, random);
			
			KeyData keyData = new KeyData(key.getKeyData("Clear"),"Clear");
			
			keyInfo.setEncoded(this.serverContext.getCryptoService().encodeKey(keyInfo, EncodingUtil.toBytes(keyData.toJsonString())));
			keyInfo.associateJceKey(keyData);
			
		} catch (Exception e) {
			throw new SecurityException("Failed to generate symmetric key",e);
		} finally {
			JSafeWrapper.close(key,random);
			this.closeSession(session);
		}
		
	}

	
	/**
	 * Base64-decodes the value, unwraps it with the crypto service, parses the AM4 string, and
	 * re-stores it as JSON. The template's encoded attribute is then cleared. A trial encryption
	 * of 10 bytes throws if the imported key is unusable.
	 */
	private void importFromAm4EncodedSymKeyData(KeyInfo keyInfo, String encodedKeyData) {
		byte[] am4Encoded = this.serverContext.getCryptoService().decodeKey(keyInfo, EncodingUtil.base64Decode(encodedKeyData));
		String am4KeyData = JSafeAm4Util.bytesToString(am4Encoded);
		KeyData keyData = new KeyData(am4KeyData,KeyData.SECRET_KEY);
		keyInfo.setEncoded(this.serverContext.getCryptoService().encodeKey(keyInfo, EncodingUtil.toBytes(keyData.toJsonString())));
		
		BsafeSymmetricKeyTemplate.setEncodedKeyData(keyInfo, null);
		
		
		keyInfo.associateJceKey(keyData);
		
		//check the key
		this.encryptValueWithoutDescriptor(keyInfo, new byte[10], null, null);
		
		
		String transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
		// Bit length is the byte count times 8, so a 32-byte AES key records 256. 3DES_EDE always
		// records 168.
		int keyLength = keyData.keyData[0].length*8;
		if("AES".equals(this.extractAlgoFromTransformation(transformation))) {
			BsafeSymmetricKeyTemplate.setKeyLength(keyInfo, keyLength);
		}
		
		if("3DES_EDE".equals(this.extractAlgoFromTransformation(transformation))) {
			 BsafeSymmetricKeyTemplate.setKeyLength(keyInfo, 168);
		}
		
	}

	
	/**
	 * The private key format depends on the session: "RSAPrivateKeyCRT" in-process, "KeyToken" on
	 * a token. Public data goes to setEncoded and private data to setEncoded2, and the cached
	 * array order, public then private, matches the indices 0 and 1 used by encrypt and decrypt.
	 */
	private void generateAsymmetricKey(KeyInfo keyInfo) {
		String algoTransformation = BsafeAsymmetricKeyTemplate.getTransformation(keyInfo);
		int keySize = BsafeAsymmetricKeyTemplate.getKeyLength(keyInfo);
		String secureRandomTrans = BsafeAsymmetricKeyTemplate.getSecureRandom(keyInfo);
		Session session = this.createSession();
		SecureRandom random=null;
		JSAFE_KeyPair keyPair=null;
				
		try {
			random = JSafeWrapper.getSecureRandom(Session.JAVA_SESSION, secureRandomTrans, null);
			keyPair = JSafeWrapper.generateAsymmetricKeyPair(session, algoTransformation, keySize, random, 32,32);
			
			String pubKeyFormat = "RSAPublicKey";
			String priKeyFormat = (session==Session.JAVA_SESSION?"RSAPrivateKeyCRT":"KeyToken");
			
				
			KeyData pubKeyData = new KeyData(keyPair.getPublicKey().getKeyData(pubKeyFormat),pubKeyFormat);
			KeyData priKeyData = new KeyData(keyPair.getPrivateKey().getKeyData(priKeyFormat),priKeyFormat);
	

			keyInfo.setEncoded(this.serverContext.getCryptoService().encodeKey(keyInfo, EncodingUtil.toBytes(pubKeyData.toJsonString())));
			keyInfo.setEncoded2(this.serverContext.getCryptoService().encodeKey(keyInfo, EncodingUtil.toBytes(priKeyData.toJsonString())));
			keyInfo.associateJceKey(new KeyData[] {pubKeyData, priKeyData});
				
		} catch (Exception e) {
			throw new SecurityException("Failed to generate asymmetric key",e);
		} finally {
			JSafeWrapper.close(keyPair,random);
			this.closeSession(session);
		}
		
	}

	
	/**
	 * Both parts are unwrapped and re-stored like the symmetric import, and their template
	 * attributes are cleared. An encrypt-then-decrypt round trip of 10 bytes throws when the key
	 * pair cannot be used together.
	 */
	private void importFromAm4EncodedAsymKeyData(KeyInfo keyInfo, String encodedPubKeyData, String encodedPriKeyData) {
		byte[] am4Encoded = this.serverContext.getCryptoService().decodeKey(keyInfo, EncodingUtil.base64Decode(encodedPubKeyData));
		String am4PubKeyData = JSafeAm4Util.bytesToString(am4Encoded);
		
		am4Encoded = this.serverContext.getCryptoService().decodeKey(keyInfo, EncodingUtil.base64Decode(encodedPriKeyData));
		String am4PriKeyData = JSafeAm4Util.bytesToString(am4Encoded);
		
		KeyData pubKeyData = new KeyData(am4PubKeyData,KeyData.PUBLIC_KEY);
		KeyData priKeyData = new KeyData(am4PriKeyData,KeyData.PRIVATE_KEY);
		
		keyInfo.setEncoded(this.serverContext.getCryptoService().encodeKey(keyInfo, EncodingUtil.toBytes(pubKeyData.toJsonString())));
		keyInfo.setEncoded2(this.serverContext.getCryptoService().encodeKey(keyInfo, EncodingUtil.toBytes(priKeyData.toJsonString())));
		
		BsafeAsymmetricKeyTemplate.setEncodedPublicKeyData(keyInfo, null);
		BsafeAsymmetricKeyTemplate.setEncodedPrivateKeyData(keyInfo, null);
		
		keyInfo.associateJceKey(new KeyData[] {pubKeyData, priKeyData});
		
		//check the key
		byte[] ciphertext = this.encryptValueWithoutDescriptor(keyInfo, new byte[10], null, null);
		this.decryptValueWithoutDescriptor(keyInfo, ciphertext, null, null);
		
		
		String transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
		// The length is taken from the first public-key part, the modulus, so a 256-byte modulus
		// records 2048 bits.
		if("RSAPublicKey".equals(pubKeyData.format)&& "RSA".equals(this.extractAlgoFromTransformation(transformation))) {
			int keyLength = pubKeyData.keyData[0].length*8;
			BsafeSymmetricKeyTemplate.setKeyLength(keyInfo, keyLength);
		}
	}

	

	/**
	 * Double-checked lazy load: the lock on keyInfo lets only one thread decode and cache the key,
	 * and later calls return the cached KeyData from getRawKey. The null and type checks run
	 * outside the try, so they throw JavaRuntimeException unwrapped.
	 */
	private KeyData getSymmetricKeyData(IKeyInfo keyInfo) {
		if (keyInfo == null)
			throw new JavaRuntimeException("Cannot provide key, keyInfo is null");

		if (keyInfo.getKeyType() != KeyType.SecretKey)
			throw new JavaRuntimeException("Cannot provide key, reason=Key type is not " + KeyType.SecretKey + ", keyId=" + keyInfo.getKeyId());

		try {
			KeyData keyData = (KeyData) keyInfo.getRawKey();
			if (keyData == null) {
				synchronized (keyInfo) {
					keyData = (KeyData) keyInfo.getRawKey();
					if (keyData == null) {
						
						
						byte[] encodedKeyData = keyInfo.getEncoded();
						byte[] decodedKeyData = this.serverContext.getCryptoService().decodeKey(keyInfo, encodedKeyData);
						KeyData keyDataTemp = new KeyData(new JSONObject(EncodingUtil.toString(decodedKeyData)));
						keyData = keyDataTemp;
						((KeyInfo) keyInfo).associateJceKey(keyData);
					}
				}
			}

			return keyData;

		} catch (Exception e) {
			log.error(e);
			throw new SecurityException("Failed to restore key", e);
		}

	}

	
	/**
	 * Same lazy, locked load as getSymmetricKeyData, but it rebuilds two parts from getEncoded and
	 * getEncoded2 into the array order public, private.
	 */
	private KeyData[] getAsymmetricKeyData(IKeyInfo keyInfo) {
		if (keyInfo == null)
			throw new JavaRuntimeException("Cannot provide key, keyInfo is null");

		if (keyInfo.getKeyType() != KeyType.KeyPair)
			throw new JavaRuntimeException("Cannot provide key, reason=Key type is not " + KeyType.KeyPair+ ", keyId=" + keyInfo.getKeyId());

		try {
			KeyData[] keyData = (KeyData[]) keyInfo.getRawKey();
			if (keyData == null) {
				synchronized (keyInfo) {
					keyData = (KeyData[]) keyInfo.getRawKey();
					if (keyData == null) {
						
						byte[] encodedPubKeyData = keyInfo.getEncoded();
						byte[] decodedPubKeyData = this.serverContext.getCryptoService().decodeKey(keyInfo, encodedPubKeyData);
						KeyData pubKeyData = new KeyData(new JSONObject(EncodingUtil.toString(decodedPubKeyData)));
						
						byte[] encodedPriKeyData = keyInfo.getEncoded2();
						byte[] decodedPriKeyData = this.serverContext.getCryptoService().decodeKey(keyInfo, encodedPriKeyData);
						KeyData priKeyData = new KeyData(new JSONObject(EncodingUtil.toString(decodedPriKeyData)));
						
						keyData = new KeyData[] {pubKeyData,priKeyData};
						((KeyInfo) keyInfo).associateJceKey(keyData);
						
					}
				}
			}

			return keyData;

		} catch (Exception e) {
			throw new SecurityException("Failed to restore key", e);
		}

	}
	
	
	
	/**
	 * Returns the first key-data part Base64-encoded, together with the algorithm prefix and the
	 * full transformation, loading the key first if it is not cached.
	 */
	@Override
	public KeyInfoTO.SymmetricKeyInfo getSymmetricKeyInfo(IKeyInfo keyInfo) {
		KeyData keyData = this.getSymmetricKeyData(keyInfo);
		
		String transformation = BsafeSymmetricKeyTemplate.getTransformation(keyInfo);
		String algo=transformation.split("/",2)[0];
		
		return new KeyInfoTO.SymmetricKeyInfo(keyInfo.getId(), 0, EncodingUtil.toString(EncodingUtil.base64Encode(keyData.keyData[0])), 
				algo, transformation, this.keyProvider.getId());
		
	}
	
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * In token mode only the asymmetric template is offered; in-process mode offers both.
	 */
	@Override
	public String[] getSupportedKeyInfoTemplateIds() {
		if( isJavaDevice ) {
			return new String[] { BsafeSymmetricKeyTemplate.class.getSimpleName(), 
					BsafeAsymmetricKeyTemplate.class.getSimpleName() };
		}
		
		return new String[] { BsafeAsymmetricKeyTemplate.class.getSimpleName() };
	}
	
	@Override
	public String[] getSupportedKeySetHandlers() {
		return new String [] { } ;
	}

	
	
	
	//---------------------------------------------------------------------------------------------------------
	
	private String extractAlgoFromTransformation(String transformation) {
		 // Returns the text before the first "/", or the whole string when there is none.
		 return transformation.split("/",2)[0];
	}
	
	
	private int getBlockSize(String transformation) {
		String algo = this.extractAlgoFromTransformation(transformation);
		
		if( "AES".equalsIgnoreCase(algo) ) {
			return 16;
		} else if( "3DES_EDE".equalsIgnoreCase(algo) ) {
			return 8;
		}
		
		return 0; 
	}

	
	



	/**
	 * Key material as a format name plus byte parts. For "RSAPublicKey", part 0 is the modulus and
	 * part 1 is the exponent. The int constants choose which AM4 parser the string constructor
	 * uses.
	 */
	public static class KeyData  {
		public static final int SECRET_KEY=0;
		public static final int PUBLIC_KEY=1;
		public static final int PRIVATE_KEY=2;
		
		public KeyData(byte[][] keyData, String format) {
			this.keyData=keyData;
			this.format=format;
		}

		
		/**
		 * Reads the layout written by toJsonString: a "format" string and a "keyData" array of
		 * Base64 parts.
		 */
		public KeyData(JSONObject json) {
			try {
				this.format=json.getString("format");
				JSONArray keyDataArray=json.getJSONArray("keyData");
				this.keyData = new byte [keyDataArray.length()][];
				for( int i=0; i<keyDataArray.length(); i++) {
					String encoded = keyDataArray.getString(i);
					this.keyData[i]=EncodingUtil.base64Decode(EncodingUtil.toBytes(encoded));
				}
				
			} catch (JSONException e ) {
				throw new IllegalStateException("Failed to restore key data",e);
			}
		}
		
		/**
		 * Any failure, including the invalid-type case, comes out as IllegalArgumentException,
		 * with the original exception as its cause.
		 */
		public KeyData( String am4Encoded, int keyDataType ) {
			try {
				
				switch( keyDataType ) {
					case SECRET_KEY : {
						this.format="Clear";
						this.keyData=JSafeAm4Util.stringToSymmetricKeyData(am4Encoded,this.format );
						break;
					}
					case PUBLIC_KEY : {
						this.format=JSafeAm4Util.getEncodingFormatForAsymmetricKeyData(am4Encoded);
						this.keyData=JSafeAm4Util.stringToPublicKeyData(am4Encoded,this.format );
						break;
					}
					case PRIVATE_KEY : {
						this.format=JSafeAm4Util.getEncodingFormatForAsymmetricKeyData(am4Encoded);
						this.keyData=JSafeAm4Util.stringToPrivateKeyData(am4Encoded,this.format );
						break;
					}
					default : {
						throw new IllegalArgumentException("Invalid key data type: "+keyDataType);
					}
				}
				
				
				
			} catch (Exception e ) {
				throw new IllegalArgumentException("Failed to restore key data from AM4 encoded value",e);
			}
		}


		public String format;
		public byte[][] keyData;
		
		/**
		 * Output looks like {"format":"Clear","keyData":["...base64..."]}, one array entry per
		 * part in order.
		 */
		public String toJsonString() {
			JSONObject json = new JSONObject();
			
			JSONUtil.put(json, "format",this.format);
			
			JSONArray keyDataArray = new JSONArray();
			for( int i=0; i<this.keyData.length; i++) {
				byte[] part = this.keyData[i];
				String encoded = EncodingUtil.toString(EncodingUtil.base64Encode(part));
				JSONUtil.put(keyDataArray, i, encoded);
			}
			
			JSONUtil.put(json, "keyData",keyDataArray);
			
			return json.toString();
		}
		
	}
	

	@Override
	public KeyInfoTO.PublicKeyInfo getPrivateKey(IKeyInfo keyInfo) {
		return null;
	}


	@Override
	public String[] getKCV(IKeyInfo keyInfo, Map<String, String> params) {
		return new String[0];
	}


	@Override
	public void generateKeyPair(IKeyInfo keyInfo, Map<String, String> params) {
		

	}


	/**
	 * Builds "MODULUS,EXPONENT" in uppercase hex. BigInteger(1, ...) reads the bytes as unsigned,
	 * so an exponent of bytes 01 00 01 gives "10001". Formats other than RSAPublicKey return null.
	 */
	@Override
	public KeyInfoTO.PublicKeyInfo getPublicKey(IKeyInfo keyInfo, Map<String, String> params) {
		KeyData[] keyData = this.getAsymmetricKeyData(keyInfo);
		
		 if( "RSAPublicKey".equals(keyData[0].format) ) {
			 
			 byte[] modulus=keyData[0].keyData[0];
			 byte[] exponent=keyData[0].keyData[1];
			 String hexModulus = (new BigInteger(1,modulus)).toString(16).toUpperCase();
			 String hexExponent = (new BigInteger(1,exponent)).toString(16).toUpperCase();
			 String pk = hexModulus+","+hexExponent;
			 
			 return new KeyInfoTO.PublicKeyInfo(pk,-1,EncodingUtil.hexBinEncodeAsString(modulus),EncodingUtil.hexBinEncodeAsString(exponent));
			
		 }
		
		
		return null;
	}


	@Override
	public KeyInfoTO.PublicKeyInfo getPublicKey(IKeyInfoSet keyInfoSet, int index, Map<String, String> params) {
		return null;
	}
	

	@Override
	public IKeyProvider getKeyProvider() {
		return this.keyProvider;
	}

	
	@Override
	public void stop() {
		
	}


	
	/**
	 * In token mode each checkout decrypts the PIN again, and it fails before touching the pool
	 * when the PIN property is missing.
	 */
	private JSafeWrapper.Session createSession() {
		if( this.isJavaDevice ) {
			return Session.JAVA_SESSION;
			
		}
		
		return this.pool.checkOut(this.getUserPin());
	}

	/**
	 * Check-in errors are only logged, so a finally block calling this never replaces the
	 * operation's own result or exception.
	 */
	private void closeSession(JSafeWrapper.Session session) {
		try {
			if( this.isJavaDevice || session==null ) {
				return;
			}
			
			pool.checkIn(session);
		} catch (Exception e) {
			log.info("Exception occurred when closing/checking-in session",e);
		}
	}
	
	
	/**
	 * Walks the cause chain and returns true at the first message that fully matches the regex. It
	 * stops at a null cause or a cause equal to the previous throwable. A blank regex always
	 * yields false.
	 */
	private boolean isValidSessionException(Throwable e) {
		Throwable last = null;
		
		while(true)	{
			if( e==null || last==e ) {
				break;
			}
				
			if( TypeUtil.stringEmpty(this.retryRegex, true) ) {
				break;
			}
			
			if( e.getMessage()!=null && e.getMessage().matches(this.retryRegex) ) {
				log.info("Exception matches the retry regex: "+e.getMessage());
				return true;
			}
			
			last=e;
			e = e.getCause();
		}
		
		return false;
	}
	
	
	/**
	 * Rechecks the batch id under the lock, so when several threads fail together only the first
	 * recycles and the rest return. The wait spaces recycles: with a 1000 ms interval and the last
	 * recycle 300 ms ago, it sleeps 700 ms while holding the lock. A negative elapsed time skips
	 * the wait.
	 */
	private void recycleSessionPool( int _poolBatchId ) {
		
		if( _poolBatchId != this.pool.getBatchId() ) { //already recycled
			log.info("Session pool has been recycled by other, poolBatchId="+this.pool.getBatchId()+" was "+_poolBatchId);
			return;
		} 
		
		
		synchronized(this) {
			
			if( _poolBatchId != this.pool.getBatchId() ) { // recycled while waiting
				log.info("Session pool has been recycled by other, poolBatchId="+this.pool.getBatchId()+" was "+_poolBatchId);
				return;
			}
			
			
			//check interval
			long timeFromLast = System.currentTimeMillis()-this.lastRecycle.get();
			if( timeFromLast< this.retryIntervalInMillis && timeFromLast>= 0 ) {
				log.info("Waiting for "+(this.retryIntervalInMillis-timeFromLast)+" ms until next allowable recycle");
				try {
					Thread.sleep(this.retryIntervalInMillis-timeFromLast);
				} catch (InterruptedException e) {
					log.info("Interrupted while delaying retry",e);
				}
			}
			 
			
			//recycle.
			this.pool.recyclePool();
			this.lastRecycle.set(System.currentTimeMillis());
			
			log.info("Session pool has been recycled successfully, poolBatchId="+this.pool.getBatchId()+" was "+_poolBatchId);
			return;
			
		}
		
	}

	/**
	 * Copies the first firstBytesLength bytes and the rest into two new arrays. A length greater
	 * than the input makes the second array size negative, which throws.
	 */
	private static byte[][] bytesSplit(byte[] bytes,int firstBytesLength) {
		byte[][] result=new byte[2][];
		result[0] = new byte[firstBytesLength];
		result[1] = new byte[bytes.length-firstBytesLength];
		
		System.arraycopy(bytes, 0, result[0], 0, result[0].length);
		System.arraycopy(bytes, result[0].length, result[1], 0, result[1].length);
		
		return result;
	}
	
}
