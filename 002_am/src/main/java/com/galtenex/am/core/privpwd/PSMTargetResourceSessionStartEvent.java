/*
 * Reports one audit event for the start of a session on a target resource, in the same way as the
 * session-end event. The only difference is that the event type is PSMTargetResourceSessionStart.
 * The constructor fixes category, type and a SUCCESSFUL result. report() copies the session-start
 * log's details onto the event and sends it through the context's event service.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PSMTargetResourceEventTO;
import com.galtenex.am.server.IServerContext;

public class PSMTargetResourceSessionStartEvent {
	private PSMEvent psmEvent;
	private ISession session;
	private PSMTargetResourceEventTO sessionStartLog;

	public PSMTargetResourceSessionStartEvent(ISession session, PSMTargetResourceEventTO sessionStartLog) {
		this.psmEvent = new PSMEvent(session, sessionStartLog.getTargetResourceId(), sessionStartLog.getCredentialId());
		this.psmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.PSMTargetResourceSessionStart, null, null, EventResult.SUCCESSFUL);
		this.session = session;
		this.sessionStartLog = sessionStartLog;
	}
	
	public void report(IServerContext context) {
		IResponse res = psmEvent.toEventResponseData(null);
		IEvent event = psmEvent.toEvent(res);
        event.setField("targetResourceAddr", sessionStartLog.getTargetResourceIp() + ":" + sessionStartLog.getTargetResourcePort());
        event.setField("ssoProtocal", sessionStartLog.getSsoProtocal());
        event.setField("autoLoginInfo", sessionStartLog.getAutoLoginAgentType() + ":" + sessionStartLog.getAutoLoginProcessName());
        event.setField("eventTime", sessionStartLog.getEventTime());
        event.setField("psmGatewayIP", sessionStartLog.getPsmGatewayIP());
		// The creation time is read from the requester's session rather than from the log.
		event.setField("requesterSessionCreateTime", session.getCreatedTime());
		// The actor IP comes from the log's remote client address.
		event.setActorIpAddress(sessionStartLog.getRemoteClientIP());
		event.setMessage(sessionStartLog.getEventMessage());
		context.getEventService().reportEvent(event);
	}
}
