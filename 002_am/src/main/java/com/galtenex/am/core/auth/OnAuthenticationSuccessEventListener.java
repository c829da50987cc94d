/*
 * Reacts to reported events by saving a login history entry through AuthenticationService, only
 * for successful Authentication Login events whose actor session is interactive, using that
 * session's user UUID, realm and login location.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;

public class OnAuthenticationSuccessEventListener implements IEventListener {

	public void eventReported(IEvent event) {
		if (event.getCategory()==EnumConstant.EventCategoryTO.Authentication&&
			event.getType()==EnumConstant.EventType.Authentication.Login&&
			event.getResult()==EventResult.SUCCESSFUL) {
			
			ISession session = event.getActorSession();
			
			/* Record login history for interactive sessions only */
			if (session.isInteractive()) {		
				AuthenticationService.saveAddedLoginHistory(session, session.getUserUUID(),
						session.getRealmId(), true, session.getLoginLocation());
			}
		}
	}
}
