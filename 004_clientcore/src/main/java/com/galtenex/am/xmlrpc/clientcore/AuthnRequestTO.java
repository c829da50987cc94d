/*
 * Carries the fields of an authentication request as keyed entries on the inherited
 * DataTransferObject store, each getter reading the same key its setter writes.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * AuthnRequestTO object
 */
public class AuthnRequestTO extends DataTransferObject
{
	/**
	 * 
	 * @return String
	 */

	public String getRequestId() 
	{
		return getString("requestId");
	}

	/**
	 * 
	 * @param requestId
	 */

	public void setRequestId(String requestId) 
	{
		set("requestId", requestId);
	}

	/**
	 * 
	 * @return String
	 */

	public String getSamlRequest() 
	{
		// samlRequest, deflatedSAMLRequest and urlEncodedDeflatedSAMLRequest are three separate
		// keys; nothing here derives one from another, so callers set each form they need.
		return getString("samlRequest");
	}

	/**
	 * 
	 * @param samlRequest
	 */

	public void setSamlRequest(String samlRequest) 
	{
		set("samlRequest", samlRequest);
	}
	
	/**
	 * 
	 * @return String
	 */

	public String getDeflatedSAMLRequest() 
	{
		return getString("deflatedSAMLRequest");
	}

	/**
	 * 
	 * @param deflatedSAMLRequest
	 */

	public void setDeflatedSAMLRequest(String deflatedSAMLRequest) 
	{
		set("deflatedSAMLRequest", deflatedSAMLRequest);
	}
	
	/**
	 * 
	 * @return String
	 */

	public String getUrlEncodedDeflatedSAMLRequest() 
	{
		return getString("urlEncodedDeflatedSAMLRequest");
	}

	/**
	 * 
	 * @param urlEncodedDeflatedSAMLRequest
	 */

	public void setUrlEncodedDeflatedSAMLRequest(String urlEncodedDeflatedSAMLRequest) 
	{
		set("urlEncodedDeflatedSAMLRequest", urlEncodedDeflatedSAMLRequest);
	}
	
	/**
	 * 
	 * @return String
	 */

	public String getIdpSSOUrl() 
	{
		// Read as a plain String; the class does not check its form.
		return getString("idpSSOUrl");
	}

	/**
	 * 
	 * @param idpSSOUrl
	 */

	public void setIdpSSOUrl(String idpSSOUrl) 
	{
		set("idpSSOUrl", idpSSOUrl);							   
	}
	
	/**
	 * 
	 * @return String[]
	 */

	public String[] getAuthnContexts() 
	{
		// Read back as a String array through getStrings, the same array shape setAuthnContexts
		// takes.
		return getStrings("authnContexts");
	}

	/**
	 * 
	 * @param authnContexts
	 */

	public void setAuthnContexts(String[] authnContexts) 
	{
		set("authnContexts", authnContexts);
	}
	
}
