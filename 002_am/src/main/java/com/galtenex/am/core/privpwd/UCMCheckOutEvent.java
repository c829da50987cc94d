/*
 * Builds and reports the event for a credential check-out. The constructor fills a UCMEvent of
 * type CheckOutCredential with the session user as both user arguments, the result, the message
 * and at most one exception. report then adds the credential, shared-root, gateway and functional
 * id fields plus a notification, and sends the event to the event service.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.IServerContext;

public class UCMCheckOutEvent {

    private UCMEvent ucmEvent;
    private ISession session;
    private UCMCheckoutContext ucmChkOutCtx;
    private IUCMCredential gatewayCredential;

    
    public UCMCheckOutEvent(ISession session, IUCMCredential credential, EventResult eventResult, String message, BaseException exception, BaseRuntimeException runtimeException, UCMCheckoutContext ucmChkOutCtx,
            IUCMCredential gatewayCredential) {
        
        ucmEvent = new UCMEvent(session, credential);
        ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.CheckOutCredential, session.getUser(), session.getUser(), eventResult);
        ucmEvent.setMessage(message);
        this.ucmChkOutCtx = ucmChkOutCtx;
        this.session = session;
        // If both exceptions are passed, only the checked exception is attached.
        if (exception != null) {
            ucmEvent.setBaseException(exception);
        } else if (runtimeException != null) {
            ucmEvent.setBaseRuntimeException(runtimeException);
        }
        this.gatewayCredential = gatewayCredential;
        
    }
    

    /**
     * ucmChkOutCtx must be non-null here because it is read without a check; the optional id
     * fields are added only when their values are present.
     */
    public void report(IServerContext context) {
        IResponse res = ucmEvent.toEventResponseData(null);
        IEvent event = ucmEvent.toEvent(res);
        event.setField("credentialId", ucmEvent.getCredential().getId());
        event.setField("IsSharedRoot", ucmChkOutCtx.isSharedRootAccess());
        
        // sharedRootId comes from the checkout context's credential, while credentialId above
        // comes from the event's credential.
        if (ucmChkOutCtx.isSharedRootAccess()){
            event.setField("sharedRootId", ucmChkOutCtx.getCredential().getSharedRootCredential().getId());
        }
        
        // No gatewayId field is set when the check-out had no gateway credential.
        if (gatewayCredential != null) {
            event.setField("gatewayId", gatewayCredential.getId());
        }
        
        if (ucmChkOutCtx.getCredential().hasFunctionalIdCredential()) {
            event.setField("functionalId", ucmChkOutCtx.getCredential().getFunctionalIdCredential().getId());    
        }
        
        event.setField("credentialUID", ucmEvent.getCredential().getUserId());
        
        //notification
        event.setField("UCMEventNotification",
                new UCMEventNotification(ucmEvent.getCredential(), EnumConstant.EventTypeTO.CheckOutCredential.name(), session.getUser()));
        
        
        
        context.getEventService().reportEvent(event);
    }
}
