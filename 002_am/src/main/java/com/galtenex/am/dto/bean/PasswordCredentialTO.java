/*
 * Carries what a password operation needs: an old and a new password, a separate password field,
 * the login module, and the user. The user is given either as a user store id plus user id or as a
 * single user UUID. The two constructors cover those two ways of naming the user and leave the
 * other identity fields null; the setters allow any mix afterwards.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * This class handles all types of password credential functions.
 *
 */
public class PasswordCredentialTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;
	
	@Property
	private String oldPassword;
	
	@Property
	private String newPassword;
	
	@Property
	private String userUUID;
	
	@Property
	private String userId;
	
	@Property
	private String userStoreId;
	
	@Property
	private String loginModuleId;
	
	@Property
	private String password;
	
	/**
	 * No constructor or setter sets these two, so they are read and written only as public fields.
	 */
	@Property
	public String segmentId;

	@Property
	public String segmentUUID;

	
	public PasswordCredentialTO()
	{
		
	}
	
	/**
	 * The parameter order puts userStoreId before userId, the reverse of the field declarations;
	 * both are String, so swapped arguments still compile.
	 */
	public PasswordCredentialTO(String oldPassword, String newPassword,String userStoreId, String userId, 
								String loginModuleId, String password)
	{
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.userId = userId;
		this.userStoreId = userStoreId;
		this.loginModuleId = loginModuleId;
		this.password = password;
	}
	
	public PasswordCredentialTO(String oldPassword, String newPassword, String userUUID, 
			String loginModuleId, String password)
	{
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.userUUID = userUUID;
		this.loginModuleId = loginModuleId;
		this.password = password;
	}

	public String getOldPassword()
	{
		return oldPassword;
	}

	public String getNewPassword()
	{
		return newPassword;
	}
	
	public String getUserUUID()
	{
		return userUUID;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUserStoreId()
	{
		return userStoreId;
	}
	
	public String getLoginModuleId()
	{
		return loginModuleId;
	}

	public String getPassword()
	{
		return password;
	}

	public void setOldPassword(String oldPassword)
	{
		this.oldPassword = oldPassword;
	}

	public void setNewPassword(String newPassword)
	{
		this.newPassword = newPassword;
	}
	
	public void setUserUUID(String userUUID)
	{
		this.userUUID = userUUID;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setUserStoreId(String userStoreId)
	{
		this.userStoreId = userStoreId;
	}

	public void setLoginModuleId(String loginModuleId)
	{
		this.loginModuleId = loginModuleId;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
