/*
 * Collects one SAML audit event and turns it into response attributes and an IEvent, passing the
 * common event handling to a BaseEvent it owns. Callers pass the session and provider IDs to the
 * constructor, may add user details and an agent identity, set the base info and any exception,
 * and then call toEventResponseData and toEvent. The service and identity provider IDs are always
 * written, but user fields only when they were set.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.BaseEvent;
import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IdName;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;

public class SAMLEvent implements IDomainEvent {
	private ISession session;
	private String IDPId;
	private String SPId;// the SP Initiating the SAML Authentication
	private BaseEvent baseEvent;
	
	
	private IdName userIdName;
	private String userIdentity;//the value which the user is identified at IdP
	private User agentSessionIdentity;//actor when there is no session
	
	
	public static String AUDITFIELDNAME_SPID = "SPId";
	public static String AUDITFIELDNAME_IDPId = "IDPId";
	public static String AUDITFIELDNAME_userIdentity = "userIdentity";
	
	public static String AUDITFIELDNAME_userId ="userId";
	public static String AUDITFIELDNAME_userName ="userName";
	public static String AUDITFIELDNAME_userUUID ="userUUID";
	public static String AUDITFIELDNAME_respId ="responseId";
	public static String AUDITFIELDNAME_reqId ="requestId";
	public SAMLEvent(ISession session, String IDPId, String SPId){
		this.session = session;
		this.IDPId = IDPId;
		this.SPId = SPId;
		baseEvent = new BaseEvent();
	}
	
	@Override
	public void setBaseEventInfo(EnumConstant.EventCategoryTO eventCategory, EnumConstant.EventTypeTO eventType, IHasUUID target,
			IHasUUID actor, EventResult eventResult) {
		baseEvent.setBaseEventInfo(eventCategory, eventType, target, actor, eventResult);
	}
	public void setUserIdentity(String userIdentity){
		this.userIdentity=userIdentity;
	}
	/**
	 * @param identity the user that holds the session that the agent has now. to be used as Actor when there is no session
	 */
	public void setAgentSessionIdentity(IdName identity) {
		// Copies uuid, id and name into a fresh User, replacing any earlier agent identity. A null
		// identity throws NullPointerException.
		agentSessionIdentity =new User();
		agentSessionIdentity.setUUID(identity.uuid);
		agentSessionIdentity.setId(identity.id);
		agentSessionIdentity.setName(identity.name);
	}
	@Override
	public IResponse toEventResponseData(IResponse res) {
		// A null response is replaced by a new Challenge, and that same object is filled and
		// returned.
		if(res==null){
			res = new Challenge();
		}
		res.setAttribute(AUDITFIELDNAME_SPID, SPId);
		res.setAttribute(AUDITFIELDNAME_IDPId, IDPId);
		
		if(userIdentity!=null){
			res.setAttribute(AUDITFIELDNAME_userIdentity, userIdentity);
		}
		if(userIdName!=null){
			res.setAttribute(AUDITFIELDNAME_userId, userIdName.id);
			res.setAttribute(AUDITFIELDNAME_userName, userIdName.name);
			res.setAttribute(AUDITFIELDNAME_userUUID, userIdName.uuid);
		}
			
		baseEvent.toEventResponseData(res);
		return res;
	}

	@Override
	public void setBaseException(BaseException baseException) {
		baseEvent.setBaseException(baseException);
	}

	/**
	 * Sets the base runtime exception.
	 *
	 * @param baseRuntimeException the new base runtime exception
	 */
	public void setBaseRuntimeException(BaseRuntimeException baseRuntimeException) {
		baseEvent.setBaseRuntimeException(baseRuntimeException);
	}

	/**
	 * Parameters arrive as UUID, id, name, while IdName is built as id, name, UUID. This overload
	 * fills userIdName, which is separate from the single-string userIdentity.
	 */
	public void setUserIdentity(String userUUID, String userId, String userName) {
		userIdName = new IdName(userId, userName, userUUID);
	}

	@Override
	public IEvent toEvent(IResponse res) {
		// The session is attached before the base event is built so that it is included in the
		// produced event. Without a session the list is left as it is.
		if (session != null) {
			baseEvent.setSessionList(TypeUtil.listSingleValue(session));
		}
		IEvent event = baseEvent.toEvent(res, true);
		// The agent identity replaces the actor only when no session exists, and only after the
		// base event has been built.
		if(session==null&&agentSessionIdentity!=null){
			event.setActor(agentSessionIdentity);
		}
		baseEvent.setExternalAuditValues(event);
		return event;
	}



}
