package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * Authentication result
 */
public class AuthResultTO extends DataTransferObject
{
	/**
	 *@param value Session information after authentication
	 */
	public void setSession( SessionTO value)
	{
		set( "session", value);
	}

	/**
	 *@return  Session information after authentication
	 */
	public SessionTO getSession()
	{
		// Converts the stored value into a SessionTO through the typed getter of the base class.
		return getSessionTO( "session");
	}
	
	/**
	 *@param value Challenge information to continue authentication
	 */
	public void setChallenge( ChallengeTO value)
	{
		set( "challenge", value);
	}

	/**
	 *@return  Challenge information to continue authentication
	 */
	public ChallengeTO getChallenge()
	{
		return getChallengeTO( "challenge");
	}
	
	/**
	 *@param value Information about user account for which authentication is done
	 */
	public void setUserInfo( UserInfoBean value)
	{
		set( "userInfo", value);
	}

	/**
	 *@return  Information about user account for which authentication is done
	 */
	public UserInfoBean getUserInfo()
	{
		return getUserInfoBean( "userInfo");
	}

	/**
	 * The fully qualified type names the PinMailer of this package.
	 */
	public void setPinMailer(com.galtenex.am.xmlrpc.clientcore.PinMailer value) {
		set("pinMailer", value);
	}

	public com.galtenex.am.xmlrpc.clientcore.PinMailer getPinMailer() {
		return getPinMailer("pinMailer");
	}

	public void setLoginModuleStates( LoginModuleState[] value)
	{
		set( "loginModuleStates", value);
	}	


	public LoginModuleState[] getLoginModuleStates()
	{
		// The states come back as plain objects; each one is rebuilt as a LoginModuleState from
		// its map.
		Object[] oo = getObjects( "loginModuleStates");
		if (oo == null)
		{
			// A missing entry gives null rather than an empty array.
			return null;
		}
		LoginModuleState[] bb = new LoginModuleState[ oo.length];
		for (int i=0;i<oo.length;i++)
		{
			bb[i] = new LoginModuleState();
			// Each element must be a Map, or the cast fails with ClassCastException.
			bb[i].setFrom( (Map)oo[i]);
		}
		return bb;
	}	

	public void setResponses(Map value) {
		set("responses", value);
	}
	
	/**
	 * Responses are passed through as a map with no type conversion.
	 */
	public Map getResponses() {
		return getMap("responses");
	}

	public void setWorkflowRequestId( String value)
	{
		set( "workflowRequestId", value);
	}

	public String getWorkflowRequestId()
	{
		return getString( "workflowRequestId");
	}	

}
