/*
 * Encrypts and decrypts values through a native end-to-end-encryption implementation, picking the
 * key by an index that PheftDpkKeyTemplate derives from the key info. initialize must run before
 * any crypto call, because it loads the native handle that every encrypt and decrypt path uses.
 * encryptValue passes the clear bytes to encryptValueWithoutDescriptor, then base64-encodes the
 * ciphertext and puts a "DPK" crypto descriptor in front of it. decryptValue reverses this: it
 * parses the descriptor, strips it, base64-decodes the rest and hands the bytes to
 * decryptValueWithoutDescriptor. Each native call returns a status string, parsed into
 * AxMxE2EEResult, and writes its data into a one-element output array.
 */
package com.galtenex.am.core.impl;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EE;
import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEResult;
import com.galtenex.accessmatrix.base.e2ee.IAxMxE2EE;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtilEx;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SafenetPheftKeyProvider implements IKeyProviderHandler, IModuleFeature.IEncrypt, IModuleFeature.IUniqueInstance {
	
	private static final Logger log = LogManager.getLogger(SafenetPheftKeyProvider.class);

	protected IServerContext serverContext;

	protected IKeyProvider keyProvider;

	protected KeyRepository kr = KeyRepository.getInstance();
	
	/**
	 * Native handle, null until initialize succeeds; the encrypt and decrypt methods call it with
	 * no null check.
	 */
	private IAxMxE2EE ie;

	/**
	 * Casts baseObj to IKeyProvider, so any other object type fails here. A native load failure is
	 * logged and rethrown as SecurityException, so a failed load never leaves a provider that only
	 * looks usable.
	 */
	public void initialize(IServerContext serverContext, IBaseObject baseObj) {
		this.serverContext = serverContext;
		this.keyProvider = (IKeyProvider)baseObj;
		
		String nativeImplementationClass = "com.galtenex.accessmatrix.base.e2ee.AxMxE2EENative";
		
		try {
			ie = AxMxE2EE.getInstance(nativeImplementationClass);
		} catch (Exception e) {
			log.error("Failed to initialize native library: " + e.getMessage(), e);
			
			throw new SystemException.SecurityException("Failed to initialize native library: " + e.getMessage(), e);
		}
	}
	
	public IKeyProvider getKeyProvider() {
		return keyProvider;
	}

	/**
	 * Exactly one template id is supported: the simple class name of PheftDpkKeyTemplate.
	 */
	public String[] getSupportedKeyInfoTemplateIds() {
		return new String[] { PheftDpkKeyTemplate.class.getSimpleName() };
	}

	/**
	 * Returns an empty array, so this provider declares no key-set handlers.
	 */
	public String[] getSupportedKeySetHandlers() {
		return new String[] { };
	}
	
	public void stop() {
	}

	public byte[] decryptValue(IKeyInfo keyInfo, String encryptedText, String salt, Map<String, String> params) {
		try {
			// A null or empty input yields null rather than an error.
			if (encryptedText == null || encryptedText.length() == 0)
				return null;
	
			// To test if the value starts with a crypto descriptor
			IKeyInfo.CryptoDescriptor descriptor = CryptoUtilEx.parseCryptoDescriptor(encryptedText);
			if (descriptor == null)
				throw new SystemException.SecurityException("Crypto descriptor is NULL");
			
			// Everything after the descriptor's end index is the base64 ciphertext. For input made
			// of a formatted descriptor followed by "QUJD", only "QUJD" is decoded.
			String encryptedValueBase64Encoded = encryptedText.substring(descriptor.getIndexEnd());
			byte[] encryptedValue = EncodingUtil.base64Decode(EncodingUtil.toBytes(encryptedValueBase64Encoded));
	
			return decryptValueWithoutDescriptor(keyInfo, encryptedValue, salt, params);
		} catch (BaseRuntimeException bre) {
			throw bre;			
		} catch (Exception e) {
			throw new SystemException.SecurityException("Failed to decrypt value, msg=" + e.getMessage(), e);			
		}
	}

	public byte[] decryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] encryptedValue, String salt, Map<String, String> params) {
		try {
			// The key is chosen by an integer index taken from keyInfo, which is passed to the
			// native call as a decimal string, e.g. 5 becomes "5".
			int keyIndex = PheftDpkKeyTemplate.getDpxKeyIndex(keyInfo);
	
			// Out-parameter: the native call stores the plaintext in slot 0.
			Object[] output = new Object[1];
			String retVal = ie.decrypt(encryptedValue, output, String.valueOf(keyIndex), null);
			AxMxE2EEResult result = AxMxE2EEResult.newInstanceFromAxMxE2EENativeReturnValue(retVal);
			
			// On a failed status, both the log and the exception carry the key id, the index, the
			// native result code and the native message.
			if (!result.isSuccess()) {
				log.error("Failed to decrypt using keyId=" + keyInfo.getKeyId() + ", dpxKeyIndex=" + keyIndex + ", errorCode=" + result.getNativeResultCode() + ", msg=" + result.getNativeErrorMessage());
				
				throw new SystemException.SecurityException("Failed to decrypt using keyId=" + keyInfo.getKeyId() + ", dpxKeyIndex=" + keyIndex + ", errorCode=" + result.getNativeResultCode() + ", msg=" + result.getNativeErrorMessage());
			}
			
			// instanceof is false for null too, so a missing output and an output of the wrong
			// type both end here.
			if (!(output[0] instanceof byte[])) {
				log.error("Unexcepted result, expect byte[] instead of " + (output[0] != null ? output[0].getClass().getName() : "null"));

				throw new SystemException.SecurityException("Unexcepted result, expect byte[] instead of " + (output[0] != null ? output[0].getClass().getName() : "null"));
			}
		
			return (byte[])output[0];
		} catch (BaseRuntimeException bre) {
			throw bre;			
		} catch (Exception e) {
			throw new SystemException.SecurityException("Failed to decrypt value, msg=" + e.getMessage(), e);			
		}
	}

	public String encryptValue(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		try {
			byte[] encryptedValue = encryptValueWithoutDescriptor(keyInfo, clearTextAsByte, salt, params);
			
			String encryptedValueBase64Encoded = EncodingUtil.toString(EncodingUtil.base64Encode(encryptedValue));
		
			// The descriptor holds the type "DPK", the key id and a third field of 0. Its
			// formatted text is the prefix that decryptValue later parses and strips.
			String descriptor = new IKeyInfo.CryptoDescriptor("DPK", keyInfo.getKeyId(), 0).getFormatted();

			return descriptor + encryptedValueBase64Encoded;
		} catch (BaseRuntimeException bre) {
			throw bre;			
		} catch (Exception e) {
			throw new SystemException.SecurityException("Failed to encrypt value, msg=" + e.getMessage(), e);			
		}
	}

	/**
	 * This key-set variant returns null for every input without calling the native library.
	 */
	public String encryptValue(IKeyInfoSet keyInfoSet, int index, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		return null;
	}

	/**
	 * Same steps as decryptValueWithoutDescriptor, but calls the native encrypt and returns raw
	 * ciphertext bytes with no descriptor or base64.
	 */
	public byte[] encryptValueWithoutDescriptor(IKeyInfo keyInfo, byte[] clearTextAsByte, String salt, Map<String, String> params) {
		try {
			int keyIndex = PheftDpkKeyTemplate.getDpxKeyIndex(keyInfo);
	
			Object[] output = new Object[1];
			String retVal = ie.encrypt(clearTextAsByte, output, String.valueOf(keyIndex), null);
			AxMxE2EEResult result = AxMxE2EEResult.newInstanceFromAxMxE2EENativeReturnValue(retVal);
			
			if (!result.isSuccess()) {
				log.error("Failed to encrypt using keyId=" + keyInfo.getKeyId() + ", dpxKeyIndex=" + keyIndex + ", errorCode=" + result.getNativeResultCode() + ", msg=" + result.getNativeErrorMessage());
				
				throw new SystemException.SecurityException("Failed to encrypt using keyId=" + keyInfo.getKeyId() + ", dpxKeyIndex=" + keyIndex + ", errorCode=" + result.getNativeResultCode() + ", msg=" + result.getNativeErrorMessage());
			}
			
			if (!(output[0] instanceof byte[])) {
				log.error("Unexcepted result, expect byte[] instead of " + (output[0] != null ? output[0].getClass().getName() : "null"));

				throw new SystemException.SecurityException("Unexcepted result, expect byte[] instead of " + (output[0] != null ? output[0].getClass().getName() : "null"));
			}
		
			return (byte[])output[0];
		} catch (BaseRuntimeException bre) {
			throw bre;			
		} catch (Exception e) {
			throw new SystemException.SecurityException("Failed to encrypt value, msg=" + e.getMessage(), e);			
		}
	}

	public void generateKey(IKeyInfo keyInfo, Map<String, String> params) {
		// For PHEFT DPK, no need to generate anything, do nothing
	}

	/**
	 * Key check value: encrypts a 16-byte block of zeros with the key and returns the first 3
	 * ciphertext bytes, hex-encoded, as a single-element array. For example, ciphertext starting
	 * with bytes 0xA1 0xB2 0xC3 gives six hex characters for those bytes. Salt and params are
	 * passed as null.
	 */
	public String[] getKCV(IKeyInfo keyInfo, Map<String, String> params) {
		byte[] zeros = new byte[16];
		byte[] encrypted = encryptValueWithoutDescriptor(keyInfo, zeros, null, null);
		String left3ByteAsHexString = EncodingUtil.toString(HexBin.encode(encrypted, 3));
		return new String[] { left3ByteAsHexString };
	}

}
