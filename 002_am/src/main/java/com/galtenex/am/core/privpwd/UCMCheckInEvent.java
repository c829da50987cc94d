/*
 * Builds and reports the event for a credential check-in. The constructor fills a UCMEvent of type
 * CheckInCredential with the result and the message, and attaches at most one exception. report
 * then adds the checked-in credentials, their ids and a notification. It sends the event either
 * through a workflow session wrapper or straight to the event service.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.Collection;

public class UCMCheckInEvent {

    private UCMEvent ucmEvent;
    private ISession session;
    private UCMRequestTO request;

    
    public UCMCheckInEvent (ISession session, IUCMCredential credential, UCMRequestTO request, EventResult eventResult, String eventMessage, BaseException exception, BaseRuntimeException runtimeException) {
        ucmEvent = new UCMEvent(session, credential, request);
        // The first user argument is null here, while the second is the session user.
        ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.CheckInCredential, null, session.getUser(), eventResult);
        ucmEvent.setMessage(eventMessage);
        this.session = session;
        this.request = request;
        // When both exceptions are given, only the checked exception is attached.
        if (exception != null) {
            ucmEvent.setBaseException(exception);
        } else if (runtimeException != null) {
            ucmEvent.setBaseRuntimeException(runtimeException);
        }
        
    }
    

    public void report(IServerContext context, Collection<IUCMCredential> checkInCredentials, HibernatePersistenceProvider.SessionWrapper workflowSessionWrapper) {
    
        IResponse res = ucmEvent.toEventResponseData(null);
        IEvent event = ucmEvent.toEvent(res);
        event.setField("credential", checkInCredentials);
        StringBuffer sb= new StringBuffer();
        IUser user =session.getUser();
        
        // With a request, the notification names the request's creator, loaded by UUID, instead of
        // the session user.
        if (request != null) {
        	user = (IUser) QueryUtil.getCompleteObject(request.getCreatorUUID());        
        } 
        
        for (IUCMCredential c : checkInCredentials) {
            sb.append(c.getId()).append(",");
        }

        // Drops the trailing comma: ids 7 and 12 build "7,12," and end as "7,12"; an empty
        // collection leaves "".
        if (sb.length() > 1){
            sb.deleteCharAt(sb.length()-1);
        }
        event.setField("credentialId", sb.toString());
        
        //notification
        String reqId = request != null? request.getTitle() : "" ;
        event.setField("UCMEventNotification",
                new UCMEventNotification(ucmEvent.getCredential(), reqId, EnumConstant.EventTypeTO.CheckInCredential.name(), user));
        
        // With a wrapper, the event goes to its reportEventUponCommit instead of to the event
        // service directly.
        if (workflowSessionWrapper != null) {
            workflowSessionWrapper.reportEventUponCommit(context, event);
        } else {
            context.getEventService().reportEvent(event);
        }
    }
}
