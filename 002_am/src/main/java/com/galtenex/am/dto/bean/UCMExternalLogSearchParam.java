/*
 * Mutable bean that holds the filter values for a search over external log records: addresses,
 * user, login and session ids, a command, a begin-time range, a result limit and three on/off
 * switches. A caller fills it through the setters and passes it on to the code that runs the
 * query. Nothing here checks the values or how they relate, so empty criteria, a reversed time
 * range or a limit of 0 are all stored as given.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

public class UCMExternalLogSearchParam implements ITransferObject {
	private static final long serialVersionUID = 1L;

	private String clientIp;
	private String relayIp;
	private String userId;
	private String command;
	private String sessionId;
	
	/**
	 * 是否僅 RDP Gateway
	 */
	private boolean rdpGateway = false;
	
	/**
	 * 是否僅 Proxy
	 */
	private boolean proxy = false;
	
	private String loginId;
	/**
	 * The two begin-time bounds are independent and may be null; the bean does not check that
	 * beginTimeFrom comes before beginTimeTo.
	 */
	private Date beginTimeFrom;
	private Date beginTimeTo;
	/**
	 * Primitive int, so it reads 0 until setQueryLimit is called.
	 */
	private int queryLimit;
	/**
	 * 目标IP
	 */
	private String targetResourceIp;
	/**
	 * 是否按照时间段查询
	 */
	private boolean useTimeSegment;
	
	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	public Date getBeginTimeFrom() {
		return beginTimeFrom;
	}
	public void setBeginTimeFrom(Date beginTimeFrom) {
		this.beginTimeFrom = beginTimeFrom;
	}
	public Date getBeginTimeTo() {
		return beginTimeTo;
	}
	public void setBeginTimeTo(Date beginTimeTo) {
		this.beginTimeTo = beginTimeTo;
	}
	public String getClientIp() {
		return clientIp;
	}
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
	public String getRelayIp() {
		return relayIp;
	}
	public void setRelayIp(String relayIp) {
		this.relayIp = relayIp;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public int getQueryLimit() {
		return queryLimit;
	}
	public void setQueryLimit(int queryLimit) {
		this.queryLimit = queryLimit;
	}
	
	public boolean isRdpGateway() {
		return rdpGateway;
	}
	public void setRdpGateway(boolean rdpGateway) {
		this.rdpGateway = rdpGateway;
	}
	public boolean isProxy() {
		return proxy;
	}
	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}
	
	public String getTargetResourceIp() {
		return targetResourceIp;
	}
	public void setTargetResourceIp(String targetResourceIp) {
		this.targetResourceIp = targetResourceIp;
	}
	public boolean isUseTimeSegment() {
		return useTimeSegment;
	}
	public void setUseTimeSegment(boolean useTimeSegment) {
		this.useTimeSegment = useTimeSegment;
	}
	
	/**
	 * Joins the fields into one line such as {LoginId:null, BeginTimeFrom:null, ...}; null values
	 * print as null and dates use Date.toString. rdpGateway and proxy are not included, and the
	 * separator after SessionId and targetResourceIp is a comma with no space.
	 */
	@Override
	public String toString() {
		String str = "{";
		str += "LoginId:" + getLoginId() + ", ";
		str += "BeginTimeFrom:" + getBeginTimeFrom() + ", ";
		str += "BeginTimeTo:" + getBeginTimeTo() + ", ";
		str += "ClientIp:" + getClientIp() + ", ";
		str += "RelayIp:" + getRelayIp() + ", ";
		str += "UserId:" + getUserId() + ", ";
		str += "Command:" + getCommand() + ", ";
		str += "SessionId:" + getSessionId() + ",";
		str += "targetResourceIp:" + getTargetResourceIp()+ ",";
		str += "UseTimeSegment:" + isUseTimeSegment() + ", ";
		str += "QueryLimit:" + getQueryLimit() + "";
		str += "}";
		return str;
	}
}
