/*
 * Collects options for a password reset in a private DataTransferObject and hands them over as a
 * map through toMap. Boolean options are stored as the strings "true" or "false", and the password
 * generation choice is stored as the string held by one of the fixed PasswordGenerationOption
 * constants.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class ResetPasswordParams {
	private DataTransferObject dto = new DataTransferObject();
	public void checkPasswordHistory(boolean checkPasswordHistory) {
		dto.set("checkPasswordHistory", String.valueOf(checkPasswordHistory));
	}
	public void checkPasswordQuality(boolean checkPasswordQuality) {
		dto.set("checkPasswordQuality", String.valueOf(checkPasswordQuality));
	}
	/**
	 * Reads back false unless the stored string is exactly "true"; setting false stores "false",
	 * which reads back as false.
	 */
	public boolean isCheckPasswordQuality() {
		return "true".equals(dto.getString("checkPasswordQuality"));
	}
	public boolean isForcePasswordChange() {
		return "true".equals(dto.getString("forcePasswordChange"));
	}
	public void updateLastPasswordChangeTime(boolean updateLastPasswordChangeTime) {
		dto.set("updateLastPasswordChangeTime", String.valueOf(updateLastPasswordChangeTime));
	}
	public void forcePasswordChange(boolean forcePasswordChange) {
		dto.set("forcePasswordChange", String.valueOf(forcePasswordChange));
	}
	public void userInSegmentId(String segmentId) {
		dto.set("segmentId", segmentId);
	}
	public static class PasswordGenerationOption {
		private String value;
		/**
		 * The constructor is protected, so code outside the package and its subclasses can only
		 * pass the four constants below.
		 */
		protected PasswordGenerationOption(String value) {
			this.value = value;
		}
		public static final PasswordGenerationOption ManualEntry = new PasswordGenerationOption("ManualEntry");
		public static final PasswordGenerationOption SystemAssigned = new PasswordGenerationOption("SystemAssigned");
		public static final PasswordGenerationOption SystemAssignedPending = new PasswordGenerationOption("SystemAssignedPending");
		public static final PasswordGenerationOption RandomPasswordGeneration = new PasswordGenerationOption("RandomPasswordGeneration");
	}
	/**
	 * opt must not be null, because its value field is read directly and a null would throw
	 * NullPointerException.
	 */
	public void passwordGenerationOption(PasswordGenerationOption opt) {
		dto.set("passwordGenerationOption", opt.value);
	}
	
	public Map toMap() {
		return dto.toMap();
	}
}
