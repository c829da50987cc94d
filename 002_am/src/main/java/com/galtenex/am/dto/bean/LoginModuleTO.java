package com.galtenex.am.dto.bean;

/**
 * LoginModuleTO contains AccountStore parameters information
 */
public class LoginModuleTO extends BaseObjectTO {
	private static final long serialVersionUID = 1L;

	/**
	 * Enum of AccountOnGenome
	 */
	public enum LoginMethodTO {
		Form, 
		Password_Form_Based, 
		Password_E2EE_Eracom,
		Certificate,
		Biometric,
		Passthru_NTLM,
		Passthru_JSR168,
		Passthru_TAM,
		Passthru_SideMinder,
		Token_OTP,
		SMS_OTP;
	}

	@Property
	private String loginPolicyId;

	@Property
	private String pwdQualityPolicyId;

	@Property
	private String pwdExpiryPolicyId;

	@Property
	private String userStoreId;

	@Property
	private LoginMethodTO loginMethod;

	@Property
	private int autheLevel;

	/**
	 * To make a new LoginModuleTO
	 */
	public LoginModuleTO() {
		
	}
	
	/**
	 * To make a new LoginModuleTO
	 * @param to
	 * 		  BaseObjectTO
	 * @param loginPolicyId
	 * 		  LoginPolicy Id
	 * @param pwdQualityPolicyId
	 * 		  Password Quality Policy Id
	 * @param pwdExpiryPolicyId
	 * 		  Password Expiry Policy Id
	 * @param userStoreId
	 * 		  User Account On Store Id
	 * @param loginMethod
	 * 		  Enumeration
	 * @param autheLevel
	 * 		  Authen Level
	 */
	public LoginModuleTO(BaseObjectTO to, String loginPolicyId, String pwdQualityPolicyId, String pwdExpiryPolicyId, String userStoreId, LoginMethodTO loginMethod, int autheLevel) {
		super(to);
		this.loginPolicyId = loginPolicyId;
		this.pwdQualityPolicyId = pwdQualityPolicyId;
		this.pwdExpiryPolicyId = pwdExpiryPolicyId;
		this.userStoreId = userStoreId;
		this.loginMethod = loginMethod;
		this.autheLevel = autheLevel;
	}

	/**
	 * Get loginPolicyId
	 * @return loginPolicyId
	 */
	public String getLoginPolicyId() {
		return loginPolicyId;
	}

	/**
	 * Set loginPolicyId
	 * @param loginPolicyId
	 */
	public void setLoginPolicyId(String loginPolicyId) {
		this.loginPolicyId = loginPolicyId;
	}

	/**
	 * Get PasswordQualityPolicyId
	 * @return PasswordQualityPolicyId
	 */
	public String getPasswordQualityPolicyId() {
		return pwdQualityPolicyId;
	}

	/**
	 * Set PasswordQualityPolicyId
	 * @param pwdQualityPolicyId
	 */
	public void setPasswordQualityPolicyId(String pwdQualityPolicyId) {
		this.pwdQualityPolicyId = pwdQualityPolicyId;
	}

	/**
	 * Get PasswordExpiryPolicyId
	 * @return PasswordExpiryPolicyId
	 */
	public String getPasswordExpiryPolicyId() {
		return pwdExpiryPolicyId;
	}

	/**
	 * Set PasswordExpiryPolicyId
	 * @param pwdExpiryPolicyId
	 */
	public void setPasswordExpiryPolicyId(String pwdExpiryPolicyId) {
		this.pwdExpiryPolicyId = pwdExpiryPolicyId;
	}

	/**
	 * Get UserStoreId
	 * @return UserStoreId
	 */
	public String getUserStoreId() {
		return userStoreId;
	}
	
	/**
	 * Set UserStoreId
	 * @param userStoreId
	 */
	public void setUserStoreId(String userStoreId) {
		this.userStoreId = userStoreId;
	}

	/**
	 * Get AccountOnGenome LoginMethodTO 
	 * @return AccountOnGenome LoginMethodTO
	 */
	public LoginMethodTO getLoginMethod() {
		return loginMethod;
	}

	/**
	 * Set AccountOnGenome LoginMethodTO
	 * @param loginMethod
	 */
	public void setLoginMethod(LoginMethodTO loginMethod) {
		this.loginMethod = loginMethod;
	}

	/**
	 * Get AccountOnGenome AuthenLevel
	 * @return AccountOnGenome AuthenLevel
	 */
	public int getAutheLevel() {
		return autheLevel;
	}

	/**
	 * Set AccountOnGenome AuthenLevel
	 * @param autheLevel
	 */
	public void setAutheLevel(int autheLevel) {
		this.autheLevel = autheLevel;
	}
	
}
