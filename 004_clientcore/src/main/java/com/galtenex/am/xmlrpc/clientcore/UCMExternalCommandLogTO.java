/*
 * Carries one logged external command as four keyed values, command id, command text, begin time
 * and session id, read and written through the inherited getString, getDate and set calls.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class UCMExternalCommandLogTO extends DataTransferObject{

	public UCMExternalCommandLogTO() {
		super();
	}

	public String getCommandId() {
		return getString("commandId");
	}
	public void setCommandId(String val) {
		set("commandId", val);
	}

	public String getCommand() {
		return getString("command");
	}
	public void setCommand(String val) {
		set("command", val);
	}

	public Date getBeginTime() {
		return getDate("beginTime");
	}
	public void setBeginTime(Date val) {
		set("beginTime", val);
	}

	public String getSessionId() {
		return getString("sessionId");
	}
	public void setSessionId(String val) {
		set("sessionId", val);
	}
	
}
