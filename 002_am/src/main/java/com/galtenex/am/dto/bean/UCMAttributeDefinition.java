/*
 * Describes an attribute by name, data type and default value, all fixed at construction.
 * Credential types and handler class names are added afterwards through setters that return this
 * for chaining.
 */
package com.galtenex.am.dto.bean;

public class UCMAttributeDefinition {
	private final String name;
	private final AttributeTO.DataType dataType;
	private final Object defaultValue;
	private EnumConstant.ObjectClass[] credentialTypes;
	private String[] handlerClasses;

	/**
	 * Leaves name, type and default null, and since those fields are final they can never be set
	 * afterwards.
	 */
	public UCMAttributeDefinition() {
		this.name = null;
		this.dataType = null;
		this.defaultValue = null;
	}

	public UCMAttributeDefinition(String name, AttributeTO.DataType dataType, Object defaultValue) {
		this.name = name;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public AttributeTO.DataType getDataType() {
		return dataType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public EnumConstant.ObjectClass[] getCredentialTypes() {
		return credentialTypes;
	}

	/**
	 * The varargs array is stored as given, so calling with no arguments stores an empty array
	 * rather than null.
	 */
	public UCMAttributeDefinition setCredentialTypes(EnumConstant.ObjectClass... credentialTypes) {
		this.credentialTypes = credentialTypes;
		return this;
	}

	public String[] getHandlerClasses() {
		return handlerClasses;
	}

	public UCMAttributeDefinition setHandlerClasses(String... handlerClasses) {
		this.handlerClasses = handlerClasses;
		return this;
	}

}
