/*
 * Holds a biometric vendor code, type code and label with getters only; newBiometricSpec copies
 * those three values out of a BiometricTO.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

public class BiometricSpec implements ITransferObject {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -4823817984463627566L;

	/**
	 * Biometric Vendor
	 */
	@XmlAttribute
	@Property
	private int vendor;

	/**
	 * Biometric Type of authenticate
	 */
	@XmlAttribute
	@Property
	private int type;
	
	/**
	 * Biometric Label
	 */
	@XmlAttribute
	@Property
	private String label;
	
	public BiometricSpec() {
	}
	
	public BiometricSpec(int bioVendor, int bioType, String bioLabel) {
		vendor = bioVendor;
		type = bioType;
		label = bioLabel;
	}
	
	public int getVendor() {
		return vendor;
	}
	
	public int getType() {
		return type;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Reads the vendor, type and label getters of the given BiometricTO in the constructor's
	 * parameter order; a null argument throws NullPointerException.
	 */
	public static BiometricSpec newBiometricSpec(BiometricTO to) {
		return new BiometricSpec(
				to.getBioVendor(), 
				to.getBioType(), 
				to.getBioLabel());
	}
}
