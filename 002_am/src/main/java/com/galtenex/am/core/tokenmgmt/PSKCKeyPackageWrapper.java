package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.TokenException;

import ietf.params.xml.ns.keyprov.pskc.KeyDataType;
import ietf.params.xml.ns.keyprov.pskc.KeyPackageType;
import ietf.params.xml.ns.keyprov.pskc.KeyUsageType;
import ietf.params.xml.ns.keyprov.pskc.PolicyType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3._2001._04.xmlenc_.CipherDataType;
import org.w3._2001._04.xmlenc_.EncryptedDataType;

/**
 * This class wraps KeyPackageType class containing the objects for PSKC related xml schema
 */
public class PSKCKeyPackageWrapper {

	/**
	 * Key package
	 */
	private KeyPackageType kpt; 
	private Logger logger = Logger.getLogger(PSKCKeyPackageWrapper.class);
	private PSKCKeyContainerTO keyContainerTO;

	/**
	 * Maps a PSKC key algorithm URI to the internal OATH algorithm (HOTP, TOTP or OCRA).
	 *
	 * @param algo
	 *
	 * @return internal key algorithm for HOTP, TOTP or OCRA.
	 * @throws TokenException
	 */
	static String mapAlgo(String algo) throws TokenException {
		String sRes = algo;

		if (algo.toLowerCase().equals("urn:ietf:params:xml:ns:keyprov:pskc:hotp")) {
			sRes = OathToken.oathAlgorithm.h.toString();
		} else if (algo.toLowerCase().equals("urn:ietf:params:xml:ns:keyprov:pskc:totp")) {
			sRes = OathToken.oathAlgorithm.t.toString();
		} else if (algo.toLowerCase().equals("urn:ietf:params:xml:ns:keyprov:pskc:ocra")) {
			sRes = OathToken.oathAlgorithm.o.toString();
		} else throw new TokenException.ContainsAuthenticationException(new AuthenticationException.NotImplemented("Key algorithm [" + algo + "] not supported"));

		return sRes;
	}


	/**
	 * The constructor of this class
	 * 
	 * @param kpt
	 */
	public PSKCKeyPackageWrapper(KeyPackageType kpt, PSKCKeyContainerTO keyContainerTO) {
		this.kpt = kpt;	
		this.keyContainerTO = keyContainerTO;
	}


	public PSKCKeyPackageTypeTO toPSKCKeyPackageTypeTO() throws TokenException {
		// Algorithm and key id failures throw here; serial number, model and secret fall back to
		// null instead.
		PSKCKeyPackageTypeTO kpto = new PSKCKeyPackageTypeTO(getSerialNumber(), getModel(), getRawSecretValue(), getKeyId(), getKeyAlgorithm(), getManufacturer(), keyContainerTO.hasTransportKey);

		kpto.suite = getSuite();

		// Each algorithm fills only the fields it uses; the rest stay null.
		if (OathToken.isHotp(kpto.keyAlgorithm)) {
			kpto.suite = getSuite();
			kpto.responseFormatLength = getResponseFormatLength();
			kpto.counter = getDataCounter();

		} else if (OathToken.isTotp(kpto.keyAlgorithm)) {
			kpto.suite = getSuite();
			kpto.responseFormatLength = getResponseFormatLength();
			kpto.initialCounterTokenTime = getDataTime();
			kpto.timeInterval = getDataTimeInterval();
			kpto.timeDrift = getDataTimeDrift();

		} else if (OathToken.isOcra(kpto.keyAlgorithm)) {
			kpto.timeInterval = getDataTimeInterval();
			kpto.timeDrift = getDataTimeDrift();
			kpto.initialCounterTokenTime = getDataTime();
			kpto.counter = getDataCounter();

		} else {
			logger.warn("Algoritm " + kpto.keyAlgorithm + " not supported!");
			throw new TokenException.ContainsAuthenticationException(new AuthenticationException.NotImplemented("Algorithm " + kpto.keyAlgorithm + " not supported"));
		}

		// The clear secret is read last, so an integrity failure surfaces only after the other
		// fields are parsed.
		kpto.clearSecret = getClearSecret();

		return kpto;
	}


	/**
	 * @return The serial number of this object.
	 */
	public String getSerialNumber() {
		String res = null;

		// Serial number
		try {
			res = kpt.getDeviceInfo().getSerialNo().trim();
		} catch (Exception e) {
			logger.warn("parsing PSKC failed to get serial number", e);
		}

		return res;
	}


	/**
	 * @return Model type for this object
	 */
	public String getModel() {
		String res = null;

		//Model
		try {
			res = kpt.getDeviceInfo().getModel();
		} catch (Exception e) {
			logger.warn("parsing PSKC failed to get model", e);
		}

		return res;
	}


	/**
	 * @return a set containing the key usages
	 */
	public Set<String> getKeyUsages() {
		PolicyType policy = getKeyPolicy();
		List<KeyUsageType> keyUsageTypes = (policy != null) ? policy.getKeyUsage() : null;

		Set<String> keyUsages = new HashSet<String>();

		if (keyUsageTypes != null && keyUsageTypes.size() > 0) {

			for (KeyUsageType kut : keyUsageTypes) {
				String keyUsage = (kut != null && kut.value() != null) ? kut.value() : "*";
				if (keyUsage.toUpperCase().equals("INTEGRITY")) {
					keyUsage = "SG";
				}

				keyUsages.add(keyUsage);
			}
		} else {
			keyUsages.add("*");
		}

		return keyUsages;	
	}
	
	/**
	 * @return The Key Policy used.
	 */
	private PolicyType getKeyPolicy() {
		PolicyType res = null;

		try {
			res = kpt.getKey().getPolicy();
		} catch (Exception e) {
			// Key policy processing is not mandatory
		}

		return res;	
	}

	/**
	 * @return The Raw Secret Value
	 */
	private byte[] getRawSecretValue() {
		// With a transport key the encrypted cipher value is returned, otherwise the plain value;
		// any missing element yields null after a warning.
		byte[] secret = null;

		try {
			if (keyContainerTO.hasTransportKey) {
				EncryptedDataType dataType = kpt.getKey().getData().getSecret().getEncryptedValue(); 
				CipherDataType cipherDataType = dataType.getCipherData();
				secret = cipherDataType.getCipherValue();
			}else
				secret = kpt.getKey().getData().getSecret().getPlainValue();

		} catch (Exception e) {
			logger.warn((keyContainerTO.hasTransportKey) ? "parsing PSKC failed to get Encrypted secret" : "parsing PSKC failed to get secret plain value", e);
		}
		return secret;
	}

	/**
	 * @return A string representation of the secret value. 
	 */
	private String getClearSecret() {
		String res = null;
		TokenException integrityFailure = null;

		try {

			if (keyContainerTO.hasTransportKey) {

				OATHPSKCEncryptor oathPSKCEncryptor = new OATHPSKCEncryptor(OATHPSKCEncryptor.OATHEncryption.getOATHEncryptionByPSKCDataType(getKeyData().getSecret()), getRawSecretValue(), keyContainerTO.transportKey);

				byte[] clearSecret = null;

				// The MAC is checked over the encrypted secret before decryption, using the
				// container's MAC algorithm and key.
				if (getKeyData().getSecret().getValueMAC() != null) {
					byte[] MACValue = getKeyData().getSecret().getValueMAC();
					OATHPSKCEncryptor encryptor = new OATHPSKCEncryptor(MACValue, keyContainerTO.MACMethodAlgorithm, keyContainerTO.MACKey,getRawSecretValue(),true);
					if(!encryptor.performIntegrityCheck()){
						integrityFailure = new TokenException.ContainsAuthenticationException(new AuthenticationException.VerificationFailed("Secret MAC value integrity check failed for serial number " + getSerialNumber()));
						throw integrityFailure;
					}
				}
				clearSecret = oathPSKCEncryptor.getDecryptedTokenImportDataInByteArray();
				// The secret is returned hex-encoded, in both branches.
				res = OATHPSKCEncryptor.hexEncodeByteArray(clearSecret);

			} else {
				res = OATHPSKCEncryptor.hexEncodeByteArray(getKeyData().getSecret().getPlainValue());
			}

		} catch (Exception e) {
			// Identity comparison singles out the integrity exception thrown above from any other
			// exception caught here.
			if (e == integrityFailure) {
				logger.warn("parsing PSKC failed secret MAC value integrity check", e);
				throw new DataValidationException(e.getMessage(), e);
			}
			logger.warn("parsing PSKC failed to get secret plain value", e);
			throw new DataValidationException("parsing PSKC failed to get secret value", e);
		}

		return res;
	}

	/**
	 * @return The length of the OTP response
	 */
	private Long getResponseFormatLength() {
		Long res = null;

		try {
			res = kpt.getKey().getAlgorithmParameters().getResponseFormat().getLength();
		} catch (Exception e) {
			logger.warn("parsing PSKC failed to get response format length", e);
			// Response format is not mandatory
		}

		return res;
	}

	/**
	 * @return The manufacturer name of this token
	 */
	private String getManufacturer() {
		String res = null;

		try {
			res = kpt.getDeviceInfo().getManufacturer();
		} catch (Exception e) {
			logger.warn("parsing PSKC failed to get manufacturer", e);			
			// Manufacturer is not mandatory.
		}

		return res;	
	}


	/**
	 * @return Methods and data to deliver the key itself or enable decrypting of it
	 */
	private KeyDataType getKeyData() {
		KeyDataType res = null;

		try {
			res = kpt.getKey().getData();
		} catch (Exception e) {
			logger.warn("parsing PSKC failed to get key data", e);
			throw new DataValidationException("parsing PSKC failed to get key data", e);
		}

		return res;
	}
	
	/**
	 * @return The algorithm defined for this object
	 */
	private String getKeyAlgorithm() {
		String algorithm = null;

		try {
			// The algorithm URI is lowercased before mapping, so mixed-case URIs are accepted; a
			// missing algorithm throws DataValidationException.
			algorithm = mapAlgo(kpt.getKey().getAlgorithm().toLowerCase());
		} catch (Exception e) {
			logger.warn("parsing PSKC failed to get key Algorithm", e);
			throw new DataValidationException("parsing PSKC failed to get key Algorithm", e);
		}

		return algorithm;	
	}
	
	/**
	 * @return The id for this Object
	 */
	private String getKeyId() {
		String id = null;

		try {
			id = kpt.getKey().getId();
		} catch (Exception e) {
			logger.warn("parsing PSKC failed to get key Id", e);
			throw new DataValidationException("parsing PSKC failed to get key Id", e);
		}

		return id;	
	}
	
	/**
	 * @return Set to counter value for counter-based or event-based algorithms
	 */
	private Long getDataCounter() {
		Long res = null;

		try {
			res = kpt.getKey().getData().getCounter().getPlainValue();
		} catch (Exception e) {
			// Counter is not mandatory
		}

		return res;
	}


	/**
	 * @return The time interval for OTP token values
	 */
	private Integer getDataTimeInterval() {
		Integer res = null;

		try {
			res = kpt.getKey().getData().getTimeInterval().getPlainValue();
		} catch (Exception e) {
			// Time interval is not mandatory
		}

		return res;
	}


	/**
	 * @return The Set to initial time for the OTP token
	 */
	private Integer getDataTime() {
		Integer res = null;

		try {
			res = kpt.getKey().getData().getTime().getPlainValue();
		} catch (Exception e) {
			// Time is not mandatory
		}

		return res;
	}

	
	/**
	 * @return The Set to drift between the internal time and the expected time
	 */
	private Integer getDataTimeDrift() {
		Integer res = null;

		try {
			res = kpt.getKey().getData().getTimeDrift().getPlainValue();
		} catch (Exception e) {
			// Time drift is not mandatory
		}

		return res;
	}


	/**
	 * @return A string that defines the suite of algorithm to be used with this object
	 */
	private String getSuite() {
		String res = null;

		try {
			res = kpt.getKey().getAlgorithmParameters().getSuite();
		} catch (Exception e) {
			// Suite is not mandatory
		}

		return res;
	}
}
