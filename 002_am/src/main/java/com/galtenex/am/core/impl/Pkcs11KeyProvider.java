/*
 * Supplies keys held in a PKCS11 token to the rest of the system. initialize must run before
 * anything else: after the superclass sets up the provider record, it reads the implementation
 * choice, the config path and a PIN from system properties, and builds the Pkcs11Util that later
 * calls use for their JCE provider and key lookups. Keys are never created here; generateKey and
 * generateKeyPair only look up an existing secret key or key pair by alias and fail if it is
 * absent. getJceKey and getJceKeyPair fetch a key on first use and cache it on the key info
 * object. Encryption, decryption and KCV work all run with the token's provider.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.KeyInfo.KeyType;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.Pkcs11Util;
import com.galtenex.am.util.Pkcs11Util.Implementation;

import java.security.Key;
import java.security.KeyPair;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * System key provider for keys held in a PKCS11 store.
 */
public class Pkcs11KeyProvider extends SystemKeyProvider implements IKeyProviderHandler,IModuleFeature.IProvideAsymmetricKeys,IModuleFeature.IHasAttributeDefinitions,IModuleFeature.IUniqueInstance{
	private static final Logger log = LogManager.getLogger(Pkcs11KeyProvider.class);
	public final static String ATTR_Pkcs11ConfigPath = "Pkcs11ConfigPath";
	public final static String ATTR_ProviderImpl = "ProviderImpl";
	
	public final static AttributeDefinition DEF_Pkcs11ConfigPath = new AttributeDefinition(ATTR_Pkcs11ConfigPath, DataType.STRING, EncryptionFlag.NO, true);
	/**
	 * The stored value must be a name in Pkcs11Util.Implementation, because initialize turns it
	 * into the enum with valueOf.
	 */
	public final static AttributeDefinition DEF_ProviderImpl = new AttributeDefinition(ATTR_ProviderImpl, DataType.STRING, EncryptionFlag.NO, true)
			.setDefaultValue(Implementation.Auto.name())
			.setChoiceList(new String[] {Implementation.Auto.name(),Implementation.IBM.name(),Implementation.Sun.name()});
	
	/**
	 * @hide
	 */
	public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_Pkcs11ConfigPath,
		DEF_ProviderImpl
	};
	/**
	 * @hide
	 */
	public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/**
	 * Set only by initialize; every method that reaches pkcs11Util needs initialize to have
	 * completed without error.
	 */
	private Pkcs11Util pkcs11Util;
	
	/***************************** Lifecycle methods *******************************************/
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		// Call super's initialize method first, the attribute getters of this class rely on it.
		super.initialize(ctx, baseObj);
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name; this
		// happens before the try, so that error is not wrapped in
		// SystemException.SecurityException.
		Implementation impl = Pkcs11Util.Implementation.valueOf(getProviderImplementation());
		String config = getPkcs11ConfigPath();
		Password pwd = getPkcs11UserPin();
		// The PIN is never logged: the log shows a mask when one is present and null when it is
		// not.
		log.info("Initializing PKCS11 Provider, config="+config+", pin="+(pwd!=null?"**********":null));
		try {
			// With no usable PIN an empty char array is passed, so the token is opened without a
			// PIN instead of failing here.
			pkcs11Util = new Pkcs11Util(impl, config, pwd!=null?pwd.getClearValue().toCharArray():new char[0]);
		} catch (Exception e) {
			// Any failure while building the utility, such as a bad config path, is rewrapped with
			// its message so it reaches the caller as one security exception type.
			throw new SystemException.SecurityException("Failed to initialize PKCS11 Provider, msg="+e.getMessage(), e);
		}
	}
	
	@Override
	public byte[] decryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] encryptedValue, String salt, Map<String, String> params) {
		// Delegates to the inherited overload, adding the token's JCE provider, so the cipher work
		// runs inside the PKCS11 provider.
		return decryptValueWithoutDescriptor(keyInfo, encryptedValue, salt, pkcs11Util.getProvider(), params);
	}
	
	@Override
	public byte[] encryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		return encryptValueWithoutDescriptor(keyInfo, clearTextAsByte, salt, pkcs11Util.getProvider(), params);
	}


	@Override
	public Key getJceKey(IKeyInfo keyInfo, Map<String, String> params) throws JavaRuntimeException {
		// Only SecretKey records are accepted; key pairs go through getJceKeyPair.
		if(keyInfo==null) {throw new JavaRuntimeException("Cannot provide key, keyInfo is null");}
		if(keyInfo.getKeyType()!=KeyType.SecretKey) {throw new JavaRuntimeException("Cannot provide key, reason=Key type is not "+KeyType.SecretKey+", keyId="+keyInfo.getKeyId());}
		Key jceKey = (Key)keyInfo.getRawKey();
		// The first check avoids taking the lock once a key is cached. The second check inside the
		// lock stops two threads from both fetching the key and associating it.
		if(jceKey==null) {
			synchronized (keyInfo) {
				jceKey = (Key)keyInfo.getRawKey();
				if(jceKey==null) {
					// The cast on the next line needs keyInfo to be a KeyInfo instance, otherwise
					// it throws ClassCastException.
					jceKey = getPkcs11Key(keyInfo); // Get the key from the PKCS11 store.
					((KeyInfo)keyInfo).associateJceKey(jceKey);
				}
			}
		}
		return jceKey;
	}
	
	@Override
	public KeyPair getJceKeyPair(IKeyInfo keyInfo, Map<String, String> params) throws JavaRuntimeException {
		if(keyInfo==null) {throw new JavaRuntimeException("Cannot provide key, keyInfo is null");}
		if(keyInfo.getKeyType()!=KeyType.KeyPair) {throw new JavaRuntimeException("Cannot provide key, reason=Key type is not "+KeyType.KeyPair+", keyId="+keyInfo.getKeyId());}
		KeyPair jceKey = (KeyPair)keyInfo.getRawKey();
		// Same double-checked locking as getJceKey, with the KeyPair cached as the raw key of the
		// key info.
		if(jceKey==null) {
			synchronized (keyInfo) {
				jceKey = (KeyPair)keyInfo.getRawKey();
				if(jceKey==null) {
					jceKey = getPkcs11KeyPair(keyInfo); // Get the key pair from the PKCS11 store.
					((KeyInfo)keyInfo).associateJceKey(jceKey);
				}
			}
		}
		return jceKey;
	}
	
	/***************************** Special getter/setter methods. *******************************************/
	public String getProviderImplementation() {
		// keyProvider is the inherited record, so this only works after super.initialize has run.
		return keyProvider.getAttributeStringValueWithDefault(ATTR_ProviderImpl);
	}

	public String getPkcs11ConfigPath() {
		return keyProvider.getAttributeStringValueWithDefault(ATTR_Pkcs11ConfigPath);
	}
	
	private Password getPkcs11UserPin() {
		// A PIN comes only from system properties; when none is set, the method returns null.
		String pin = SystemProperties.getPkcs11UserPin();
		Password pwd = null;
		if(pin!=null) {
			// If required, decrypt the PIN. 
			String decryptedPassword = BaseEncryptor.decryptPassphrase(pin);		
			// decryptPassphrase returning its input unchanged is taken to mean the PIN was stored
			// in plain text, and it is then used as it is.
			if (!pin.equals(decryptedPassword)) {
				log.info("password was encrypted");
				pwd = new Password(decryptedPassword);
				decryptedPassword="";
			} else {
				pwd = new Password(pin);
			}
		}
		// A Password whose clear value is null counts as no PIN, so callers only ever see null or
		// a PIN with a value.
		if(pwd!=null && pwd.getClearValue()!=null) {
			return pwd;
		} else {
			return null;
		}
	}
	
	
	/***************************** Common utility methods *******************************************/
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	
	/***************************** IKeyProviderHandler methods *******************************************/
	@Override
	public String[] getSupportedKeyInfoTemplateIds() {
		// These ids must match what each template's getId returns; both use the simple class name.
		return new String[] {
			Pkcs11SymmetricKeyTemplate.class.getSimpleName(),
			Pkcs11AsymmetricKeyTemplate.class.getSimpleName(),
		};
	}

	@Override
	public String[] getSupportedKeySetHandlers() {
		// This provider handles no key sets.
		return new String[0];
	}

	@Override
	public void generateKey(IKeyInfo keyInfo, Map<String, String> params) {
		// Dispatches on the key type. SecretKey and KeyPair are looked up in the token, and any
		// other type is rejected with an exception.
		KeyType type = keyInfo.getKeyType();
		if(type == KeyType.SecretKey) {
			this.generateSecretKey(keyInfo, params);
		} else if(type == KeyType.KeyPair) {
			this.generateKeyPair(keyInfo, params);
		} else {
			throw new SecurityException("KeyType is not supported, keyInfo="+keyInfo);
		}
	}


	/***************************** IProvideAsymmetricKeys methods *******************************************/
	@Override
	public void generateKeyPair(IKeyInfo keyInfo, Map<String, String> params) {
		// Only checks that the key pair exists in the token. The result is thrown away and not
		// cached, so a later getJceKeyPair fetches it again.
		getPkcs11KeyPair(keyInfo);
	}

	
	private void generateSecretKey(IKeyInfo keyInfo, Map<String, String> params) {
		// Like generateKeyPair, this only confirms that the secret key exists.
		this.getPkcs11Key(keyInfo);
	}
	
	@Override
	public String[] getKCV(IKeyInfo keyInfo, Map<String, String> params) {
		try{
			// A secret key yields one KCV. A key pair yields two, the public key's first and the
			// private key's second. Any other type yields an empty array.
			if(keyInfo.getKeyType()==KeyType.SecretKey){
				Key key = this.getJceKey(keyInfo, null);
				return new String[] {CryptoUtil.getKCV(key, keyInfo.getCompleteAlgorithm(), pkcs11Util.getProvider())};
			} else if(keyInfo.getKeyType()==KeyType.KeyPair){
				KeyPair kp = this.getJceKeyPair(keyInfo, null);
				return new String[] {CryptoUtil.getKCV(kp.getPublic(), keyInfo.getCompleteAlgorithm(), pkcs11Util.getProvider()),
									CryptoUtil.getKCV(kp.getPrivate(), keyInfo.getCompleteAlgorithm(), pkcs11Util.getProvider()),};
			}
			else
				return new String[0];
		}catch(Exception e){
			// Errors from the key lookups and from CryptoUtil are all wrapped here, including a
			// missing key.
			throw new SystemException.SecurityException("Failed to get KCV, msg="+e.getMessage(), e);
		}
		
	}
	
	/**
	 * Returns null if initialize has not run.
	 */
	public Pkcs11Util getPkcs11Util() {
		return pkcs11Util;
	}
	
	private KeyPair getPkcs11KeyPair(IKeyInfo keyInfo) {
		// Get alias for the keyInfo. 
		String certAlias = Pkcs11AsymmetricKeyTemplate.getCertificateAlias(keyInfo);
		// An empty alias falls back to the key id. For example, a record with key id k1 and no
		// CertAlias is looked up under the certificate alias k1.
		if(TypeUtil.stringEmpty(certAlias, true)) {
			certAlias = keyInfo.getKeyId();
		}
		String privKeyAlias = Pkcs11AsymmetricKeyTemplate.getPrivateKeyAlias(keyInfo);
		if(TypeUtil.stringEmpty(privKeyAlias, true)) {
			privKeyAlias = keyInfo.getKeyId();
		}
		log.info("Try to get the key from PKCS11, keyId="+keyInfo.getId()+", certAlias="+certAlias+", privKeyAlias="+privKeyAlias);
		// Get the key.
		try {
			KeyPair kp = pkcs11Util.getKeyPair(certAlias, privKeyAlias);
			// This exception is thrown inside the try, so the catch below wraps it again and the
			// outer message repeats the inner one.
			if(kp==null) {
				throw new SystemException.SecurityException("Key pair with certAlias="+certAlias+", privKeyAlias="+privKeyAlias+" cannot be found");
			}
			return kp;
		} catch (Exception e) {
			log.error("Failed to get the key. Please make sure the key has been created in the PKCS11 store. msg="+e.getMessage(), e);
			throw new SystemException.SecurityException("Failed to get the key. Please make sure the key has been created in the PKCS11 store. " +
					"msg="+e.getMessage(), e);
		}
		
	}
	
	private Key getPkcs11Key(IKeyInfo keyInfo) {
		// Get alias for the keyInfo. 
		String keyAlias = Pkcs11SymmetricKeyTemplate.getKeyAlias(keyInfo);
		// Uses the same key-id fallback as getPkcs11KeyPair, but with the symmetric template's
		// single key alias.
		if(TypeUtil.stringEmpty(keyAlias, true)) {
			keyAlias = keyInfo.getKeyId();
		}
		log.info("Try to get the key from PKCS11, keyId="+keyInfo.getId()+", keyAlias="+keyAlias);
		// Get the key.
		try {
			Key key = pkcs11Util.getKey(keyAlias);
			// A null result means no entry under that alias; it is reported as a missing key, not
			// returned.
			if(key==null) {
				throw new SystemException.SecurityException("Key with alias="+keyAlias+" cannot be found");
			}
			return key;
		} catch (Exception e) {
			log.error("Failed to get the key. Please make sure the key has been created in the PKCS11 store. msg="+e.getMessage(), e);
			throw new SystemException.SecurityException("Failed to get the key. Please make sure the key has been created in the PKCS11 store. " +
					"msg="+e.getMessage(), e);
		}
		
	}
}
