package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.HashMap;

/**
* This is a bean representing the result values of a NAF request.
*
* Only one of the challenge attributes is relayed by toChallengeTO(),
* the first non-empty one in declaration order.
*
*/
public class NAFResultTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;


	@Property
	private int	code;
	@Property
	private String message;
	/**
	 * -1 means no status has been set. toChallengeTO checks for it, so setting a status of -1 has
	 * the same effect as never setting one.
	 */
	@Property
	private int extendedCode = -1;
	@Property
	private String extendedMessage;
	@Property
    private String challenge;
    @Property
    private String securityCharacterCode;
    @Property
    private String URLMessage;
    @Property
    private String deviceId;
    @Property
    private String deviceType;
    @Property
    private String endUser;
    @Property
    private String accountStatus;
    
    @Property
    private String twoFADevice;
    
    @Property
    private String challenge2;
    
	/**
	 * Sets the code
	 * @param code code value to set
	 */
	public void setCode(int code) 
	{
		this.code = code;
	}

	
	public int getCode()
	{
		return code;
	}
	
	/**
	 * Sets the message
	 * @param message message value to set
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
	
	/**
	 * The status code and status message are stored in the extendedCode and extendedMessage
	 * fields.
	 */
	public void setStatusCode(int statusCode)
	{
		extendedCode = statusCode;
	}

	
	public int getStatusCode()
	{
		return extendedCode;
	}
	
	/**
	 * Sets the status message
	 * @param message status message value to set
	 */
	public void setStatusMessage(String message)
	{
		extendedMessage = message;
	}

	public String getStatusMessage()
	{
		return extendedMessage;
	}
	
	
	/**
	 * Sets the challenge
	 * @param challenge challenge value to set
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
	 * Sets the URLMessage
	 * @param URLMessage
	 */
	public void setURLMessage(String URLMessage)
	{
		this.URLMessage = URLMessage;
	}
	
	public String getURLMessage()
	{
		return URLMessage;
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
	 * Sets the endUser
	 * @param endUser
	 */
	public void setEndUser(String endUser)
	{
		this.endUser = endUser;
	}
	
	public String getEndUser()
	{
		return endUser;
	}
	
	/**
	 * Sets the accountStatus
	 * @param accountStatus
	 */
	public void setAccountStatus(String accountStatus)
	{
		this.accountStatus = accountStatus;
	}
	
	public String getAccountStatus()
	{
		return accountStatus;
	}
	
	
	/**
	 * Sets the twoFADevice
	 * @param twoFADevice
	 */
	public void setTwoFADevice(String twoFADevice)
	{
		this.twoFADevice = twoFADevice;
	}
	
	public String getTwoFADevice()
	{
		return twoFADevice;
	}
	
	
	/**
	 * Sets the challenge2
	 * @param challenge2
	 */
	public void setChallenge2(String challenge2)
	{
		this.challenge2 = challenge2;
	}
	
	public String getChallenge2()
	{
		return challenge2;
	}
	
	
	
	/**
	 * Builds a ChallengeTO from this result; returns null when no status code has been set.
	 */
	public ChallengeTO toChallengeTO()
	{
		ChallengeTO	challengeTO = null;
	
		// A status of -1, the default, produces no challenge, and null is returned.
		if(getStatusCode() != -1)
		{
			// The status code becomes the second constructor argument as a decimal string, for
			// example 2 gives "2".
			challengeTO =
				new ChallengeTO(getStatusMessage(),
								new Integer(getStatusCode()).toString(),
								new HashMap());
			
			challengeTO.setAuthenticationCode(getCode());
			// authenticationMessage is always set, even when the message is null.
			challengeTO.setAttribute("authenticationMessage", getMessage());
			
			// Only the first non-empty field in this order is relayed, and the rest are dropped.
			// For example, if both challenge and deviceId are set, only challenge is sent.
			// Reordering these branches changes which value wins.
			if(getChallenge() != null && getChallenge().length() > 0)
			{
				challengeTO.setAttribute("challenge", getChallenge());
			}
			else if(getSecurityCharacterCode() != null && getSecurityCharacterCode().length() > 0)
			{
				challengeTO.setAttribute("securityCharacterCode", getSecurityCharacterCode());
			}
			else if(getURLMessage() != null && getURLMessage().length() > 0)
			{
				challengeTO.setAttribute("URLMessage", getURLMessage());
			}
			else if(getDeviceId() != null && getDeviceId().length() > 0)
			{
				challengeTO.setAttribute("deviceId", getDeviceId());
			}
			else if(getDeviceType() != null && getDeviceType().length() > 0)
			{
				challengeTO.setAttribute("deviceType", getDeviceType());
			}
			else if(getEndUser() != null && getEndUser().length() > 0)
			{
				challengeTO.setAttribute("endUser", getEndUser());
			}
			else if(getAccountStatus() != null && getAccountStatus().length() > 0)
			{
				challengeTO.setAttribute("accountStatus", getAccountStatus());
			}
			else if(getTwoFADevice() != null && getTwoFADevice().length() > 0)
			{
				challengeTO.setAttribute("twoFADevice", getTwoFADevice());
			}
			else if(getChallenge2() != null && getChallenge2().length() > 0)
			{
				challengeTO.setAttribute("challenge2", getChallenge2());
			}
		}
		
		return challengeTO;
	}
}
