/*
 * Reports that a UCM credential's password has expired as an event. The constructor fills the base
 * event info: UCM category, CredPasswordExpired type, the session user in both user slots and a
 * SUCCESSFUL result. report then adds the credential's id, its user id and a notification object,
 * and hands the event to the context's event service.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

public class UCMCredPasswordExpiredEvent {
	private UCMEvent ucmEvent;
	private ISession session;

	public UCMCredPasswordExpiredEvent(ISession session, IUCMCredential credential) {
		ucmEvent = new UCMEvent(session, credential);
		this.session = session;
		
		ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.CredPasswordExpired,
				session.getUser(), session.getUser(), EventResult.SUCCESSFUL);
	}

	
	public void report(IServerContext context) {
		IResponse res = ucmEvent.toEventResponseData(null);
		IEvent event = ucmEvent.toEvent(res);
		event.setField("credentialId", ucmEvent.getCredential().getId());
		event.setField("credentialUID", ucmEvent.getCredential().getUserId());
		event.setField("UCMEventNotification", 
				new UCMEventNotification(ucmEvent.getCredential(), 
						EnumConstant.EventTypeTO.CredPasswordExpired.name(), session.getUser()));
		context.getEventService().reportEvent(event);
	}
}
