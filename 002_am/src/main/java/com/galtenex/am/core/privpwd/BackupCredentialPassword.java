package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;

import java.util.Date;

/**
 * Values of a credential written to its backup: the credential, its target resource, user id and
 * password, with the times formatted for display. When a new password is set, it is the one
 * backed up instead of the stored one.
 */
public class BackupCredentialPassword {

	private final ISession session;
	private final IUCMCredential credential;
	/**
	 * The backup time is taken when the object is made, so every call formats the same instant.
	 */
	private final Date backupCreatedTime = new Date();
	private Password newPassword;

	/**
	 * @param session the session the backup is made in
	 * @param credential the credential to back up
	 */
	public BackupCredentialPassword(ISession session, IUCMCredential credential) {
		this.session = session;
		this.credential = credential;
	}

	/**
	 * The new password to back up instead of the stored one; null keeps the stored one.
	 */
	public void setNewPassword(Password newPassword) {
		this.newPassword = newPassword;
	}

	public String getBackupCreatedTime() {
		return TypeUtil.dateToString(backupCreatedTime);
	}

	public String getCredentialId() {
		return credential.getId();
	}

	public String getTargetResource() {
		IPasswordTargetResource targetResource = credential.getTargetResource();
		// A credential without a target resource gives an empty string rather than null.
		return targetResource == null ? "" : targetResource.getId();
	}

	public String getUserId() {
		return credential.getUserId();
	}

	public String getPassword() {
		// The new password is used only when it has a clear value. Otherwise the stored password
		// is decrypted again on every call.
		if (newPassword != null && newPassword.getClearValue() != null) {
			return newPassword.getClearValue();
		}
		return new UCMCredentialEncryptor().getDecryptedPassword(credential);
	}

	public String getLastPasswordUpdateTime() {
		String time = TypeUtil.dateToString(credential.getLastPasswordUpdateTime());
		// A null from the formatter is turned into an empty string.
		return time == null ? "" : time;
	}
}
