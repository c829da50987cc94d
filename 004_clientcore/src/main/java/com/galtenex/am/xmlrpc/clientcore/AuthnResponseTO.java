/*
 * Holds the fields of an authentication response as keyed entries on the inherited
 * DataTransferObject store, each getter reading the key its setter writes. Most values are
 * strings; there are also three long values and a raw attribute Map.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * Authentication response
 */
public class AuthnResponseTO extends DataTransferObject
{
	
	/**
	 * 
	 * @return String
	 */
	public String getUserIdentity()
	{
		return getString("userIdentity");
	}

	/**
	 * 
	 * @param userIdentity
	 */
	public void setUserIdentity(String userIdentity)
	{ 
		set("userIdentity", userIdentity);
	}

	/**
	 * 
	 * @return String
	 */
	public String getResponseId()
	{
		// responseId and assertionId are distinct keys; setting one leaves the other untouched.
		return getString("responseId");
	}

	/**
	 * 
	 * @param responseId
	 */
	public void setResponseId(String responseId)
	{
		set("responseId", responseId);
	}

	/**
	 * 
	 * @return String
	 */
	public String getIssuer()
	{
		return getString("issuer");
	}

	/**
	 * 
	 * @param issuer
	 */
	public void setIssuer(String issuer)
	{
		set("issuer", issuer);
	}

	/**
	 * 
	 * @return String
	 */
	public String getAssertionId()
	{
		return getString("assertionId");
	}

	/**
	 * 
	 * @param assertionId
	 */
	public void setAssertionId(String assertionId)
	{
		set("assertionId", assertionId);
	}

	/**
	 * 
	 * @return String
	 */
	public String getRequestId()
	{
		// Uses the same key name, requestId, as AuthnRequestTO.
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
	 * @return long
	 */
	public long getAssertionTime()
	{
		// Stored and read as a long via getlong; assertionTime, authnTime and authnSesExpiredOn
		// are the only long fields in this class.
		return getlong("assertionTime");
	}

	/**
	 * 
	 * @param assertionTime
	 */
	public void setAssertionTime(long assertionTime)
	{
		set("assertionTime", assertionTime);
	}

	/**
	 * 
	 * @return String
	 */
	public String getAuthnContext()
	{
		return getString("authnContext");
	}

	/**
	 * 
	 * @param authnContext
	 */
	public void setAuthnContext(String authnContext)
	{
		set("authnContext", authnContext);
	}

	/**
	 * 
	 * @return long
	 */
	public long getAuthnTime()
	{
		return getlong("authnTime");
	}

	/**
	 * 
	 * @param authnTime
	 */
	public void setAuthnTime(long authnTime)
	{
		set("authnTime", authnTime);
	}

	/**
	 * 
	 * @return String
	 */
	public String getAuthnSessionIndex()
	{
		return getString("authnSessionIndex");
	}

	/**
	 * 
	 * @param authnSessionIndex
	 */
	public void setAuthnSessionIndex(String authnSessionIndex)
	{
		set("authnSessionIndex", authnSessionIndex);
	}

	/**
	 * 
	 * @return long
	 */
	public long getAuthnSesExpiredOn()
	{
		// The key uses the shortened form authnSesExpiredOn and must match exactly in getter and
		// setter.
		return getlong("authnSesExpiredOn");
	}

	/**
	 * 
	 * @param authnSesExpiredOn
	 */
	public void setAuthnSesExpiredOn(long authnSesExpiredOn)
	{
		set("authnSesExpiredOn", authnSesExpiredOn);
	}
	
	/**
	 * 
	 * @return Map
	 */
	public Map getAttributes()
	{
		// Returns a raw Map, so callers cast its keys and values themselves.
		return getMap("attributes");
	}

	/**
	 * 
	 * @param attributes
	 */
	public void setAttributes(Map attributes)
	{
		set("attributes", attributes);
	}

}
