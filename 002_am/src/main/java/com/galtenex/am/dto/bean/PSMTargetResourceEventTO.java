package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * This is the PSM target resource event bean
 *
 */
public class PSMTargetResourceEventTO implements ITransferObject
{
	/**
	 * A fixed serialVersionUID. Changing it makes earlier serialized forms of this class fail to
	 * deserialize.
	 */
	private static final long	serialVersionUID	= 6441033743169411568L;

	@Property
	private String				targetResourceId;

	@Property
	private String				eventType;

	/**
	 * The stored Date is kept as the same object, so changing the Date after setting it changes
	 * this event too.
	 */
	@Property
	private Date				eventTime;

	@Property
	private String				eventMessage;

	@Property
	private String				psmGatewayIP;

	@Property
	private String				remoteClientIP;

	@Property
	private String				targetResourceIp;

	/**
	 * The port is stored as text, and no numeric or range check is made here.
	 */
	@Property
	private String				targetResourcePort;

	/**
	 * The misspelled field name is used by the accessor names and in toString, so renaming it
	 * changes the Property name and the text output.
	 */
	@Property
	private String				ssoProtocal;

	@Property
	private String				credentialId;

	@Property
	private String				autoLoginAgentType;

	@Property
	private String				autoLoginProcessName;

	/**
	 * @return the targetResourceId
	 */
	public String getTargetResourceId()
	{
		return targetResourceId;
	}

	/**
	 * @param targetResourceId the targetResourceId to set
	 */
	public void setTargetResourceId(String targetResourceId)
	{
		this.targetResourceId = targetResourceId;
	}

	/**
	 * @return the eventType
	 */
	public String getEventType()
	{
		return eventType;
	}

	/**
	 * @param eventType the eventType to set
	 */
	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}

	/**
	 * @return the eventTime
	 */
	public Date getEventTime()
	{
		return eventTime;
	}

	/**
	 * @param eventTime the eventTime to set
	 */
	public void setEventTime(Date eventTime)
	{
		this.eventTime = eventTime;
	}

	/**
	 * @return the eventMessage
	 */
	public String getEventMessage()
	{
		return eventMessage;
	}

	/**
	 * @param eventMessage the eventMessage to set
	 */
	public void setEventMessage(String eventMessage)
	{
		this.eventMessage = eventMessage;
	}

	/**
	 * @return the psmGatewayIP
	 */
	public String getPsmGatewayIP()
	{
		return psmGatewayIP;
	}

	/**
	 * @param psmGatewayIP the psmGatewayIP to set
	 */
	public void setPsmGatewayIP(String psmGatewayIP)
	{
		this.psmGatewayIP = psmGatewayIP;
	}

	/**
	 * @return the remoteClientIP
	 */
	public String getRemoteClientIP()
	{
		return remoteClientIP;
	}

	/**
	 * @param remoteClientIP the remoteClientIP to set
	 */
	public void setRemoteClientIP(String remoteClientIP)
	{
		this.remoteClientIP = remoteClientIP;
	}

	/**
	 * @return the targetResourceIp
	 */
	public String getTargetResourceIp()
	{
		return targetResourceIp;
	}

	/**
	 * @param targetResourceIp the targetResourceIp to set
	 */
	public void setTargetResourceIp(String targetResourceIp)
	{
		this.targetResourceIp = targetResourceIp;
	}

	/**
	 * @return the targetResourcePort
	 */
	public String getTargetResourcePort()
	{
		return targetResourcePort;
	}

	/**
	 * @param targetResourcePort the targetResourcePort to set
	 */
	public void setTargetResourcePort(String targetResourcePort)
	{
		this.targetResourcePort = targetResourcePort;
	}

	/**
	 * @return the ssoProtocal
	 */
	public String getSsoProtocal()
	{
		return ssoProtocal;
	}

	/**
	 * @param ssoProtocal the ssoProtocal to set
	 */
	public void setSsoProtocal(String ssoProtocal)
	{
		this.ssoProtocal = ssoProtocal;
	}

	/**
	 * @return the credentialId
	 */
	public String getCredentialId()
	{
		return credentialId;
	}

	/**
	 * @param credentialId the credentialId to set
	 */
	public void setCredentialId(String credentialId)
	{
		this.credentialId = credentialId;
	}

	/**
	 * @return the autoLoginAgentType
	 */
	public String getAutoLoginAgentType()
	{
		return autoLoginAgentType;
	}

	/**
	 * @param autoLoginAgentType the autoLoginAgentType to set
	 */
	public void setAutoLoginAgentType(String autoLoginAgentType)
	{
		this.autoLoginAgentType = autoLoginAgentType;
	}

	/**
	 * @return the autoLoginProcessName
	 */
	public String getAutoLoginProcessName()
	{
		return autoLoginProcessName;
	}

	/**
	 * @param autoLoginProcessName the autoLoginProcessName to set
	 */
	public void setAutoLoginProcessName(String autoLoginProcessName)
	{
		this.autoLoginProcessName = autoLoginProcessName;
	}

	/**
	 * Every field is included, so a newly added Property field has to be added here by hand to
	 * appear in the output. Null fields print as "null".
	 */
	@Override
	public String toString()
	{
		return "PSMTargetResourceEventTO [targetResourceId=" + targetResourceId + ", eventType=" + eventType + ", eventTime=" + eventTime + ", eventMessage=" + eventMessage + ", psmGatewayIP=" + psmGatewayIP + ", remoteClientIP=" + remoteClientIP + ", targetResourceIp=" + targetResourceIp + ", targetResourcePort=" + targetResourcePort + ", ssoProtocal=" + ssoProtocal + ", credentialId=" + credentialId + ", autoLoginAgentType=" + autoLoginAgentType + ", autoLoginProcessName=" + autoLoginProcessName + "]";
	}

}
