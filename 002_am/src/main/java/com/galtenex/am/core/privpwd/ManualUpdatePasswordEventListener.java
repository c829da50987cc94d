/*
 * Listens for UCM events of type ManualResetPassword, the single pair returned by getFilter. It
 * reacts only when the reported event succeeded, pulling the UCMEventNotification field and its
 * credential from it.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;
import java.util.Map;

public class ManualUpdatePasswordEventListener implements IEventListener {

	private final IServerContext context;
	private final EventCategoryTypePair[] filter;

	public ManualUpdatePasswordEventListener(IServerContext context) {
		this.context = context;
		this.filter = new EventCategoryTypePair[] {
				EventCategoryTypePair.valueOf(
					EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.ManualResetPassword)
		};
	}

	public void eventReported(IEvent event) {
		if (event.getResult() == EventResult.SUCCESSFUL) {
			// The field is cast directly, so a successful event of this type is expected to carry
			// a UCMEventNotification under that key.
			UCMEventNotification ucmEventNotificationTO = (UCMEventNotification) event.getFieldAsObject("UCMEventNotification");
			IUCMCredential cred = ucmEventNotificationTO.getCredential();
			Map<String,IUCMCredential> impactedCredentials = new HashMap<String, IUCMCredential>();
		}
	}

	public EventCategoryTypePair[] getFilter() {
		return this.filter;
	}

}
