package com.galtenex.am.core;

import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.util.ClassUtil;

import java.util.List;
import java.util.Map;

/**
 * The state every domain event shares (category, type, target, actor, result, sessions, message,
 * request parameters and exception), and its conversion to an IEvent. Domain events hold one and
 * add their own data.
 */
public class BaseEvent {

	/**
	 * Category, type, target, actor and result of the event.
	 */
	public static class BaseEventInfo {
		private EnumConstant.EventCategoryTO category;
		private EnumConstant.EventTypeTO type;
		private IHasUUID targetUser;
		private IHasUUID actor;
		private EventResult result;

		public IHasUUID getTargetUser() {
			return targetUser;
		}

		public void setTargetUser(IHasUUID targetUser) {
			this.targetUser = targetUser;
		}

		public void setActor(IHasUUID actor) {
			this.actor = actor;
		}
	}

	/**
	 * Final, so setBaseEventInfo and the setters on the info always fill the same object that
	 * toEvent reads.
	 */
	public final BaseEventInfo baseEventInfo = new BaseEventInfo();

	private List<ISession> sessionList;

	private String message;

	private Map<String, Object> params;

	private BaseException baseException;

	private BaseRuntimeException baseRuntimeException;

	public void setBaseEventInfo(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type,
			IHasUUID target, IHasUUID actor, EventResult result) {
		baseEventInfo.category = category;
		baseEventInfo.type = type;
		baseEventInfo.targetUser = target;
		baseEventInfo.actor = actor;
		baseEventInfo.result = result;
	}

	public List<ISession> getSessionList() {
		return sessionList;
	}

	/**
	 * The sessions the actor is taken from; the first is the user session.
	 */
	public void setSessionList(List<ISession> sessionList) {
		this.sessionList = sessionList;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The request parameters, or null when none were set.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * The raw map is taken as Map<String, Object> without a check; a key that is not a String
	 * fails only where it is read as one.
	 */
	@SuppressWarnings("unchecked")
	public void setParams(@SuppressWarnings("rawtypes") Map params) {
		// The map is held, not copied, so later changes by the caller reach the event.
		this.params = params;
	}

	public void setBaseException(BaseException baseException) {
		this.baseException = baseException;
	}

	public void setBaseRuntimeException(BaseRuntimeException baseRuntimeException) {
		this.baseRuntimeException = baseRuntimeException;
	}

	/**
	 * Adds the result code, extended result code and exception class of the exception set, if
	 * any, to the response and returns it. When both kinds of exception are set, the runtime
	 * exception is the one written.
	 */
	public IResponse toEventResponseData(IResponse res) {
		// A null response gives null and nothing is written.
		if (res == null) {
			return null;
		}
		if (baseException != null) {
			res.setAttribute(IEvent.FIELD_resultCode, String.valueOf(baseException.getCode()));
			res.setAttribute(IEvent.FIELD_extResultCode, String.valueOf(baseException.getExtendedCode()));
			res.setAttribute(IEvent.FIELD_exceptionClass, ClassUtil.getClassShortName(baseException.getClass()));
		}
		// This block runs after the one above, so its three attributes replace those of
		// baseException when both are set.
		if (baseRuntimeException != null) {
			res.setAttribute(IEvent.FIELD_resultCode, String.valueOf(baseRuntimeException.getCode()));
			res.setAttribute(IEvent.FIELD_extResultCode, String.valueOf(baseRuntimeException.getExtendedCode()));
			res.setAttribute(IEvent.FIELD_exceptionClass, ClassUtil.getClassShortName(baseRuntimeException.getClass()));
		}
		return res;
	}

	/**
	 * Builds the event from the base event info, the sessions and the message, with the exception
	 * data of toEventResponseData.
	 *
	 * @param res the response, may be null
	 * @param withResponseData whether the attributes of the response become event fields
	 */
	public IEvent toEvent(IResponse res, boolean withResponseData) {
		IEvent event = new Event(null, baseEventInfo.category, baseEventInfo.type, message,
				baseEventInfo.targetUser, baseEventInfo.actor, sessionList);
		event.setResult(baseEventInfo.result);
		// Response fields are set before the exception data, so the exception class below replaces
		// a field of the same name from the response.
		if (res != null && withResponseData) {
			event.setFields(res);
		}
		if (baseException != null) {
			event.setCode(baseException.getCode());
			event.setExtendedCode(baseException.getExtendedCode());
			event.setField(IEvent.FIELD_exceptionClass, ClassUtil.getClassShortName(baseException.getClass()));
		}
		// Runs last, so the runtime exception's code and class win when both exceptions are set.
		if (baseRuntimeException != null) {
			event.setCode(baseRuntimeException.getCode());
			event.setExtendedCode(baseRuntimeException.getExtendedCode());
			event.setField(IEvent.FIELD_exceptionClass, ClassUtil.getClassShortName(baseRuntimeException.getClass()));
		}
		return event;
	}

	/**
	 * Copies the values the caller gave for the audit record, the request parameters named
	 * "custom.&lt;name&gt;", into the event as its custom audit attributes.
	 */
	public void setExternalAuditValues(IEvent event) {
		// Every parameter is passed as it is; nothing here filters by name, and with no parameters
		// the event is left unchanged.
		if (params != null) {
			event.setFields(params);
		}
	}
}
