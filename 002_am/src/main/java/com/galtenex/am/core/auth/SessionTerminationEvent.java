/*
 * Builds an audit event for the end of a user session and hands the shared event fields to a
 * BaseEvent. newEventForSessionTermination must be called first, because it records the
 * administrator and target sessions and sets the use-case flag that toEventResponseData reads.
 * toEventResponseData then fills a new Challenge response with timing, reporter, login-module and
 * realm attributes, and sets the actor and session list on the base event. toEvent turns that
 * response into an event and, for some timeout cases, adds the stored app login time.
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
import com.galtenex.am.server.ThreadLocalClientInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Internal Use, Not supported in SDK
 */
public class SessionTerminationEvent implements IDomainEvent {

	/**
	 * Only GWTSessionTermination is assigned in this class, and toEventResponseData adds
	 * termination details only for that flag.
	 */
	private enum UseCaseFlag {
		Housekeeping, GWTSessionTermination
	}

	/**
	 * Prefix for the reportedBy attribute, so a thread with id 42 gives "CurrentThread:42".
	 */
	private final String CURRENT_THREAD = "CurrentThread:"; 
	private ISession admSession;
	private ISession targetUserSession;
	private UseCaseFlag useCaseFlag;

	private BaseEvent baseEvent = new BaseEvent();

	/**
	 * Fills this instance in place and returns it so the call can be chained after construction.
	 */
	public SessionTerminationEvent newEventForSessionTermination(ISession admSession, ISession targetUserSession) {
		this.admSession = admSession;
		this.targetUserSession = targetUserSession;
		useCaseFlag = UseCaseFlag.GWTSessionTermination;
		return this;
	}

	
	public void setBaseEventInfo(EnumConstant.EventCategoryTO eventCategory, EnumConstant.EventTypeTO eventType, IHasUUID target, IHasUUID actor, EventResult eventResult) {
		baseEvent.setBaseEventInfo(eventCategory, eventType, target, actor, eventResult);
	}

	
	public IResponse toEventResponseData(IResponse res) {
		// The response passed in is replaced by a new Challenge, so callers must use the returned
		// value.
		res = new Challenge();
		List<ISession> sessionList = new ArrayList<ISession>();
		if (useCaseFlag.equals(UseCaseFlag.GWTSessionTermination)) {
			// With no admin session the user ended their own session, so the user is the actor and
			// their session is reported. Otherwise the admin is the actor, the user is the target,
			// and the admin's session is reported.
			if (admSession == null) { 
				baseEvent.baseEventInfo.setActor(targetUserSession.getUser());
				sessionList = TypeUtil.listSingleValue(targetUserSession);
			} else {
				baseEvent.baseEventInfo.setActor(admSession.getUser());
				baseEvent.baseEventInfo.setTargetUser(targetUserSession.getUser());
				sessionList = TypeUtil.listSingleValue(admSession);
			}
			populateSessionTerminationInfo(res, targetUserSession.getLastAccessTime(), targetUserSession.getCreatedTime(), (CURRENT_THREAD + Thread.currentThread().getId()));
			
			if (targetUserSession != null) {
				if (targetUserSession.getLoginModuleStates() != null) {
					// Builds a summary such as "m1:A m2:NA " from modules that have an id. The
					// attribute is set only when at least one module had an id.
					StringBuffer loginModuleBuffer = new StringBuffer();
					for (Session.LoginModuleState lms : targetUserSession.getLoginModuleStates()) {
						if (lms.getLoginModuleId() != null) {
							String loginModuleId = lms.getLoginModuleId();
							String authenticated = "";
							if (lms.isAuthenticated()) {
								authenticated = ":A ";
							} else {
								authenticated = ":NA ";
							}
							loginModuleBuffer.append(loginModuleId);
							loginModuleBuffer.append(authenticated);
						}
					}
					
					if (loginModuleBuffer.length() > 0) {
						res.setAttribute("loginModuleId", loginModuleBuffer.toString());
					}
				}
				res.setAttribute("realmId", targetUserSession.getRealmId());
			}
			
		}
		// For any other flag the session list stays empty.
		baseEvent.setSessionList(sessionList);
		baseEvent.toEventResponseData(res);
		return res;
	}

	
	public IEvent toEvent(IResponse res) {
		IEvent event = baseEvent.toEvent(res, true);
		ThreadLocalClientInfo info = ThreadLocalClientInfo.getInstance();
		if (info.getClientType() == 4) {
			if (event.getType() == EnumConstant.EventTypeTO.IdleTimeout || event.getType() == EnumConstant.EventTypeTO.Expired) {
				// For client type 4 with an idle-timeout or expired event, the stored value is
				// parsed as milliseconds since the epoch into a Date. A value that does not parse
				// leaves the field unset.
				if (targetUserSession.getAttribute("usoAppLoginTime") != null) {
					try {
					    long time = Long.parseLong(targetUserSession.getAttribute("usoAppLoginTime"));
					    Date date = new Date(time);
					
						event.setField("usoAppLoginTime", date);
					} catch (Exception e) {
					}
				}
			}
		}
		return event;
	}

	private void populateSessionTerminationInfo(IResponse res, Date lastRefreshedTime, Date sessionCreatedTime, String reportedBy) {
		res.setAttribute("lastRefreshedTime", lastRefreshedTime);
		res.setAttribute("sessionCreatedTime", sessionCreatedTime);
		res.setAttribute("reportedBy", reportedBy);
	}

	
	public void setBaseException(BaseException baseException) {
		baseEvent.setBaseException(baseException);
	}

	
	public void setParams(Map params) {
		baseEvent.setParams(params);
	}
}
