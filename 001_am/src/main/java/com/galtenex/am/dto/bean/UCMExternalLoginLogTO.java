/*
 * Records one external login: who logged in, from which client address and port, through which
 * relay, when it began and ended, whether it succeeded and why it failed. Every field is stored
 * under a string key through the inherited typed getters and set. convertUCMExternalLoginLogTO
 * seeds the clientcore counterpart from toMap() once and caches it in $to. The static helpers
 * convert arrays both ways.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class UCMExternalLoginLogTO extends DataTransferObject {

	public UCMExternalLoginLogTO() {}

	public UCMExternalLoginLogTO(com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO convertUCMExternalLoginLogTO() {
		// Conversion runs only while $to is not yet a clientcore login log; later calls reuse the
		// cached object.
		if(!($to instanceof com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO)) {
			Map m = toMap();
			$to = new com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO();
			$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO)$to;
	}

	/**
	 * Null gives null and an empty array gives an empty one. Each element must be non-null.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO[] convertUCMExternalLoginLogTOs(UCMExternalLoginLogTO[] values) {
		if(values == null) return null;
		com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO[] oo = new com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = values[i].convertUCMExternalLoginLogTO();
		return oo;
	}

	/**
	 * Builds a new wrapper per element, so two calls on one array give different beans.
	 */
	public static UCMExternalLoginLogTO[] readUCMExternalLoginLogTOs(com.galtenex.am.xmlrpc.clientcore.UCMExternalLoginLogTO[] values) {
		if(values == null) return null;
		UCMExternalLoginLogTO[] oo = new UCMExternalLoginLogTO[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = new UCMExternalLoginLogTO(values[i]);
		return oo;
	}

	public String getLoginId() {
		return getString("loginId");
	}

	public void setLoginId(String loginId) {
		set("loginId",   loginId);
	}

	public Date getBeginTime() {
		return getDate("beginTime");
	}
	
	public void setBeginTime(Date beginTime) {
		set("beginTime", beginTime);
	}
	
	public Date getEndTime() {
		return getDate("endTime");
	}
	
	public void setEndTime(Date endTime) {
		set("endTime", endTime);
	}
	
	public String getClientIp() {
		return getString("clientIp");
	}
	
	public void setClientIp(String clientIp) {
		set("clientIp",  clientIp);
	}

	/**
	 * getint returns a primitive int, so the port can never be null here; getint decides what an
	 * unset port yields.
	 */
	public int getClientPort() {
		return getint("clientPort");
	}

	/**
	 * The int is boxed to an Integer when passed to set.
	 */
	public void setClientPort(int clientPort) {
		set("clientPort", clientPort);
	}

	public String getFailCause() {
		return getString("failCause");
	}

	public void setFailCause(String failCause) {
		set("failCause", failCause);
	}

	/**
	 * getI reads the isOk key that setIsOk writes. The flag is kept as a String, not a boolean.
	 */
	public String getI() {
		return getString("isOk");
	}

	public void setIsOk(String isOk) {
		set("isOk", isOk);
	}

	public String getType() {
		return getString("type");
	}

	public void setType(String type) {
		set("type", type);
	}

	public String getRelayIp() {
		return getString("relayIp");
	}

	public void setRelayIp(String relayIp) {
		set("relayIp",  relayIp);
	}

	public String getUserId() {
		return getString("userId");
	}

	public void setUserId(String userId) {
		set("userId", userId);
	}

	public String getLoginpid() {
		return getString("loginpid");
	}

	public void setLoginpid(String loginpid) {
		set("loginpid", loginpid);
	}

	public String getFortId() {
		return getString("fortId");
	}

	public void setFortId(String fortId) {
		set("fortId", fortId);
	}
}
