/*
 * Holds one external login log record as keyed values on DataTransferObject: ids, begin and end
 * times, client and relay addresses, outcome fields and user and process ids. Strings and Dates go
 * through getString and getDate, while the client port uses getint and an int set.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class UCMExternalLoginLogTO extends DataTransferObject{

	public UCMExternalLoginLogTO() {
		super();
	}

	public String getLoginId() {
		return getString("loginId");
	}
	public void setLoginId(String val) {
		set("loginId", val);
	}

	public Date getBeginTime() {
		return getDate("beginTime");
	}
	public void setBeginTime(Date val) {
		set("beginTime", val);
	}
	
	public Date getEndTime() {
		return getDate("endTime");
	}
	public void setEndTime(Date val) {
		set("endTime", val);
	}

	public String getClientIp() {
		return getString("clientIp");
	}
	public void setClientIp(String val) {
		set("clientIp", val);
	}

	/**
	 * Returns a primitive int from getint, so a port can never come back as null; the value for a
	 * missing key is decided inside DataTransferObject.
	 */
	public int getClientPort() {
		return getint("clientPort");
	}
	public void setClientPort(int val) {
		set("clientPort", val);
	}

	/**
	 * The outcome is split over the "failCause" and "isOk" keys, both plain strings; the reader
	 * for "isOk" is getI, paired with setIsOk.
	 */
	public String getFailCause() {
		return getString("failCause");
	}
	public void setFailCause(String val) {
		set("failCause", val);
	}

	public String getI() {
		return getString("isOk");
	}
	public void setIsOk(String val) {
		set("isOk", val);
	}

	public String getType() {
		return getString("type");
	}
	public void setType(String val) {
		set("type", val);
	}

	public String getRelayIp() {
		return getString("relayIp");
	}
	public void setRelayIp(String val) {
		set("relayIp", val);
	}

	public String getUserId() {
		return getString("userId");
	}
	public void setUserId(String val) {
		set("userId", val);
	}

	public String getLoginpid() {
		return getString("loginpid");
	}
	public void setLoginpid(String val) {
		set("loginpid", val);
	}

	public String getFortId() {
		return getString("fortId");
	}
	public void setFortId(String val) {
		set("fortId", val);
	}
}
