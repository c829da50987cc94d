/*
 * Turns a PSM target-resource event record into a reportable UCM PSMCommand event. The constructor
 * builds a PSMEvent from the record's target resource and credential ids and marks it successful.
 * report() converts it to an IEvent, copies address, protocol, auto-login, timing and client
 * details from the stored record and session, and passes it to the context's event service.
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

public class PSMCommandEvent {

    /**
     * requester session
     */
    private ISession session;

    /**
     * PSM Command Event object
     */
    private PSMEvent psmEvent;

    /**
     * PSM Target Resource Event Transfer Object
     */
    private PSMTargetResourceEventTO commandLog;

    /**
     * Creates a PSM Command event
     * 
     * @param session the requester session
     * @param commandLog the PSM target resource event
     */
    public PSMCommandEvent(Session session, PSMTargetResourceEventTO commandLog) {
        super();

        psmEvent = new PSMEvent(session, commandLog.getTargetResourceId(), commandLog.getCredentialId());
        // The base info is fixed at construction, so every report from this object carries UCM,
        // PSMCommand and SUCCESSFUL.
        psmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.PSMCommand, null, null,
                EventResult.SUCCESSFUL);
        this.session = session;
        this.commandLog = commandLog;
    }

    /**
     * Reports the PSM Command event
     */
    public void report(IServerContext context) {
        // The response data is built first, and the event is derived from it.
        IResponse res = psmEvent.toEventResponseData(null);
        IEvent event = psmEvent.toEvent(res);

        // String concatenation gives the form ip:port, and a null part becomes the text "null".
        // The same holds for autoLoginInfo below.
        event.setField("targetResourceAddr", commandLog.getTargetResourceIp() + ":"
                + commandLog.getTargetResourcePort());
        event.setField("ssoProtocal", commandLog.getSsoProtocal());
        event.setField("autoLoginInfo", commandLog.getAutoLoginAgentType() + ":" + commandLog.getAutoLoginProcessName());
        event.setField("eventTime", commandLog.getEventTime());
        event.setField("psmGatewayIP", commandLog.getPsmGatewayIP());
        // This time comes from the requester session, not from the record.
        event.setField("requesterSessionCreateTime", session.getCreatedTime());
        event.setActorIpAddress(commandLog.getRemoteClientIP());
        event.setMessage(commandLog.getEventMessage());

        // Nothing is reported until report() is called; constructing the object alone sends no
        // event.
        context.getEventService().reportEvent(event);
    }
}
