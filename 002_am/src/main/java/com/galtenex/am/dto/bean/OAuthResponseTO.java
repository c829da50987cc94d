/*
 * Holds the fields of an OAuth 2.0 response, with success values and error values side by side,
 * each mapped to an XML attribute through JAXB. Every setter returns this, so a response can be
 * built in one chained expression, for example new
 * OAuthResponseTO().setError(ERROR_invalid_grant).setErrorDescription(text). Nothing here enforces
 * that success fields and error fields are exclusive; whatever was set is kept.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * This is the oauth response
 *
 */
public class OAuthResponseTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Standard OAuth 2.0 error code strings for the error field; using these constants rather than
	 * literals keeps the spelling exact.
	 */
	public static final String ERROR_invalid_request = "invalid_request";
	public static final String ERROR_invalid_client = "invalid_client";
	public static final String ERROR_invalid_grant = "invalid_grant";
	public static final String ERROR_unauthorized_client = "unauthorized_client";
	public static final String ERROR_unsupported_grant_type = "unsupported_grant_type";
	public static final String ERROR_access_denied = "access_denied";
	public static final String ERROR_unsupported_response_type = "unsupported_response_type";
	public static final String ERROR_invalid_scope = "invalid_scope";
	public static final String ERROR_server_error = "server_error";
	public static final String ERROR_temporarily_unavailable = "temporarily_unavailable";
	
    /**
     * All fields start null when unset, except expiresIn.
     */
    @Property
    @XmlAttribute
	private String accessToken;

    @Property
    @XmlAttribute
	private String tokenType;

    /**
     * This is a primitive int, so an unset value reads as 0 rather than null.
     */
    @Property
    @XmlAttribute
	private int expiresIn;

    @Property
    @XmlAttribute
	private String refreshToken;

    @Property
    @XmlAttribute
    private String scope;

    @Property
    @XmlAttribute
    private String code;
    
    @Property
    @XmlAttribute
	private String error;
	
	@Property
	@XmlAttribute
	private String errorDescription;
	
	@Property
	@XmlAttribute
	private String errorUri;

	public String getAccessToken()
	{
		return accessToken;
	}

	public OAuthResponseTO setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
		
		return this;
	}

	public String getTokenType()
	{
		return tokenType;
	}

	public OAuthResponseTO setTokenType(String tokenType)
	{
		this.tokenType = tokenType;
		
		return this;
	}

	public int getExpiresIn()
	{
		return expiresIn;
	}

	/**
	 * The value is stored as given, with no range check, so 0 or negative numbers pass through.
	 */
	public OAuthResponseTO setExpiresIn(int expiresIn)
	{
		this.expiresIn = expiresIn;
		
		return this;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public OAuthResponseTO setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
		
		return this;
	}
	
	public String getScope()
	{
		return scope;
	}

	public OAuthResponseTO setScope(String scope)
	{
		this.scope = scope;
		
		return this;
	}

	public String getCode()
	{
		return code;
	}

	public OAuthResponseTO setCode(String code)
	{
		this.code = code;
		
		return this;
	}
	
	public String getError()
	{
		return error;
	}

	public OAuthResponseTO setError(String error)
	{
		this.error = error;
		
		return this;
	}
	
	public String getErrorDescription()
	{
		return errorDescription;
	}

	public OAuthResponseTO setErrorDescription(String errorDescription)
	{
		this.errorDescription = errorDescription;
		
		return this;
	}

	public String getErrorUri()
	{
		return errorUri;
	}

	public OAuthResponseTO setErrorUri(String errorUri)
	{
		this.errorUri = errorUri;
		
		return this;
	}
}
