/*
 * Wraps an XML-RPC client-side biometric record in a bean. The bean lazily creates or reuses that
 * record in the inherited $to field and forwards every property accessor to it. Arrays convert
 * element by element in both directions, and a null array passes through as null.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class BiometricTO extends DataTransferObject {

	public BiometricTO() {
	}

	/**
	 * Initialization goes entirely through the inherited setFrom with the client object.
	 */
	public BiometricTO(com.galtenex.am.xmlrpc.clientcore.BiometricTO to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.BiometricTO convertBiometricTO() {
		// Reuses $to when it already holds the client type, so repeated calls act on one shared
		// object. Otherwise the bean's toMap contents seed a new client object, which then
		// replaces $to.
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.BiometricTO)
			return (com.galtenex.am.xmlrpc.clientcore.BiometricTO) this.$to;
		final Map map = this.toMap();
		this.$to = new com.galtenex.am.xmlrpc.clientcore.BiometricTO();
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.BiometricTO) this.$to;
	}

	/**
	 * Each element must be non-null, since its convert method is called directly on it.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.BiometricTO[] convertBiometricTOs(
			BiometricTO[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.BiometricTO[] rv = new com.galtenex.am.xmlrpc.clientcore.BiometricTO[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertBiometricTO();
		return rv;
	}

	/**
	 * Builds a new wrapping bean for each element, keeping the array order and length.
	 */
	public static BiometricTO[] readBiometricTOs(
			com.galtenex.am.xmlrpc.clientcore.BiometricTO[] value) {
		if (value == null)
			return null;
		final BiometricTO[] rv = new BiometricTO[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new BiometricTO(value[r]);
		return rv;
	}

	/**
	 * Each getter and setter below calls convertBiometricTO first. The first access may therefore
	 * build the client object from toMap, and later accesses read and write that same object.
	 */
	public int getBioVendor() {
		return this.convertBiometricTO().getBioVendor();
	}

	public void setBioVendor(int bioVendor) {
		this.convertBiometricTO().setBioVendor(bioVendor);
	}

	public int getBioType() {
		return this.convertBiometricTO().getBioType();
	}

	public void setBioType(int bioType) {
		this.convertBiometricTO().setBioType(bioType);
	}

	public String getBioLabel() {
		return this.convertBiometricTO().getBioLabel();
	}

	public void setBioLabel(String bioLabel) {
		this.convertBiometricTO().setBioLabel(bioLabel);
	}

	public int getThreshold() {
		return this.convertBiometricTO().getThreshold();
	}

	public void setThreshold(int threshold) {
		this.convertBiometricTO().setThreshold(threshold);
	}

	public String getTemplate() {
		return this.convertBiometricTO().getTemplate();
	}

	public void setTemplate(String template) {
		this.convertBiometricTO().setTemplate(template);
	}

	public String getUserId() {
		return this.convertBiometricTO().getUserId();
	}

	public void setUserId(String userId) {
		this.convertBiometricTO().setUserId(userId);
	}

	public String getUserStoreId() {
		return this.convertBiometricTO().getUserStoreId();
	}

	public void setUserStoreId(String userStoreId) {
		this.convertBiometricTO().setUserStoreId(userStoreId);
	}

	public String getUserUUID() {
		return this.convertBiometricTO().getUserUUID();
	}

	public void setUserUUID(String userUUID) {
		this.convertBiometricTO().setUserUUID(userUUID);
	}

	public int getStatus() {
		return this.convertBiometricTO().getStatus();
	}

	public void setStatus(int status) {
		this.convertBiometricTO().setStatus(status);
	}

	public String getVendorClass() {
		return this.convertBiometricTO().getVendorClass();
	}

	public void setVendorClass(String vendorClass) {
		this.convertBiometricTO().setVendorClass(vendorClass);
	}
}
