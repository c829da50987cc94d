/*
 * Adds an expiry in seconds and a list of redirect URIs to the shared BaseObjectTO fields, and
 * both are exposed as XML attributes through JAXB.
 */
package com.galtenex.am.dto.bean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * This holds the OAuth client information
 *
 */
public class OAuthClientTO extends BaseObjectTO
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	@Property
	private int expiryInSecs;
	
	/**
	 * The array is stored and returned by reference, so later changes to the passed array show
	 * through getRedirectUris.
	 */
	@XmlAttribute
	@Property
	private String[] redirectUris;
	
	public OAuthClientTO()
	{
		
	}

	public OAuthClientTO(BaseObjectTO baseObjectTO, int expiryInSecs, String[] redirectUris)
	{
		super(baseObjectTO);
		
		this.expiryInSecs = expiryInSecs;
		this.redirectUris = redirectUris;
	}

	public int getExpiryInSecs()
	{
		return expiryInSecs;
	}

	public void setExpiryInSecs(int expiryInSecs)
	{
		this.expiryInSecs = expiryInSecs;
	}

	public String[] getRedirectUris()
	{
		return redirectUris;
	}

	public void setRedirectUris(String[] redirectUris)
	{
		this.redirectUris = redirectUris;
	}
	
}
