/*
 * Describes one external session log entry as keyed values: session and login ids, begin and end
 * times, port and protocol, screen, communication and monitor log files with MD5 strings, and
 * host, account and work order fields. Port and account id travel as ints through getint and set,
 * the rest as strings or Dates.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class UCMExternalSessionLogTO extends DataTransferObject{

	public UCMExternalSessionLogTO() {
		super();
	}

	public String getSessionId() {
		return getString("sessionId");
	}
	public void setSessionId(String val) {
		set("sessionId", val);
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
	
	/**
	 * Port and accountId are the only numeric keys in this class; callers get a primitive int, so
	 * an absent value cannot show as null.
	 */
	public int getPort() {
		return getint("port");
	}
	public void setPort(int val) {
		set("port", val);
	}
	
	public String getProtocol() {
		return getString("protocol");
	}
	public void setProtocol(String val) {
		set("protocol", val);
	}
	
	public String getScreenFile() {
		return getString("screenFile");
	}
	public void setScreenFile(String val) {
		set("screenFile", val);
	}
	
	public String getScreenType() {
		return getString("screenType");
	}
	public void setScreenType(String val) {
		set("screenType", val);
	}

	public String getPid() {
		return getString("pid");
	}
	public void setPid(String val) {
		set("pid", val);
	}
	
	public int getAccountId() {
		return getint("accountId");
	}
	public void setAccountId(int val) {
		set("accountId", val);
	}
	
	/**
	 * MD5 values are kept as strings beside their files, one key for the communication log and one
	 * for the screen log; moniLogFile has no MD5 key here.
	 */
	public String getCommLogFileMd5() {
		return getString("commLogFileMd5");
	}
	public void setCommLogFileMd5(String val) {
		set("commLogFileMd5", val);
	}
	
	public String getCommLogFile() {
		return getString("commLogFile");
	}
	public void setCommLogFile(String val) {
		set("commLogFile", val);
	}
	
	public String getMoniLogFile() {
		return getString("moniLogFile");
	}
	public void setMoniLogFile(String val) {
		set("moniLogFile", val);
	}
	
	public String getScreenLogFileMd5() {
		return getString("screenLogFileMd5");
	}
	public void setScreenLogFileMd5(String val) {
		set("screenLogFileMd5", val);
	}
	
	public String getOnOffFlag() {
		return getString("onOffFlag");
	}
	public void setOnOffFlag(String val) {
		set("onOffFlag", val);
	}
	
	public String getHostId() {
		return getString("hostId");
	}
	public void setHostId(String val) {
		set("hostId", val);
	}
	public String getWorkOrderNo() {
		return getString("workOrderNo");
	}
	public void setWorkOrderNo(String val) {
		set("workOrderNo", val);
	}
	
	/**
	 * Stored under "loginId", the same key name UCMExternalLoginLogTO uses.
	 */
	public String getLoginId() {
		return getString("loginId");
	}
	public void setLoginId(String val) {
		set("loginId", val);
	}
}
