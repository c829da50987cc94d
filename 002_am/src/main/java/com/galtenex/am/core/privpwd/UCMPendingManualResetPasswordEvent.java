/*
 * Builds a UCM event of type PendingManualResetPassword for a credential and sends it through the
 * server's event service. The constructor fixes the category, type, user and result. report then
 * converts the event, adds the credential id, user id and a notification object, and publishes it.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

/**
 * for pending manual reset password event.
 */
public class UCMPendingManualResetPasswordEvent {
	private UCMEvent ucmEvent;
	private ISession session;

	public UCMPendingManualResetPasswordEvent(ISession session, IUCMCredential credential) {
		ucmEvent = new UCMEvent(session, credential);
		this.session = session;
		// The session user fills both user slots, and the result is always SUCCESSFUL regardless
		// of the credential's state.
		ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.PendingManualResetPassword, session.getUser(), session.getUser(), EventResult.SUCCESSFUL);
	}

	public void report(IServerContext context) {
		// Passes null as the response data argument, and the resulting response is used to build
		// the IEvent.
		IResponse res = ucmEvent.toEventResponseData(null);
		IEvent event = ucmEvent.toEvent(res);
		event.setField("credentialId", ucmEvent.getCredential().getId());
		event.setField("credentialUID", ucmEvent.getCredential().getUserId());
		// The notification carries the credential, the event type's enum name and the session
		// user, so receivers get the same type string as the event.
		event.setField("UCMEventNotification", new UCMEventNotification(ucmEvent.getCredential(), EnumConstant.EventTypeTO.PendingManualResetPassword.name(), session.getUser()));
		context.getEventService().reportEvent(event);
	}
}
