/*
 * Extends the shared BaseObjectTO fields with a user store id and a LookupMethodTO choice; the
 * second constructor passes an existing BaseObjectTO to the parent constructor first and then
 * stores its own two values, while the no-argument constructor leaves both null.
 */
package com.galtenex.am.dto.bean;

/**
 * This is the Look up module bean
 *
 */
public class LookupModuleTO extends BaseObjectTO
{
	private static final long serialVersionUID = 1L;
	
	@Property
	private String userStoreId;
	
	@Property
	private LookupMethodTO lookupMethod;
	
	public LookupModuleTO()
	{
		
	}
	
	public LookupModuleTO(	BaseObjectTO baseObjectTO, 
							String userStoreId,
							LookupMethodTO lookupMethod)
	{
		super(baseObjectTO);
		
		this.userStoreId = userStoreId;
		this.lookupMethod = lookupMethod;
	}
	
	public String getUserStoreId()
	{
		return userStoreId;
	}

	public void setUserStoreId(String userStoreId)
	{
		this.userStoreId = userStoreId;
	}

	public LookupMethodTO getLookupMethod()
	{
		return lookupMethod;
	}

	public void setLookupMethod(LookupMethodTO lookupMethod)
	{
		this.lookupMethod = lookupMethod;
	}
	
	/**
	 * Closed set of four lookup methods.
	 */
	public enum LookupMethodTO
	{
		User_Id,
		Certificate,
		Biometric,
		Trusted;
	}
}
