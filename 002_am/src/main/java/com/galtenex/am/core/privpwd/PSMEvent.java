/*
 * Builds audit events for privileged-session activity by wrapping a BaseEvent and adding the login
 * id, target resource id and credential id. A caller constructs it from a session, sets category,
 * type and result through setBaseEventInfo, then passes the result of toEventResponseData into
 * toEvent. toEvent produces the IEvent that the caller enriches and reports.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.BaseEvent;
import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;

import java.util.Arrays;

public class PSMEvent implements IDomainEvent {

	private BaseEvent baseEvent = new BaseEvent();
	private String loginId;
    private String targetResourceId;
	private String credentialId; //attribute of event
		
	public class PSMEventType {
		public final static String PSMTargetResourceSessionStart = "1";
		public final static String PSMTargetResourceSessionEnd = "2";
		public final static String PSMCommand = "3";
	}
	
	public PSMEvent(ISession session, String targetResourceId, String credentialId) {
		// The session list holds only the one session given here; that session must be non-null
		// because its user id is read on the next line.
		this.baseEvent.setSessionList(Arrays.asList(session));
		this.loginId = session.getUserId();
        this.targetResourceId = targetResourceId;
		this.credentialId = credentialId;
	}

	@Override
	public void setBaseEventInfo(EnumConstant.EventCategoryTO eventCategory,
			EnumConstant.EventTypeTO eventType, IHasUUID target, IHasUUID actor,
			EventResult eventResult) {
		this.baseEvent.setBaseEventInfo(eventCategory, eventType, target, actor, eventResult);
	}

	@Override
	public IResponse toEventResponseData(IResponse res) {
		// Callers in this package pass null and get back a new Challenge; a non-null response is
		// returned unchanged.
		if (res == null)
			res = new Challenge();
		return res;
	}

	@Override
	public void setBaseException(BaseException baseException)  {
		this.baseEvent.setBaseException(baseException);
	}

	@Override
	public IEvent toEvent(IResponse res) {
		IEvent event = this.baseEvent.toEvent(res, true);
		// The actor id set by the base event is overwritten with the login id captured at
		// construction, and the target resource id is recorded as the target user store.
		event.setActorId(this.loginId);
		event.setField("credentialId", this.credentialId);
        event.setTargetUserStore(this.targetResourceId);
		return event;
	}
	
	public void setMessage(String message) {
		this.baseEvent.setMessage(message);
	}

	public String getMessage() {
		return this.baseEvent.getMessage();
	}
}
