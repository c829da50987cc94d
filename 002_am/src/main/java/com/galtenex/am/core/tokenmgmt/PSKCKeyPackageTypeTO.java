package com.galtenex.am.core.tokenmgmt;

/**
 * This class holds the values read from a PSKC KeyPackage.
 * 
 */
class PSKCKeyPackageTypeTO {
	/**
	 * The various objects defined in a KeyPackage.
	 */

	String keyId;
	String keyUsage;
	String keyAlgorithm;
	byte[] secret;
	String clearSecret;
	String manufacturer;
	Long counter;
	Long eventWindow;
	Long responseFormatLength;
	Long signatureWindow;
	String suite;
	Integer initialCounterTokenTime;
	Integer timeDrift;
	Integer timeInterval;
	Long timeWindow;
	String serialNumber;
	String model;
	/**
	 * True when the container has a transport key, meaning secret holds ciphertext rather than the
	 * plain value.
	 */
	boolean isEncrytedSecret = false;

	/**
	 * The constructor for this class.
	 * @param serialNumber
	 * @param model
	 * @param secret
	 * @param keyId
	 * @param keyAlgorithm
	 * @param manufacturer
	 * @param isEncrytedSecret
	 */
	PSKCKeyPackageTypeTO(String serialNumber, String model, byte[] secret, String keyId, String keyAlgorithm, String manufacturer, boolean isEncrytedSecret) {
		this.serialNumber = serialNumber;
		this.model = model;
		this.manufacturer = manufacturer;
		this.keyAlgorithm = keyAlgorithm;
		this.keyId = keyId;
		this.secret = secret;
		this.isEncrytedSecret = isEncrytedSecret;
	}
}
