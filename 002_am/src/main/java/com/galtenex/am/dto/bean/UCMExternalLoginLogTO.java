/*
 * Bean for one external login record, together with the sessions opened under it. A
 * UCMExternalSessionLogTO can point back to a record like this through its loginLog field, and
 * then reports this record's loginId and userId in place of its own. So changing those values here
 * also changes what every linked session returns. Fields from loginId to fortId carry @Property;
 * totalRow and sessionLog do not.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;
import java.util.Set;

public class UCMExternalLoginLogTO implements ITransferObject {
	private static final long serialVersionUID = 1L;

	@Property
	private String loginId;
	@Property
	private Date beginTime;
	@Property
	private Date endTime;
	@Property
	private String clientIp;
	@Property
	private int clientPort;
	@Property
	private String failCause;
	/**
	 * Kept as a String rather than a boolean; this class does not limit its values.
	 */
	@Property
	private String isOk;
	@Property
	private String type;
	@Property
	private String relayIp;
	@Property
	private String userId;
	@Property
	private String loginpid;
	@Property
	private String fortId;

	/**
	 * A count set by the caller; it defaults to 0 and is not part of toString.
	 */
	private int totalRow;
	/**
	 * UCMExternalSessionLogTO does not override equals or hashCode, so this set tells its elements
	 * apart by identity and can hold two sessions with the same field values.
	 */
	private Set<UCMExternalSessionLogTO> sessionLog;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public String getFailCause() {
		return failCause;
	}

	public void setFailCause(String failCause) {
		this.failCause = failCause;
	}

	public String getIsOk() {
		return isOk;
	}

	public void setIsOk(String isOk) {
		this.isOk = isOk;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getLoginpid() {
		return loginpid;
	}

	public void setLoginpid(String loginpid) {
		this.loginpid = loginpid;
	}

	public String getFortId() {
		return fortId;
	}

	public void setFortId(String fortId) {
		this.fortId = fortId;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	public Set<UCMExternalSessionLogTO> getSessionLog() {
		return sessionLog;
	}

	/**
	 * Stores the caller's set reference directly, so later changes to that set are seen through
	 * getSessionLog.
	 */
	public void setSessionLog(Set<UCMExternalSessionLogTO> sessionLog) {
		this.sessionLog = sessionLog;
	}

	@Override
	public String toString() {
		String str = "{";
		str += "LoginId:" + getLoginId() + ", ";
		str += "BeginTime:" + getBeginTime() + ", ";
		str += "EndTime:" + getEndTime() + ", ";
		str += "ClientIp:" + getClientIp() + ", ";
		str += "ClientPort:" + getClientPort() + ", ";
		str += "FailCause:" + getFailCause() + ", ";
		str += "IsOk:" + getIsOk() + ", ";
		str += "Type:" + getType() + ", ";
		str += "RelayIp:" + getRelayIp() + ", ";
		str += "UserId:" + getUserId() + ", ";
		str += "LoginPid:" + getLoginpid() + ", ";
		str += "FortId:" + getFortId();
		str += "}";
		return str;
	}
}
