package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.util.BasicTypeMapXmlAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Encapsulates authorization results from User Management.
 */

public class AuthorizationResultTO implements ITransferObject
{
	private static final long	serialVersionUID	= 1L;

	public AuthorizationResultTO()
	{}
	
	
	/**
	 * Constructor.
	 * 
	 * @param isAllowed
	 * @param entitlingRights
	 * @param forbiddingRules
	 */
	public AuthorizationResultTO(final boolean isAllowed, final Collection<RightTO> entitlingRights,
					final Collection<String> forbiddingRules)
	{
		// Null collections are skipped, so both lists start empty rather than null and the array
		// getters never fail on them.
		this.allowed = isAllowed;
		if (entitlingRights != null)
			this.entitlingRights.addAll(entitlingRights);
		if (forbiddingRules != null)
			this.forbiddingRules.addAll(forbiddingRules);
	}

	/**
	 * Returns <code>true</code> if request is allowed.
	 * <p>
	 * @return <code>true</code> if allowed.
	 */
	public boolean isAllowed()	{	return allowed;	}

	/**
	 * 
	 * @return the Rights granting access
	 */
	public RightTO[] getEntitlingRights()	{	return entitlingRights.toArray(new RightTO[entitlingRights.size()]);	}
	
	/** 
	 * Returns a <code>String</code> array of Rules denying access.
	 * <p>
	 * @return forbiddingRules.
	 */
	public String[] getForbiddingRules()	{	return forbiddingRules.toArray(new String[forbiddingRules.size()]);	}

	/** 
	 * Returns a List<PrivilegeTO> of privileges granting access.
	 * <p>
	 * @return A List<PrivilegeTO>
	 */
	public List<PrivilegeTO> getEntitlingPrivileges()	{	return this.entitlingPrivileges;	}

	/**
	 * Carries no XML annotation, unlike the other lists, so it is left out of the SOAP form unless
	 * a default mapping picks it up.
	 */
	@Property(entryType=RightTO.class)
	private ArrayList<RightTO>	entitlingRights	= new ArrayList<RightTO>();

	@XmlAttribute
	@Property
	private boolean	allowed;

	@XmlElement
	@Property(entryType=String.class)
	private ArrayList<String>	forbiddingRules	= new ArrayList<String>();
	
	@XmlElement
	@Property(type=ArrayList.class, entryType=PrivilegeTO.class)
	private ArrayList<PrivilegeTO>	entitlingPrivileges	= new ArrayList<PrivilegeTO>();

	/**
	 * Challenge to be presented to the client, if any.
	 */
	@XmlElement
	@Property
	private ChallengeTO challenge;

	public ChallengeTO getChallenge() { return challenge; }
	public void setChallenge(ChallengeTO challenge) { this.challenge = challenge; }

	/**
	 * If non-null, a refreshed user session token that replaces the current one.
	 */
	@Property
	private String refreshedSessionToken;

	public String getRefreshedSessionToken() { return refreshedSessionToken; }
	public void setRefreshedSessionToken(String refreshedSessionToken) { this.refreshedSessionToken = refreshedSessionToken; }

	/**
	 * Responses from extensions, keyed by name.
	 */
	@XmlJavaTypeAdapter(type=BasicTypeSoapMap.class, value=BasicTypeMapXmlAdapter.class)
	@Property(type=HashMap.class, entryType=BasicType.class)
	public HashMap<String, BasicType> authzResponses = new HashMap<String, BasicType>();


}
