/*
 * Read-only view of an event: its source id, session UUID, title, type, priority, notification
 * recipients, and an error flag with its message, each read from its own key.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdmBaseEventBean extends AbstractMapTO {

	public String getEventSourceId() {
		return $m.getString("eventSourceId");
	}
	
	public String getIdmSessionUuid() {
		return $m.getString("idmSessionUuid");
	}
	
	public String[] getEmailNotificationRecipients() {
		return $m.getStrings("emailNotificationRecipients");
	}
	
	public boolean isError() {
		return $m.getboolean("error");
	}
	
	public String getErrorMessage() {
		return $m.getString("errorMessage");
	}
	
	public int getPriority() {
		return $m.getint("priority");
	}
	
	public String getTitle() {
		return $m.getString("title");
	}
	
	public String getEventType() {
		return $m.getString("eventType");
	}
}
