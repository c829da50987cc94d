/*
 * Reports one audit event for the end of a session on a target resource. The constructor fixes the
 * event as category UCM, type PSMTargetResourceSessionEnd, result SUCCESSFUL, with no target or
 * actor object. report() then builds the IEvent, copies the details of the session-end log onto it
 * and hands it to the context's event service. report() can be called more than once and sends a
 * new event each time.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PSMTargetResourceEventTO;
import com.galtenex.am.server.IServerContext;

public class PSMTargetResourceSessionEndEvent {
    private PSMEvent psmEvent;
    private ISession session;
    private PSMTargetResourceEventTO sessionEndLog;
    
    public PSMTargetResourceSessionEndEvent(Session session, PSMTargetResourceEventTO sessionEndLog) {
        this.psmEvent = new PSMEvent(session, sessionEndLog.getTargetResourceId(), sessionEndLog.getCredentialId());
        this.psmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.PSMTargetResourceSessionEnd, null, null, EventResult.SUCCESSFUL);
        this.session = session;
        this.sessionEndLog = sessionEndLog;
    }
    
    public void report(IServerContext context) {
        IResponse res = psmEvent.toEventResponseData(null);
        IEvent event = psmEvent.toEvent(res);
        event.setField("targetResourceAddr", sessionEndLog.getTargetResourceIp() + ":" + sessionEndLog.getTargetResourcePort());
        event.setField("ssoProtocal", sessionEndLog.getSsoProtocal());
        // Joined as "agentType:processName" in the same way as the address.
        event.setField("autoLoginInfo", sessionEndLog.getAutoLoginAgentType() + ":" + sessionEndLog.getAutoLoginProcessName());
        event.setField("eventTime", sessionEndLog.getEventTime());
        event.setField("psmGatewayIP", sessionEndLog.getPsmGatewayIP());
        // This time comes from the requester's own session, not from the session-end log.
        event.setField("requesterSessionCreateTime", session.getCreatedTime());
        // The actor IP is taken from the log's remote client address rather than from the session.
        event.setActorIpAddress(sessionEndLog.getRemoteClientIP());
        event.setMessage(sessionEndLog.getEventMessage());
        context.getEventService().reportEvent(event);
    }
}
