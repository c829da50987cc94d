/*
 * Describes one application attribute of a principal by its name, default value and encryption
 * flag. Values are given either through the three-argument constructor or through setters after
 * the empty constructor.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * This is class to used principal application attribute
 * 
 */
public class PrincipalApplicationAttributeTO implements ITransferObject {
	
	private static final long serialVersionUID = 1L;
	
	@Property
	private String name;
	
	@Property
	private String defaultValue;
	
	/**
	 * Starts as EncryptionFlag.NO, which the no-argument constructor keeps; the three-argument
	 * constructor overwrites it, even with null.
	 */
	@Property
	private AttributeTO.EncryptionFlag encryptionFlag = AttributeTO.EncryptionFlag.NO;
	
	/**
	 * Leaves name and defaultValue null.
	 */
	public PrincipalApplicationAttributeTO() {

	}

	public PrincipalApplicationAttributeTO(String name, String defaultValue, AttributeTO.EncryptionFlag encryptionFlag) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.encryptionFlag = encryptionFlag;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public AttributeTO.EncryptionFlag getEncryptionFlag() {
		return encryptionFlag;
	}

	public void setEncryptionFlag(AttributeTO.EncryptionFlag encryptionFlag) {
		this.encryptionFlag = encryptionFlag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
