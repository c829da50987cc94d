/*
 * Reads a PSKC key container once, in the constructor, and turns it into the keys needed to
 * decrypt its key packages. First it looks for a transport key in the container's EncryptionKey
 * element. It derives that key with PBKDF2 from the passphrase, or decodes it straight from the
 * passphrase. If a MACMethod is present, it then resolves the MAC key: either the transport key
 * itself, or a MAC key decrypted with it. toPSKCKeyContainerTO hands the resulting flags, keys and
 * MAC algorithm to callers. Field values depend on the constructor's call order, since each step
 * reads state set by the one before.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;
import com.rsasecurity.rsalabs.pkcs.schemas.pkcs_5v2_0_.PBKDF2ParameterType;

import ietf.params.xml.ns.keyprov.pskc.KeyContainerType;
import ietf.params.xml.ns.keyprov.pskc.MACMethodType;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.SignatureType;
import org.w3._2001._04.xmlenc_.EncryptionMethodType;
import org.w3._2009.xmlenc11_.DerivedKeyType;
import org.w3._2009.xmlenc11_.KeyDerivationMethodType;

/**
 * This class wraps KeyContainerType class containing the objects for PSKC related xml schema
 */
public class PSKCKeyContainerWrapper {

	/**
	 * The wrapped KeyContainerType
	 */

	private KeyContainerType keyContainer;
	
	/**
	 * Holds information about which attributes were found.
	 */
	private boolean hasTransportKey=false;
	private boolean hasMACMethod=false;
	private boolean hasSignature=false;
	/**
	 * Stays null when the container has no transport key; otherwise holds the PBKDF2 output or the
	 * decoded passphrase.
	 */
	private byte[] transportKey;
	/**
	 * Either the same array as transportKey or a MAC key decrypted with it; null when no MAC key
	 * was resolved.
	 */
	private byte[] MACKey;
	private String MACMethodAlgorithm;
	private String passphrase;

	/**
	 * The constructor of this class
	 * 
	 * @param keyContainer - The KeyContainerType class containing the various objects for the PSKC schema
	 * @param passphrase -  Only used when transport key in PSKC is PassPhrase.
	 * @throws TokenException - When there is an exception in the process.
	 */
	
	PSKCKeyContainerWrapper(KeyContainerType keyContainer, String passphrase) throws TokenException{
		this.keyContainer = keyContainer;
		this.transportKey = null;
		this.MACKey = null;
		this.passphrase=passphrase;
		//1. Checks that a supported transport key exists
		checkExistSupportedTransportKeyType();
		
		// MAC handling runs only with a transport key, so hasMACMethod stays false for plain-value
		// containers even when a MACMethod element exists.
		if(hasTransportKey){
			//1.1 If the transport key exists generates it
			generateTransportKey();
			//2. Checks if MACMethod exists and generates the MACKey
			checkExistMACMethod();
			// generateMACKey needs transportKey already set, because it either reuses it or
			// decrypts with it.
			if(hasMACMethod){
				generateMACKey();
			}
		}
		//3. Checks if signature exists
		checkExistSignature();
	}
	
	/**
	 * Only entry 1 of the KeyInfo content list is inspected, and get(1) throws
	 * IndexOutOfBoundsException on a shorter list. A non-JAXBElement entry leaves hasTransportKey
	 * false without error.
	 */
	private void checkExistSupportedTransportKeyType() throws TokenException{
		KeyInfoType keyInfoType = keyContainer.getEncryptionKey();
		if(keyInfoType==null){
			hasTransportKey = false;
		}else{
			Object content = keyInfoType.getContent().get(1);
			if(content instanceof JAXBElement){
				@SuppressWarnings("unchecked")
				final JAXBElement<Object> keyType = (JAXBElement<Object>)keyInfoType.getContent().get(1);
				// A nil element raises an unchecked BaseRuntimeException rather than the declared
				// TokenException.
				if(keyType.isNil()){
					throw new BaseRuntimeException("Transport key is empty", null);
				}
				Object object =keyType.getValue();
				if (object instanceof DerivedKeyType)
					hasTransportKey = true;
				else if(object instanceof String){
						hasTransportKey = true;
					
				}
				else{
					throw new TokenException.ContainsAuthenticationException(new AuthenticationException.NotImplemented("Transport key type " + object.getClass().getSimpleName() + " not supported"));
				}
			}
		}
	}

	/**
	 * Records only presence; the algorithm and key contents are validated later in generateMACKey.
	 */
	private void checkExistMACMethod() throws TokenException{
		MACMethodType MACInfoType = keyContainer.getMACMethod(); 
		if(MACInfoType==null){
			hasMACMethod=false;
		}else
			hasMACMethod=true;
	}
	
	/**
	 * This method checks whether a signature exists.
	 * @throws TokenException
	 */
	private void checkExistSignature() throws TokenException{
		SignatureType signatureType = keyContainer.getSignature();
		if(signatureType!=null){
			hasSignature=true;
		}
	}
	
	public PSKCKeyContainerTO toPSKCKeyContainerTO() throws TokenException{

		PSKCKeyContainerTO kpto = new PSKCKeyContainerTO(hasTransportKey,hasMACMethod,hasSignature);
		kpto.hasTransportKey=this.hasTransportKey;
		kpto.hasMACMethod=this.hasMACMethod;
		// Key fields are copied only when their flag is set, so otherwise the transfer object
		// keeps its defaults; the arrays are shared by reference.
		if(hasTransportKey){
			kpto.transportKey = this.transportKey;
		}
		if(hasMACMethod){
			kpto.MACKey = this.MACKey;
			kpto.MACMethodAlgorithm = this.MACMethodAlgorithm;
		}
		
		return kpto;
	}


	/**
	 * The key type is read again through getTransportKeyType rather than from any value saved by
	 * the presence check.
	 */
	private void generateTransportKey() throws TokenException{
		if(hasTransportKey){
			Object transportKeyType = getTransportKeyType();
			if(transportKeyType instanceof DerivedKeyType){
				KeyDerivationMethodType method = ((DerivedKeyType)getTransportKeyType()).getKeyDerivationMethod();
				List<Object> list = method.getAny();
				if (list != null && !list.isEmpty()) {
					// The first element of the derivation method's any-list must hold PBKDF2
					// parameters. Any other value type fails with ClassCastException when it is
					// assigned to paramType.
					Object object = list.get(0);
					@SuppressWarnings("unchecked")
					JAXBElement<PBKDF2ParameterType> params = (JAXBElement<PBKDF2ParameterType>) object;
					PBKDF2ParameterType paramType = params.getValue();
					byte[] salt = paramType.getSalt().getSpecified();
				
					// Used when KeyLength is absent, e.g. an iteration count of 1000 with no
					// KeyLength gives OATHPSKCEncryptor(salt, 16, 1000, passphrase).
					int keyLength = 16;
					if (paramType.getKeyLength() != null)
						keyLength = paramType.getKeyLength().intValue();
				
					int iterationCount = paramType.getIterationCount().intValue();
					OATHPSKCEncryptor encryptor = new OATHPSKCEncryptor(salt,keyLength,iterationCount,passphrase);
					transportKey = encryptor.generateTransportKey();
				}else{
					throw new BaseRuntimeException("Transport key method param is empty or not found", null);
				}
			}else if(transportKeyType instanceof String){
				// The key bytes come from EncodingUtil.hexBinDecode of the passphrase. The string
				// inside the KeyInfo element only selects this branch.
				transportKey = EncodingUtil.hexBinDecode(passphrase);
			}else
				throw new TokenException.ContainsAuthenticationException(new AuthenticationException.NotImplemented("Transport key type " + transportKeyType.getClass().getSimpleName() + " not supported"));
		}
	}
	
	/**
	 * Maps the MAC algorithm identifier of the MAC method, if present, 
	 * to the algorithm used for MAC value generation on the encrypted value.
	 */
	private void getMACAlgorithm() throws TokenException{
		// Without an algorithm, MACMethodAlgorithm stays null, and the Preconditions check in
		// generateMACKey is then applied to that null.
		if(keyContainer.getMACMethod()!=null && 
				keyContainer.getMACMethod().getAlgorithm()!=null){
			MACMethodAlgorithm= OATHPSKCEncryptor.mapMAC_Algorithm(keyContainer.getMACMethod().getAlgorithm());
		}
	}
	
	/**
	 * Returns only an inline cipher value, or null when any element on the path is missing.
	 */
	private byte[] getRawMACKey() throws TokenException{
		if(keyContainer.getMACMethod()!=null && 
				keyContainer.getMACMethod().getMACKey()!=null && 
				keyContainer.getMACMethod().getMACKey().getCipherData()!=null){
			return keyContainer.getMACMethod().getMACKey().getCipherData().getCipherValue();
		}
		
		return null;
	}
	
	private void generateMACKey() throws TokenException{
		if(keyContainer.getMACMethod()!=null){
			getMACAlgorithm();
			// With neither a MACKey nor a MACKeyReference, the MAC key is the very same array as
			// the transport key.
			if(keyContainer.getMACMethod().getMACKey()==null && 
					keyContainer.getMACMethod().getMACKeyReference()==null){
				//MAC key is the transport key itself
				MACKey = transportKey;
			}else{
				Preconditions.checkNull(MACMethodAlgorithm, "MAC key algorithm cannot be null");
				// With only a MACKeyReference and no MACKey, nothing below assigns MACKey, so it
				// stays null.
				String encryptionAlgorithm=null;
				//there is an actual MAC key
				if(keyContainer.getMACMethod().getMACKey()!=null){
					//decrypt it
					EncryptionMethodType encryptionMethod = keyContainer.getMACMethod().getMACKey().getEncryptionMethod();
					Preconditions.checkNull(encryptionMethod, "MAC key encryption method cannot be null");
					encryptionAlgorithm = encryptionMethod.getAlgorithm();
					Preconditions.checkNull(encryptionAlgorithm, "MAC key encryption algorithm cannot be null");
					byte[] MACKeyCipherValue = getRawMACKey();
					// A key given by cipher reference instead of an inline value is reported as
					// not implemented.
					if(MACKeyCipherValue==null && keyContainer.getMACMethod().getMACKey().getCipherData().getCipherReference()!=null){
						throw new TokenException.ContainsAuthenticationException(new AuthenticationException.NotImplemented("MAC key cipher reference is not support"));
					}
					Preconditions.checkNull(MACKeyCipherValue, "MAC key cypher value cannot be null");
					OATHPSKCEncryptor.OATHEncryption oathEncryption = OATHPSKCEncryptor.OATHEncryption.getOathEncryptionByAlgorithmName(encryptionAlgorithm);
					Preconditions.checkNull(transportKey, "Transport key cannot be null");
					// Decrypts the MAC key's cipher value with the transport key, using the scheme
					// chosen from the encryption algorithm name.
					OATHPSKCEncryptor oathPSKCEncryptor = new OATHPSKCEncryptor(oathEncryption, MACKeyCipherValue, transportKey);
					MACKey = oathPSKCEncryptor.getDecryptedTokenImportDataInByteArray();
				}
			}
		}
	}
	
	/**
	 * Repeats the lookup of checkExistSupportedTransportKeyType on entry 1 of the content list. It
	 * throws when the EncryptionKey is missing and returns null when the entry is not a
	 * JAXBElement.
	 */
	private Object getTransportKeyType(){
		KeyInfoType type = keyContainer.getEncryptionKey();
		if(type==null){
			throw new BaseRuntimeException("Transport Key not found!", null);
		}
		Object content = type.getContent().get(1);
		if(content instanceof JAXBElement){
			@SuppressWarnings("unchecked")
			final JAXBElement<Object> keyType = (JAXBElement<Object>) type.getContent().get(1);
			if(keyType.isNil()){
				throw new BaseRuntimeException("Transport Key is empty", null);
			}
			
			Object object =keyType.getValue();
			if (object instanceof DerivedKeyType){
				return object;
			}
			else if(object instanceof String){
					// Returns the constructor's passphrase, not the string held in the element;
					// generateTransportKey decodes this value.
					return passphrase;				
			}
			else{
				throw new BaseRuntimeException("Transport Key type not supported: " + object.getClass(), null);
			}	
		}else
			return null;
	}
	
	
}
