/*
 * Records one command run in an external session: its id, command text, start time and session id.
 * Each value is kept under a string key through the inherited getString, getDate and set.
 * convertUCMExternalCommandLogTO builds the clientcore counterpart from the current map once and
 * caches it in $to. The static helpers convert arrays both ways and return null for null.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class UCMExternalCommandLogTO extends DataTransferObject {

	public UCMExternalCommandLogTO() {}

	public UCMExternalCommandLogTO(com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO convertUCMExternalCommandLogTO() {
		// The toMap() contents at the first call seed the new object. After that the cached
		// instance is returned unchanged.
		if(!($to instanceof com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO)) {
			Map m = toMap();
			$to = new com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO();
			$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO)$to;
	}

	/**
	 * An empty array gives an empty array. Elements must be non-null.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO[] convertUCMExternalCommandLogTOs(UCMExternalCommandLogTO[] values) {
		if(values == null) return null;
		com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO[] oo = new com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = values[i].convertUCMExternalCommandLogTO();
		return oo;
	}

	/**
	 * A new bean wraps each clientcore element, in the same order.
	 */
	public static UCMExternalCommandLogTO[] readUCMExternalCommandLogTOs(com.galtenex.am.xmlrpc.clientcore.UCMExternalCommandLogTO[] values) {
		if(values == null) return null;
		UCMExternalCommandLogTO[] oo = new UCMExternalCommandLogTO[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = new UCMExternalCommandLogTO(values[i]);
		return oo;
	}

	public String getCommandId() {
		return getString("commandId");
	}

	public void setCommandId(String commandId) {
		set("commandId",commandId);
	}

	public String getCommand() {
		return getString("command");
	}

	public void setCommand(String command) {
		set("command",command);
	}

	public Date getBeginTime() {
		return getDate("beginTime");
	}

	public void setBeginTime(Date beginTime) {
		set("beginTime",beginTime);
	}

	public String getSessionId() {
		return getString("sessionId");
	}
	
	public void setSessionId(String sessionId) {
		set("sessionId",sessionId);
	}
}
