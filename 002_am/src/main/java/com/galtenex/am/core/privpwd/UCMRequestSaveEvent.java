/*
 * Reports an event when a credential request is saved. The constructor wraps the request's first
 * credential in a UCMEvent and sets the base event info, choosing the event type from the
 * request's save-purpose code and using the session user as both actors. report then adds the
 * credential identifiers, the title and a notification holding reason, comment, approval level,
 * state, next approver and custodian. It hands the event to the context's event service.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.server.IServerContext;

public class UCMRequestSaveEvent {
	private UCMEvent ucmEvent;
    private ISession session;
    private UCMRequestTO request;

    public UCMRequestSaveEvent(ISession session, UCMRequestTO request) {
        super();
        IUCMCredential credential = new UCMCredential(request.getCredentials().get(0));
        ucmEvent = new UCMEvent(session, credential);
        this.session = session;
        this.request = request;
        ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, IUCMConstant.RequestSavePurpose.valueOf(request.getRequestSavePurpose()).getEventType(), session.getUser(), session.getUser(), EventResult.SUCCESSFUL);
    }

    public void report(IServerContext context) {
        String reqTitle = request != null ? request.getTitle() : "";
        String reqReason = request != null ? request.getReason() : "-";
        String reqComment = request != null ? request.getComment() : "-";
        int reqCurAppLvl = request != null ? request.getCurrentApprovalLevel() : 0;
        int workflowState = request != null ? request.getIntWorkflowState() : 0;
        // The request comment also becomes the event message.
        ucmEvent.setMessage(reqComment);

        IResponse res = ucmEvent.toEventResponseData(null);
        IEvent event = ucmEvent.toEvent(res);
        event.setField("credentialId", ucmEvent.getCredential().getId());
        event.setField("credentialUID", ucmEvent.getCredential().getUserId());
        event.setField("requestTitle", reqTitle);
        //add event notification
        UCMEventNotification ucmEN = new UCMEventNotification(ucmEvent.getCredential(), reqTitle, reqReason, reqComment, IUCMConstant.RequestSavePurpose.valueOf(request.getRequestSavePurpose()).getName(), reqCurAppLvl, workflowState, session.getUser(), session.getUser(), request.getNextApproverUuid(), request.getCustodianUuid());
        // The notification object is attached as an event field, alongside the plain credential
        // and title fields.
        event.setField("UCMEventNotification", ucmEN);

        context.getEventService().reportEvent(event);
    }
}
