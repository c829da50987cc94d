/*
 * Holds the outcome of one authorization check: an allowed flag, entitling rights, the ids of
 * rules that denied the request, a workflow id, allowed segment UUIDs, a challenge, a refreshed
 * session token, privileges and named response values. Callers create it with the allowed flag and
 * fill the rest through setters or the live collections the getters return.
 * toAuthorizationResultTO copies everything into a transfer object, but merge does nothing, so a
 * transfer object is never turned back into a result.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AuthorizationResultTO;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.bean.RightTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AuthorizationResult implements IAuthorizationResult, IsSerializable,
		IHasTO
{

	private static final long serialVersionUID = 1L;

	private boolean allowed;
	private List<IRight> entitlingRights = new ArrayList<IRight>();
	private List<String> forbiddingRules = new ArrayList<String>();
	private String workflowId;
	private HashSet<String> allowedSegUUIDs = new HashSet<String>();
	private Challenge challenge;
	private String refreshedSessionToken;
	
	
	/**
	 * Every collection starts empty, so they are null only if a setter passes null.
	 */
	public AuthorizationResult( boolean isAllowed )
	{
		super();
		this.allowed = isAllowed;
	}
	
	/**
	 * 
	 * @return Returns if the authorization is allowed.
	 */
	@Override
	public boolean isAllowed()
	{
		return this.allowed;
	}
	
	public void setAllowed( boolean allowed )
	{
		this.allowed = allowed;
	}
	
	/**
	 * IRight will be returned as part of this authorization result.
	 */
	@Override
	public List<IRight> getEntitlingRights()
	{
		return entitlingRights;
	}
	

	public void setEntitlingRights( List<IRight> entitlingRights )
	{
		this.entitlingRights = entitlingRights;
	}
	

	/**
	 * @return list of strings, where each string denotes an AuthorizationRule ID that denied the request.
	 */
	@Override
	public List<String> getForbiddingRules()
	{
		return forbiddingRules;
	}

	public void setForbiddingRules( List<String> forbiddingRules )
	{
		this.forbiddingRules = forbiddingRules;
	}
	
	@Override
	public void merge( ITransferObject to )
	{
		merge( to, null, null );
	}
	

	@Override
	public void merge( ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects )
	{
		// not used presently
	}
	
	public AuthorizationResultTO toAuthorizationResultTO()
	{
		// Rights are converted to RightTO through Factory before being handed to the transfer
		// object.
		List<RightTO> righttos = Factory.toTO( entitlingRights, RightTO.class );
		
		AuthorizationResultTO to = new AuthorizationResultTO(isAllowed(), righttos, forbiddingRules);
		// The token is copied only when set, leaving the transfer object's own value otherwise.
		if(getRefreshedSessionToken() != null){
			to.setRefreshedSessionToken( getRefreshedSessionToken() );
		}
		// Privileges and responses are added into the transfer object's own collections rather
		// than shared by reference.
		to.getEntitlingPrivileges().addAll( getEntitlingPrivileges() );
		to.authzResponses.putAll( authzResponses );
		
		// The challenge is converted only when present; otherwise the transfer object carries
		// none.
		if( challenge != null )
			to.setChallenge( challenge.toChallengeTO());
		return to;
	}

	@Override
	public ITransferObject toTO()
	{
		return toAuthorizationResultTO();
	}

	@Override
	public String getWorkflowId()
	{
		return workflowId;
	}

	public void setWorkflowId( String workflowId )
	{
		this.workflowId = workflowId;
	}


	//* entitlingPrivileges 
	private ArrayList<PrivilegeTO> entitlingPrivileges = new ArrayList<PrivilegeTO>();
	
	@Override
	public List<PrivilegeTO> getEntitlingPrivileges()
	{
		// Returns the live list, so callers add privileges directly to this result.
		return entitlingPrivileges;
	}
	//* authzResponses 
	public HashMap<String, BasicType> authzResponses = new HashMap<String, BasicType>();
	@Override
	public HashSet<String> getAllowedSegUUIDs()
	{
		return allowedSegUUIDs;
	}
	public void setAllowedSegUUIDs( HashSet<String> allowedSegUUIDs )
	{
		this.allowedSegUUIDs = allowedSegUUIDs;
	}
	public Challenge getChallenge()
	{
		return challenge;
	}
	public void setChallenge( Challenge challenge )
	{
		this.challenge = challenge;
	}
	public String getRefreshedSessionToken()
	{
		return refreshedSessionToken;
	}
	public void setRefreshedSessionToken( String refreshedSessionToken )
	{
		this.refreshedSessionToken = refreshedSessionToken;
	}
	
	
}
