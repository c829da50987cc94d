/*
 * Combines one stored object with the user and application identities it belongs to. The login id
 * is kept in the stored object's first discriminator. The app UUID is read from that object's id,
 * and the user UUID from its parent UUID. toMap flattens the id, application id and application
 * object class into a string-keyed map, and the static getters read those same keys back from such
 * a map.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SecondaryAccountTO implements ITransferObject, Serializable
{
	private static final long serialVersionUID = 1L;

	@Property
	private BaseObjectTO baseObject;
	private Identity user;
	private Identity application;
	
	public BaseObjectTO getBaseObjectTO()
	{
		return baseObject;
	}
	
	/**
	 * Leaves baseObject, user and application null, so the getters that use them would fail until
	 * the other constructor is used.
	 */
	public SecondaryAccountTO()
	{
	}
	
	public SecondaryAccountTO(BaseObjectTO secondaryAccount, Identity user, Identity application)
	{
		this.baseObject = secondaryAccount;
		this.setUser(user);
		this.setApplication(application);
	}
	
	private void setUser(Identity user)
	{
		this.user = user;
	}
	
	private void setApplication(Identity application)
	{
		this.application = application;
	}
	
	
	/**
	 * Dereferences application, which must therefore be non-null.
	 */
	public String getAppId()
	{
		return application.id;
	}
	
	public EnumConstant.ObjectClass getAppObjectClass()
	{
		return application.objectClass;
	}
	
	public String getAppUUID()
	{
		return baseObject.getId();
	}
	
	
	/**
	 * Writes into the wrapped object itself, so the new value is also visible through
	 * getBaseObjectTO.
	 */
	public void setLoginId(String ID)
	{
		this.baseObject.setDiscriminator1(ID);
	}
	
	public String getLoginId()
	{
		return baseObject.getDiscriminator1();
	}
	
	public String getUserStoreId()
	{
		return user.storeId;
	}		
	
	
	public String getUserUUID()
	{
		return baseObject.getParentUUID();
	}
	
	/**
	 * Writes only the entries whose value is non-null. For example, with login id "jdoe", app id
	 * "crm" and a null object class, the result is {id=jdoe, appId=crm}. The object class is
	 * stored by its enum name, because vv is a String array.
	 */
	public Map<String,Serializable> toMap()
	{
		HashMap<String,Serializable> m = new HashMap<String,Serializable>();
		// key/value pairs; null values are left out of the map
		String[] vv = new String[] {"id", getLoginId(), "appId", getAppId(), "appObjectClass", (getAppObjectClass() != null ? getAppObjectClass().name() : null)};
		// Steps two places at a time, because the array holds a key at each even index and its
		// value at the next index.
		for(int i =0; i < vv.length; i+=2)
		{
			if(vv[i+1] != null)
				m.put(vv[i], vv[i+1]);
		}

		return m;
	}
	
	/**
	 * Uses the same keys that toMap writes, so these readers return null for entries that toMap
	 * left out.
	 */
	public static String getId(Map<String, Serializable> m)
	{
		return (String) m.get("id");
	}
	
	public static String getAppId(Map<String, Serializable> m)
	{
		return (String) m.get("appId");
	}
	
	public static String getAppObjectClass(Map<String, Serializable> m)
	{
		return (String) m.get("appObjectClass");
	}
}
