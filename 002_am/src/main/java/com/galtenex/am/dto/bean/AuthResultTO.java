/*
 * Carries the outcome of an authentication call: session, challenge, workflow request id, user
 * info, a response map, pin mailer, the last successful and failed login events, and
 * per-login-module states. Its fields carry both the Property marker and JAXB annotations, and the
 * response map goes through a map adapter for XML. getLoginModuleStates reindexes the stored state
 * array by login module id.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.SessionTO.LoginModuleState;
import com.galtenex.am.dto.bean.UserTO.LoginEventTO;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.util.BasicTypeMapXmlAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class AuthResultTO implements ITransferObject
{
	private static final long	serialVersionUID	= 1L;

	@Property
	@XmlElement
	private SessionTO session;

	@Property
	@XmlElement
	private ChallengeTO challenge;

	@Property
	@XmlAttribute
	private String workflowRequestId;

	@Property
	@XmlElement
	public UserInfoBean userInfo;
	
	/**
	 * Starts as an empty map and is public, so callers can add entries directly.
	 */
	@Property(type=HashMap.class, entryType=BasicType.class)
	@XmlJavaTypeAdapter(value = BasicTypeMapXmlAdapter.class, type=BasicTypeSoapMap.class)
	public Map<String, BasicType> responses = new HashMap<String, BasicType>();

	@Property
	@XmlElement
	public PinMailerTO pinMailer;

	@Property
	@XmlElement
	private LoginEventTO lastSuccessfulLogin;
	
	@Property
	@XmlElement
	private LoginEventTO lastFailedLogin;
	
	@Property(name="loginModuleStates", entryType=LoginModuleState.class)
	@XmlElement
	private LoginModuleState[] loginModuleStates;

	public AuthResultTO()
	{
	}

	
	/**
	 * Leaves userInfo and both login events unset. The state array is kept by reference.
	 */
	public AuthResultTO(SessionTO s, LoginModuleState[] lms, ChallengeTO c, String workflowRequestId, PinMailerTO pinMailer)
	{
		this.session = s;
		this.challenge = c;
		this.workflowRequestId = workflowRequestId;
		this.pinMailer = pinMailer;
		this.loginModuleStates = lms;
	}

	public SessionTO getSession()
	{
		return this.session;
	}

	public ChallengeTO getChallenge()
	{
		return this.challenge;
	}

	public String getWorkflowRequestId()
	{
		return this.workflowRequestId;
	}

	public PinMailerTO getPinMailer()
	{
		return this.pinMailer;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public LoginModuleState[] getLoginModuleStateArray()
	{
		return this.loginModuleStates;
	}
	
	/**
	 * Builds a new map on each call, so a null array gives an empty map. When two states share an
	 * id, the later one wins: with states A1 and A2 both having id "A", the result is {"A": A2}.
	 */
	public Map<String, LoginModuleState> getLoginModuleStates()
	{
		Map<String, LoginModuleState> lms = new HashMap<String, LoginModuleState>();
		for (int i=0; ((this.loginModuleStates != null) && (i < this.loginModuleStates.length)); i++)
			lms.put(this.loginModuleStates[i].getLoginModuleId(), this.loginModuleStates[i]);
		return lms;
	}
	
	public void setLastSuccessfulLogin(LoginEventTO lastSuccessfulLogin)
	{
		this.lastSuccessfulLogin = lastSuccessfulLogin;
	}
	
	public LoginEventTO getLastSuccessfulLogin()
	{
		return this.lastSuccessfulLogin;
	}
	
	public void setLastFailedLogin(LoginEventTO lastFailedLogin)
	{
		this.lastFailedLogin = lastFailedLogin;
	}
	
	public LoginEventTO getLastFailedLogin()
	{
		return this.lastFailedLogin;
	}
}
