/*
 * Typed view over a BaseObjectTO that keeps its credential backup password in the generic
 * attribute CredentialBackupPassword.
 */
package com.galtenex.am.dto.bean;

public class PasswordSafeTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;
	
	public PasswordSafeTO() {
	}
	
	public PasswordSafeTO(BaseObjectTO to) {
		super(to);
	}
	
	/**
	 * Writes the same attribute key that getCredentialBackupPassword reads, so the two keys must
	 * stay equal.
	 */
	public void setCredentialBackupPassword(String credential) {
		setAttributeValue("CredentialBackupPassword", credential);
	}
	
	public String getCredentialBackupPassword() {
		return getAttributeStringValue("CredentialBackupPassword");
	}
}
