/*
 * Holds the password generation settings used for a reset: auto-generation, length bounds, mask
 * and expiry days.
 */
package com.galtenex.am.core.privpwd;

public class ResetPasswordPolicy implements IUCMPolicy {

	private boolean autoGeneratePassword;
	private int passwordMinLength;
	private int passwordMaxLength;
	private String passwordMask;
	private int passwordExpiryInDays;
}
