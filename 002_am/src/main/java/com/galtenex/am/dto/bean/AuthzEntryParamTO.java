package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Class representing parameters for passing to Authorization module
 * to request a user access.
 */
public class AuthzEntryParamTO implements ITransferObject
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * ID of application resource.
	 */
	@XmlAttribute
	@Property
	private String appId;
	/**
	 * The resource to authorize access to.
	 */
	@XmlAttribute
	@Property
	private String resource;
	/**
	 * The method to authorize access to.
	 */
	@XmlAttribute
	@Property
	private String method;

	/**
	 * No-argument form leaves all three fields null until set, which binding frameworks rely on.
	 */
	public AuthzEntryParamTO()
	{
	}

	/**
	 * Construct with parameters.
	 * 
	 * @param appId
	 * @param resource
	 * @param method
	 */
	public AuthzEntryParamTO(final String appId, final String resource, final String method)
	{
		// Goes through the setters, so any check added to them also covers construction.
		setAppId(appId);
		setResource(resource);
		setMethod(method);
	}

	/**
	 * Set ID of application resource.
	 * 
	 * @param appId
	 *            a String, ID of application resource.
	 */
	public void setAppId(final String appId)
	{
		this.appId = appId;
	}

	/**
	 * Set the resource to authorize access to.
	 * 
	 * @param resource
	 *            a String, the resource to authorize access to.
	 */
	public void setResource(final String resource)
	{
		this.resource = resource;
	}

	/**
	 * Set the method to authorize access to.
	 * 
	 * @param method
	 *            a String, the method to authorize access to.
	 */
	public void setMethod(final String method)
	{
		this.method = method;
	}

	/**
	 * Return ID of application resource.
	 * 
	 * @return a String, ID of application resource.
	 */
	public String getAppId()
	{
		return appId;
	}

	/**
	 * Return the resource to authorize access to.
	 * 
	 * @return a String, the resource to authorize access to.
	 */
	public String getResource()
	{
		return resource;
	}

	/**
	 * Return the method to authorize access to.
	 * 
	 * @return a String, the method to authorize access to.
	 */
	public String getMethod()
	{
		return method;
	}
}
