package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Map;

/**
* This is a bean representing the token request values of a NAF request.
*
*/
public class NAFTokenRequestTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;


	/**
	 * Only fields marked with Property take part in the annotation-driven mapping. twoFAData,
	 * deviceId, challenge, securityCharacterCode and lengthOfSMSOTP are not marked.
	 */
	@Property
	String NAFUserName;
	/**
	 * No access modifier is given, so this field and its neighbours can be read and written
	 * directly by any class in this package.
	 */
	String twoFAData;
	String deviceId;
	@Property
	String deviceType;
	@Property
	String AOId;
	@Property
	String SPId;
	@Property
	String userIdentifierFlag;
	@Property
	String userIdentifier;
	@Property	
	String E2EEFlag;
	String challenge;
	@Property
	String requestType;
	String securityCharacterCode;
	/**
	 * The length is kept as the raw string, and nothing here checks that it is numeric.
	 */
	String lengthOfSMSOTP;
    
    
    /**
     * Sets the NAFUserName
     * @param NAFUserName
     */
    public void setNAFUserName(String NAFUserName)
    {
    	this.NAFUserName = NAFUserName;
    }
    
    public String getNAFUserName()
    {
    	return NAFUserName;
    }
    
    
    
    /**
     * Sets the twoFAData
     * @param twoFAData
     */
    public void setTwoFAData(String twoFAData)
    {
    	this.twoFAData = twoFAData;
    }
    
    public String getTwoFAData()
    {
    	return twoFAData;
    }
    
    
    
    /**
     * Sets the deviceId
     * @param deviceId
     */
    public void setDeviceId(String deviceId)
    {
    	this.deviceId = deviceId;
    }
    
    public String getDeviceId()
    {
    	return deviceId;
    }
    
    
    
    /**
     * Sets the deviceType
     * @param deviceType
     */
    public void setDeviceType(String deviceType)
    {
    	this.deviceType = deviceType;
    }
    
    public String getDeviceType()
    {
    	return deviceType;
    }
    
    
    
    /**
     * Sets the AOId
     * @param AOId
     */
    public void setAOId(String AOId)
    {
    	this.AOId = AOId;
    }
    
    public String getAOId()
    {
    	return AOId;
    }
    
    
    
    
    /**
     * Sets the SPId
     * @param SPId
     */
    public void setSPId(String SPId)
    {
    	this.SPId = SPId;
    }
    
    public String getSPId()
    {
    	return SPId;
    }
    
    
    
    /**
     * Sets the userIdentifier
     * @param userIdentifier
     */
    public void setUserIdentifier(String userIdentifier)
    {
    	this.userIdentifier = userIdentifier;
    }
    
    public String getUserIdentifier()
    {
    	return userIdentifier;
    }
    
    
    
    
    /**
     * Sets the userIdentifierFlag
     * @param userIdentifierFlag
     */
    public void setUserIdentifierFlag(String userIdentifierFlag)
    {
    	this.userIdentifierFlag = userIdentifierFlag;
    }
    
    public String getUserIdentifierFlag()
    {
    	return userIdentifierFlag;
    }
    
    
    
    
    /**
     * Sets the E2EEFlag
     * @param E2EEFlag
     */
    public void setE2EEFlag(String E2EEFlag)
    {
    	this.E2EEFlag = E2EEFlag;
    }
    
    public String getE2EEFlag()
    {
    	return E2EEFlag;
    }
    
    
    
    
    /**
     * Sets the challenge
     * @param challenge
     */
    public void setChallenge(String challenge)
    {
    	this.challenge = challenge;
    }
    
    public String getChallenge()
    {
    	return challenge;
    }
    
    
    
    /**
     * Sets the requestType
     * @param requestType
     */
    public void setRequestType(String requestType)
    {
    	this.requestType = requestType;
    }
    
    public String getRequestType()
    {
    	return requestType;
    }
    
    
    
    /**
     * Sets the securityCharacterCode
     * @param securityCharacterCode
     */
    public void setSecurityCharacterCode(String securityCharacterCode)
    {
    	this.securityCharacterCode = securityCharacterCode;
    }
    
    public String getSecurityCharacterCode()
    {
    	return securityCharacterCode;
    }
	
    
    
    /**
     * Sets the lengthOfSMSOTP
     * @param lengthOfSMSOTP
     */
    public void setLengthOfSMSOTP(String lengthOfSMSOTP)
    {
    	this.lengthOfSMSOTP = lengthOfSMSOTP;
    }
    
    public String getLengthOfSMSOTP()
    {
    	return lengthOfSMSOTP;
    }
	
	
	
	
	/**
	 * Method parses a map of parameters and sets the matching fields of the NAFTokenRequestTO;
	 * unknown keys are ignored
	 * @param params
	 */
	public void toNAFTokenRequestTO(Map<String, String> params)
	{

		for (String key : params.keySet())
		{
			// Each key matches at most one branch because the names are distinct, so the order of
			// the checks does not matter.
			if(key.equals("NAFUserName"))
			{
				setNAFUserName(params.get(key));
			}
			else if(key.equals("twoFAData"))
			{
				setTwoFAData(params.get(key));
			}
			else if(key.equals("deviceId"))
			{
				setDeviceId(params.get(key));
			}
			else if(key.equals("deviceType"))
			{
				setDeviceType(params.get(key));
			}
			else if(key.equals("AOId"))
			{
				setAOId(params.get(key));
			}
			else if(key.equals("SPId"))
			{
				setSPId(params.get(key));
			}
			else if(key.equals("userIdentifierFlag"))
			{
				setUserIdentifierFlag(params.get(key));
			}
			else if(key.equals("userIdentifier"))
			{
				setUserIdentifier(params.get(key));
			}
			else if(key.equals("E2EEFlag"))
			{
				setE2EEFlag(params.get(key));
			}
			else if(key.equals("challenge"))
			{
				setChallenge(params.get(key));
			}
			else if(key.equals("requestType"))
			{
				setRequestType(params.get(key));
			}
			else if(key.equals("securityCharacterCode"))
			{
				setSecurityCharacterCode(params.get(key));
			}
			else if(key.equals("lengthOfSMSOTP"))
			{
				setLengthOfSMSOTP(params.get(key));
			}
		}			
		
		
	}
}
