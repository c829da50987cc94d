/*
 * Builds audit events for password operations by wrapping a BaseEvent and forwarding most calls to
 * it. The constructor fixes the session list to the one given session; callers then set base info,
 * message, params and exceptions, and toEvent or toEventResponseData turn the collected data into
 * an event or response. When params hold a targetId, toEvent swaps the event's target for that id.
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
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;

import java.util.Map;

public class PasswordEvent implements IDomainEvent {

	private BaseEvent baseEvent;
	
	public PasswordEvent(ISession session) {
		baseEvent = new BaseEvent();
		baseEvent.setSessionList(TypeUtil.listSingleValue(session));
	}
	
	@Override
	public void setBaseEventInfo(EnumConstant.EventCategoryTO eventCategory,
			EnumConstant.EventTypeTO eventType, IHasUUID target, 
			IHasUUID actor, EventResult eventResult) {
		baseEvent.setBaseEventInfo(eventCategory, 
				eventType, target, actor, eventResult);
	}

	@Override
	public IResponse toEventResponseData(IResponse res) {
		// A null response is replaced by a new Challenge, so the returned IResponse is never null.
		if (res == null)
			res = new Challenge();
		baseEvent.setSessionList(baseEvent.getSessionList());
		baseEvent.toEventResponseData(res);
		return res;
	}

	@Override
	public IEvent toEvent(IResponse res) {
		IEvent event = baseEvent.toEvent(res, true);
		this.setExternalAuditValues(event);
		return event;
	}

	/**
	 * A targetId param, which must be a String for the cast, replaces the target id and resets the
	 * target's user store to DUMMY_USERSTORE_ID, its session id to empty and its segment UUID to
	 * null, after the base event's own audit values are applied.
	 */
	private void setExternalAuditValues(IEvent event) {
		baseEvent.setExternalAuditValues(event);
		if (baseEvent.getParams() != null) {
			String targetId = null;
			
			//Update target UUID
			if(baseEvent.getParams().get("targetId") != null)
				targetId = (String) baseEvent.getParams().get("targetId");
			
					
			if(targetId != null) {
				event.setTargetId(targetId);
				event.setTargetUserStore(UserStoreTO.DUMMY_USERSTORE_ID);
				event.setTargetSessionId("");
				event.setTargetSegmentUUID(null);
			}
			
		}
	}

	/**
	 * Assign descriptive message.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		baseEvent.setMessage(message);
	}
	
	/**
	 * Set any request supplementary parameters.
	 * 
	 * @param params
	 */
	public void setParams(@SuppressWarnings("rawtypes") Map params) {
		baseEvent.setParams(params);
	}

	/**
	 * Set execution exception object for auditing.
	 * 
	 * @param baseException
	 */
	@Override
	public void setBaseException(BaseException baseException) {
		baseEvent.setBaseException(baseException);
	}

	/**
	 * Set execution exception object for auditing.
	 * 
	 * @param baseException
	 */
	public void setBaseRuntimeException(BaseRuntimeException baseException) {
		baseEvent.setBaseRuntimeException(baseException);		
	}
	
}
