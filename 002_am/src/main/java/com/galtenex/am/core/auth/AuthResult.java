/*
 * Holds the outcome of an authentication step (session, challenge, workflow request id, PIN mailer
 * and named responses) and converts it into an AuthResultTO for transfer. Challenge, PIN mailer
 * and workflow id are set only from inside the package, while the session setter and the responses
 * map are open to any caller. Merging from a transfer object does nothing, so data only flows
 * outward through toAuthResultTO.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.bean.SessionTO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AuthResult implements Serializable, IHasTO {
	private static final long serialVersionUID = 1L;
	
	private Session session;
	private ChallengeTO challenge;
	private String workflowRequestId;
	private PinMailerTO pinMailer;
	/**
	 * Callers fill this map through getResponses; on conversion its entries are copied into the
	 * transfer object's own responses with putAll.
	 */
	private Map<String, BasicType> responses = new HashMap<String, BasicType>();

	SessionTO.LoginModuleState[] loginModuleStates;
	
	public Map<String, BasicType> getResponses() {
		return responses;
	}
		
	/**
	 * @return filled up Challenge TO. discard if not needed.
	 */
	public ChallengeTO getChallenge() {
		return challenge;
	}
	
	void setChallenge(ChallengeTO challenge) {
		this.challenge = challenge;
	}

	public PinMailerTO getPinMailer() {
		return pinMailer;
	}

	void setPinMailer(PinMailerTO pinMailer) {
		this.pinMailer = pinMailer;
	}

	public Session getSession() {
		return session;
	}
	
	public void setSession(Session session) {
		this.session = session;
	}
	
	/* (non-Javadoc)
	 * @see com.galtenex.am.core.IHasTO#merge(com.galtenex.am.dto.ITransferObject)
	 */
	public void merge(ITransferObject to) {
		merge(to, null, null);
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.IHasTO#merge(com.galtenex.am.dto.ITransferObject, java.util.Map, java.util.Map)
	 */
	public void merge(ITransferObject to, Map<String, String> params,
			Map<String, Object> cachedObjects) {
		// ignore.
	}
	
	public AuthResultTO toAuthResultTO() {

		// Login module states are refreshed only when a session is present; otherwise the field
		// keeps whatever it already held and that value is passed on.
		SessionTO s = getSession() != null ? getSession().toSessionTO() : null;
		if (getSession() !=null) {
			loginModuleStates = getSession().getLoginModuleStateTOs();
			
		}
		AuthResultTO to = new AuthResultTO(s, loginModuleStates, 
				getChallenge(), getWorkflowRequestId(), getPinMailer());
				
		to.responses.putAll(responses);
		return to;
	}
	/* (non-Javadoc)
	 * @see com.galtenex.am.core.IHasTO#toTO()
	 */
	public ITransferObject toTO() {
		return toAuthResultTO();
	}

	public String getWorkflowRequestId() {
		return workflowRequestId;
	}

	void setWorkflowRequestId(String workflowRequestId) {
		this.workflowRequestId = workflowRequestId;
	}

	
}
