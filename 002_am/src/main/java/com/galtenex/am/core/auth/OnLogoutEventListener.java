package com.galtenex.am.core.auth;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;

/**
 * Any actor that performs logout trigger this event listener. 
 * This means that this is not only applied to user login, 
 * but other actors login to the system that sends invalidate 
 * session request.
 * 
 */
public class OnLogoutEventListener implements IEventListener {

	public void eventReported(IEvent event) {
		if (event.getCategory() == EnumConstant.EventCategoryTO.Authentication &&
			event.getType() == EnumConstant.EventType.Authentication.Logout &&
			event.getResult() == EventResult.SUCCESSFUL) {		

			// realmId is read from the event fields, not from a session, so this works for any
			// actor that logs out.
			String realmId = event.getFieldAsString("realmId");
			AuthenticationService.saveAddedLogoutHistory(event.getActorUUID(), realmId,
					EnumConstant.EventType.Authentication.Logout);
		}
	}

}
