/*
 * Wraps a credential password update in a UCM audit event. The constructor records event type,
 * result, message and any exception, and report adds the credential's id and user id as fields
 * before passing the event to the server's event service.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.IServerContext;

public class UCMUpdatePasswordEvent {

	private UCMEvent ucmEvent;

	public UCMUpdatePasswordEvent(ISession session, IUCMCredential credential, EnumConstant.EventTypeTO eventType, EventResult result, String eventMessage, BaseException exception) {
			
		this.ucmEvent = new UCMEvent(session, credential);
		// The first user slot is left null, so only the session user is recorded.
		ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, eventType, null, session.getUser(), result);
		ucmEvent.setMessage(eventMessage);
		if(exception != null)
			ucmEvent.setBaseException(exception);
	}
	
	public void report(IServerContext context) {
		IResponse res = this.ucmEvent.toEventResponseData(null);
		IEvent event = this.ucmEvent.toEvent(res);	
		event.setField("credentialId", this.ucmEvent.getCredential().getId());
		event.setField("credentialUID", this.ucmEvent.getCredential().getUserId());
		context.getEventService().reportEvent(event);
	}

}
