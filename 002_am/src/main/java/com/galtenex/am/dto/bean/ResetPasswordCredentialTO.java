/*
 * Carries a password reset request and its outcome: the credential values, an error message, a
 * success flag, an E2EEChallenge and the chosen reset password generation option. The constructor
 * creates a PasswordCredentialTO up front, so the six-argument setPasswordCredentialTO can write
 * into it straight away.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class ResetPasswordCredentialTO implements ITransferObject {
    private static final long serialVersionUID = 1L;
    
    @Property
    private PasswordCredentialTO passwordCredentialTO;
    
    @Property
    private String errorMessage;
    
    @Property
    private boolean validatedSuccessful;
    
    @Property
    private ChallengeTO E2EEChallenge;
    
    @Property
    private EnumConstant.ResetPasswordGenerationOption resetPasswordGenerationOption;
    
    public ResetPasswordCredentialTO() {
        passwordCredentialTO = new PasswordCredentialTO();
    }
	
	/* Copies the given values into the existing passwordCredentialTO */
	public void setPasswordCredentialTO(String oldPassword,String newPassword, String userStoreId, String userId,String loginModuleId, String password) 
	{
		// Writes into the held object, so anyone who got it from getPasswordCredentialTO sees the
		// new values; if the other overload set it to null, this line throws NullPointerException.
		passwordCredentialTO.setOldPassword(oldPassword);
		passwordCredentialTO.setNewPassword(newPassword);	
		passwordCredentialTO.setUserStoreId(userStoreId);
		passwordCredentialTO.setUserId(userId);
		passwordCredentialTO.setLoginModuleId(loginModuleId);
		passwordCredentialTO.setPassword(password);
	}
	
	public ChallengeTO getE2EEChallenge() {
		return E2EEChallenge;
	}

	public void setE2EEChallenge(ChallengeTO challenge) {
		E2EEChallenge = challenge;
	}
	
	public EnumConstant.ResetPasswordGenerationOption getResetPasswordGenerationOption() {
		return resetPasswordGenerationOption;
	}

	public void setResetPasswordGenerationOption(
			EnumConstant.ResetPasswordGenerationOption resetPasswordGenerationOption) {
		this.resetPasswordGenerationOption = resetPasswordGenerationOption;
	}

	public PasswordCredentialTO getPasswordCredentialTO() 
	{
		return passwordCredentialTO;
	}
	
	/**
	 * Replaces the held object by reference, not by copy; later six-argument calls then write into
	 * this one.
	 */
	public void setPasswordCredentialTO(PasswordCredentialTO passwordCredentialTO)
	{
		this.passwordCredentialTO = passwordCredentialTO;
	}

	public String getErrorMessage() 
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) 
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * False until set, the default of a primitive boolean.
	 */
	public boolean getValidatedSuccessful() {
		return validatedSuccessful;
	}

	public void setValidatedSuccessful(boolean validatedSuccessful) {
		this.validatedSuccessful = validatedSuccessful;
	}
	
}
