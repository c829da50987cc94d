/*
 * A mutable holder of twelve key-generation settings in three groups: the encryption key, the HMAC
 * key and the key pair. Each group has an algorithm name, a size, a random algorithm name and a
 * provider name. Every getter returns the field exactly as last set, and nothing is checked.
 * Strings stay null and sizes stay 0 until their setters are called.
 */
package com.galtenex.am.dp.android;

/**
 * 암호화 파라미터 클래스
 * 
 * @encKeyAlgorithm : 암호화 키 알고리즘
 * @encKeySize : 암호화 키 길이
 * @encRandomAlgorithm : 암호화 Random 알고리즘
 * @encProvidErname : 암호화 Provider 이름
 * @hmacKeyAlgorithm : HMAC 키 알고리즘
 * @hmacKeySize : HMAC 키 길이
 * @hmacRandomAlgorithm : HMAC Random 알고리즘
 * @hmacProvidErname : HMAC Provider 이름
 * @keyPairAlgorithm : 키페어 알고리즘
 * @keyPairSize : 키페어 길이
 * @keyPairRandomAlgorithm : 키페어 Random 알고리즘
 * @keyPairProvidErname : 키페어 Provider 이름
 */

public class DpEncryptParam {
	/**
	 * Settings for the symmetric encryption key: algorithm, size, random algorithm and provider
	 * name.
	 */
	private String encKeyAlgorithm;
	private int encKeySize;
	private String encRandomAlgorithm;
	private String encProvidErname;
	/**
	 * Settings for the HMAC key, laid out the same way as the encryption-key group.
	 */
	private String hmacKeyAlgorithm;
	private int hmacKeySize;
	private String hmacRandomAlgorithm;
	private String hmacProvidErname;
	/**
	 * Settings for the key pair. keyPairSize holds whatever int is set, with no range check.
	 */
	private String keyPairAlgorithm;
	private int keyPairSize;
	private String keyPairRandomAlgorithm;
	private String keyPairProvidErname;
	
	/**
	 * Each getter and setter passes its value straight through, with no conversion or defaults.
	 */
	public String getEncKeyAlgorithm() {
		return encKeyAlgorithm;
	}
	public void setEncKeyAlgorithm(String encKeyAlgorithm) {
		this.encKeyAlgorithm = encKeyAlgorithm;
	}
	public int getEncKeySize() {
		return encKeySize;
	}
	public void setEncKeySize(int encKeySize) {
		this.encKeySize = encKeySize;
	}
	public String getEncRandomAlgorithm() {
		return encRandomAlgorithm;
	}
	public void setEncRandomAlgorithm(String encRandomAlgorithm) {
		this.encRandomAlgorithm = encRandomAlgorithm;
	}
	public String getEncProvidErname() {
		return encProvidErname;
	}
	public void setEncProvidErname(String encProvidErname) {
		this.encProvidErname = encProvidErname;
	}
	public String getHmacKeyAlgorithm() {
		return hmacKeyAlgorithm;
	}
	public void setHmacKeyAlgorithm(String hmacKeyAlgorithm) {
		this.hmacKeyAlgorithm = hmacKeyAlgorithm;
	}
	public int getHmacKeySize() {
		return hmacKeySize;
	}
	public void setHmacKeySize(int hmacKeySize) {
		this.hmacKeySize = hmacKeySize;
	}
	public String getHmacRandomAlgorithm() {
		return hmacRandomAlgorithm;
	}
	public void setHmacRandomAlgorithm(String hmacRandomAlgorithm) {
		this.hmacRandomAlgorithm = hmacRandomAlgorithm;
	}
	public String getHmacProvidErname() {
		return hmacProvidErname;
	}
	public void setHmacProvidErname(String hmacProvidErname) {
		this.hmacProvidErname = hmacProvidErname;
	}
	public String getKeyPairAlgorithm() {
		return keyPairAlgorithm;
	}
	public void setKeyPairAlgorithm(String keyPairAlgorithm) {
		this.keyPairAlgorithm = keyPairAlgorithm;
	}
	public int getKeyPairSize() {
		return keyPairSize;
	}
	public void setKeyPairSize(int keyPairSize) {
		this.keyPairSize = keyPairSize;
	}
	public String getKeyPairRandomAlgorithm() {
		return keyPairRandomAlgorithm;
	}
	public void setKeyPairRandomAlgorithm(String keyPairRandomAlgorithm) {
		this.keyPairRandomAlgorithm = keyPairRandomAlgorithm;
	}
	public String getKeyPairProvidErname() {
		return keyPairProvidErname;
	}
	public void setKeyPairProvidErname(String keyPairProvidErname) {
		this.keyPairProvidErname = keyPairProvidErname;
	}
}
