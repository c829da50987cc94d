/*
 * Builds audit event data for an authentication action on one session and hands most of the work
 * to a wrapped BaseEvent. toEventResponseData adds the session's realm id and a summary of its
 * login module states to a response. toEvent builds the event, adds login and creation times for a
 * logout from client type 4, and applies the actor id kept for actors outside the user store. The
 * other setters only forward to the BaseEvent.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.BaseEvent;
import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.ThreadLocalClientInfo;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class AuthenticationEvent implements IDomainEvent {
	
	static Logger authnEventLogger = Logger.getLogger(AuthenticationEvent.class);

	private BaseEvent baseEvent;	
	private ISession firstUserSession;
	/**
	 * Actor id kept for actors that have no user-store entry. Set by setActorIdWithoutUserStore
	 * and read only in toEvent.
	 */
	private String actorIdWithoutUserStore;
	
	public AuthenticationEvent(ISession session) 		
	{
		this.baseEvent = new BaseEvent();		
		this.firstUserSession=session;
	}	

	public void setBaseEventInfo(EnumConstant.EventCategoryTO eventCategory, EnumConstant.EventTypeTO eventType, IHasUUID target, IHasUUID actor, EventResult eventResult) {
		this.baseEvent.setBaseEventInfo(eventCategory, eventType, target, actor, eventResult);
	}

	/**
	 * A null response is replaced by a new Challenge. Each module with a non-null id adds "id:A "
	 * when passed or "id:NA " otherwise, so two modules where only the first passed give "m1:A
	 * m2:NA ".
	 */
	public IResponse toEventResponseData(IResponse res) {
		if(res==null)
			res= new Challenge();
		StringBuffer loginModuleBuffer=new StringBuffer();
		if(firstUserSession!=null){
			if(firstUserSession.getLoginModuleStates()!=null){
				for(Session.LoginModuleState lms:firstUserSession.getLoginModuleStates()){
					if(lms.getLoginModuleId()!=null){
						String loginModuleId=lms.getLoginModuleId();
						String authenticated="";
						if(lms.isAuthenticated())
							authenticated=":A ";
						else
							authenticated=":NA ";
						loginModuleBuffer.append(loginModuleId);
						loginModuleBuffer.append(authenticated);
						}
				}
				// The module summary attribute is set only when at least one module id was
				// present; realmId is set whenever a session exists.
				if(loginModuleBuffer.length()>0)
					res.setAttribute("loginModuleId", loginModuleBuffer.toString());
			}
			res.setAttribute("realmId", firstUserSession.getRealmId());
		}
		// The event's session list is always this single session, and it is set before BaseEvent
		// fills the response.
		this.baseEvent.setSessionList(TypeUtil.listSingleValue(this.firstUserSession));
		baseEvent.toEventResponseData(res);
		return res;
	}

	public IEvent toEvent(IResponse res) {
		IEvent event =this.baseEvent.toEvent(res, true);
		this.baseEvent.setExternalAuditValues(event);
		ThreadLocalClientInfo info = ThreadLocalClientInfo.getInstance();
		final int clientType = info.getClientType();
		// client type 4: IDA client
		if (clientType == 4
				&& event.getType() == EnumConstant.EventTypeTO.Logout) {
			// The stored login time is parsed as epoch milliseconds. A value that fails to parse
			// leaves the field unset without affecting the rest of the event.
			if (firstUserSession.getAttribute("usoAppLoginTime") != null) {
				try {
					long time = Long.parseLong(firstUserSession
							.getAttribute("usoAppLoginTime"));
					Date date = new Date(time);
					event.setField("usoAppLoginTime", date);

				} catch (Exception e) {
				}
			}
			event.setField("sessionCreatedTime", firstUserSession
					.getCreatedTime());
		}
		// With no target user, the target id falls back to the stored actor id, which may be null.
		// The actor id is overridden only when that value is non-empty.
		if (baseEvent.baseEventInfo.getTargetUser() == null)
			event.setTargetId(actorIdWithoutUserStore);
		if (actorIdWithoutUserStore != null
				&& actorIdWithoutUserStore.length() > 0)
			event.setActorId(actorIdWithoutUserStore);

		return event;
	}

	public void setMessage(String message) {
		this.baseEvent.setMessage(message);
	}
	
	public void setParams(Map params) {
		this.baseEvent.setParams(params);
	}
	
	
	public void setActorIdWithoutUserStore(String actorIdWithoutUserStore) {
		this.actorIdWithoutUserStore = actorIdWithoutUserStore;
	}
	
	public void setBaseException(BaseException baseException) {
		baseEvent.setBaseException(baseException);
	}
	public void setBaseRuntimeException(BaseRuntimeException baseException){
		baseEvent.setBaseRuntimeException(baseException);
	}
}
