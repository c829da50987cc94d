/*
 * Plain serializable bean for one normalized ESSO entitlement row: user, application, profile,
 * principals, password sharing details and timestamps. Hashing and equality are built from user
 * UUID, application id, profile id and entitlement principal, so objects that differ only in the
 * other fields can compare equal.
 */
package com.galtenex.am.core.esso.task;

import com.galtenex.am.core.IsSerializable;

import java.util.Date;

public class ESSONormalizedEntitlement implements IsSerializable
{

	/** The Constant serialVersionUID. */
	private static final long	serialVersionUID	= 1L;
	public static String	className			= "com.galtenex.am.core.esso.task.ESSOPrincipleAttribute";
	private String userUUID;
	private String appId;
	/**
	 * Stored boxed but set and read through int, so it is autoboxed on write and unboxed on read.
	 */
	private Integer	profileId;
	private String userId;
	private String appUserId;
	private String entitlementPrincipal;
	private String passwordSharePrincipal;
	private String passwordShareResource;
	private String lastPasswordModifiyTime;

	private Date createTime;

	/**
	 * With this constructor private, outside code has to use the full constructor, and an object
	 * built here keeps every field null.
	 */
	private ESSONormalizedEntitlement()
	{
	}

	/**
	 * Constructor
	 */
	public ESSONormalizedEntitlement(String INuserUUID, String INuserId,
			String INappId, int INprofileId, String INentitlementPrincipal,
			String INappUserId,
			String INpasswordSharePrinciple, String INpasswordShareResource,
			String INlastPasswordModifiyTime,
			Date INcreateTime)
	{

		// The parameter order differs from the field order: user id comes second and app id third,
		// and app user id follows the entitlement principal.
		this.userUUID = INuserUUID;
		this.appId = INappId;
		this.profileId = INprofileId;
		this.userId = INuserId;
		this.entitlementPrincipal = INentitlementPrincipal;
		this.appUserId = INappUserId;
		this.passwordSharePrincipal = INpasswordSharePrinciple;
		this.passwordShareResource = INpasswordShareResource;
		this.lastPasswordModifiyTime = INlastPasswordModifiyTime;
		this.createTime = INcreateTime;

	}

	public String getUserUUID()
	{
		return userUUID;
	}

	public void setUserUUID(String Value)
	{
		this.userUUID = Value;
	}

	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String Value)
	{
		this.appId = Value;
	}

	public String getUserId()
	{
		return this.userId;
	}

	public void setUserId(String Value)
	{
		this.userId = Value;
	}

	public int getProfileId()
	{
		return profileId;
	}

	public void setProfileId(int Value)
	{
		this.profileId = Value;
	}

	public String getEntitlementPrincipal()
	{
		return entitlementPrincipal;
	}

	public void setEntitlementPrincipal(String Value)
	{
		this.entitlementPrincipal = Value;
	}

  public String getAppUserId() {
    return appUserId;
  }

	public void setAppUserId(String Value)
	{
		this.appUserId = Value;
	}

	public String getPasswordSharePrincipal()
	{
		return passwordSharePrincipal;
	}

	public void setPasswordSharePrincipal(String Value)
	{
		this.passwordSharePrincipal = Value;
	}

	public String getPasswordShareResource()
	{
		return passwordShareResource;
	}

	public void setPasswordShareResource(String Value)
	{
		this.passwordShareResource = Value;
	}

	public String getLastPasswordModifiyTime()
	{
		return lastPasswordModifiyTime;
	}

	public void setLastPasswordModifiyTime(String Value)
	{
		this.lastPasswordModifiyTime = Value;
	}

	public Date getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(Date Value)
	{
		this.createTime = Value;
	}

	/**
	 * Implement hash code function based on primary keys. User UUID, App Id,
	 * ProfileId and EntitlementPrincipal will be the identification of an
	 * entitlement data.
	 */
	@Override
	public int hashCode()
	{
		// Folds the four key fields with multiplier 31 in the order userUUID, appId, profileId,
		// entitlementPrincipal, and a null string adds 0. Example with only profileId 5 set:
		// 31*1+0=31, 31*31+0=961, 31*961+5=29796, 31*29796+0=923676.
		final int PRIME = 31;
		int result = 1;
		result = PRIME
				* result
				+ ((userUUID == null) ? 0
                                : userUUID.hashCode());
		result = PRIME * result
				+ ((appId == null) ? 0 : appId.hashCode());
		// Comparing the Integer with 0 unboxes it, and a zero profile id adds 0 either way.
		result = PRIME
				* result
				+ ((profileId == 0) ? 0 : profileId.hashCode());
		result = PRIME
				* result
				+ ((entitlementPrincipal == null) ? 0
						: entitlementPrincipal
								.hashCode());
		return result;
	}

	/**
	 * Implement equals function based on primary keys. User UUID, App Id, ProfileId and EntitlementPrincipal will be the identification of an entitlement data.
	 */
	@Override
	public boolean equals(Object obj)
	{

		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Skip non-equivalent objects
		if (hashCode() != obj.hashCode())
		{
			return false;
		}
		// This line runs only when both hashes match. Fields are then compared in the order user
		// UUID, app id, entitlement principal, profile id, and a null field matches only null.
		ESSONormalizedEntitlement eobj = (ESSONormalizedEntitlement)obj;
		if (userUUID == null)
		{
			if (eobj.getUserUUID() != null)
			{
				return false;
			}
		}
		else if (!userUUID.equals(eobj.getUserUUID()))
		{
			return false;
		}
		else
		{
			if (appId == null)
			{
				if (eobj.getAppId() != null)
				{
					return false;
				}
			}
			else if (!appId.equals(eobj.getAppId()))
			{
				return false;
			}
			else
			{
				// When both principals are null the method falls through to true without comparing
				// profile ids. The profile check runs only after a non-null principal has matched.
				if (entitlementPrincipal == null)
				{
					if (eobj.getEntitlementPrincipal() != null)
					{
						return false;
					}
				}
				else
				{
					if (!entitlementPrincipal.equals(eobj
							.getEntitlementPrincipal()))
					{
						return false;
					}
					else
					{
						// The boxed field and the int from the getter are compared numerically,
						// because != here unboxes the field.
						if (profileId != eobj.getProfileId())
						{
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
