/*
 * Bean for one external session record, with links to its parent login record and its command
 * records. Several getters are derived rather than stored. loginId and userId come from the linked
 * UCMExternalLoginLogTO when one is set. The resource address, the third login-id part and the
 * gateway/proxy flags are parsed from the pipe-separated loginId and sessionId strings. Set
 * loginLog or loginId, and sessionId, before calling those parsing getters.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class UCMExternalSessionLogTO implements ITransferObject {
	private static final long serialVersionUID = 1L;

	@Property
	private String sessionId;
	@Property
	private Date beginTime;
	@Property
	private Date endTime;
	@Property
	private int port;
	@Property
	private String protocol;
	@Property
	private String loginId;
	@Property
	private String screenFile;
	@Property
	private String screenType;
	@Property
	private String pid;
	@Property
	private int accountId;
	@Property
	private String commLogFileMd5;
	@Property
	private String commLogFile;
	@Property
	private String moniLogFile;
	@Property
	private String screenLogFileMd5;
	@Property
	private String onOffFlag;
	@Property
	private String hostId;
	@Property
	private String workOrderNo;

	/**
	 * Optional link to the parent login record; when non-null it overrides the local loginId and
	 * supplies userId.
	 */
	private UCMExternalLoginLogTO loginLog;
	private int totalRow;
	/**
	 * commands and commandLog are two separate collections; nothing here keeps them in step.
	 */
	private List<UCMExternalCommandLogTO> commands;
	private Set<UCMExternalCommandLogTO> commandLog;

	public UCMExternalLoginLogTO getLoginLog() {
		return loginLog;
	}

	public void setLoginLog(UCMExternalLoginLogTO loginLog) {
		this.loginLog = loginLog;
	}

	public String getUserId() {
		// Returns an empty string, not null, when no login record is linked.
		return loginLog != null ? loginLog.getUserId() : "";
	}

	public String getUsp4oIp() {
		String[] arrLogin = getLoginId().split("\\|");
		return arrLogin.length >= 3 ? arrLogin[2] : "";
	}

	public String getTargetResourceIp() {
		if (getSessionId().endsWith("RDP-EAG"))
			return "";
		String[] arrSession = getSessionId().split("\\|");
		return arrSession.length >= 4 ? arrSession[3] : "";
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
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

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getLoginId() {
		// While loginLog is set, setLoginId has no visible effect on this getter.
		return loginLog != null ? loginLog.getLoginId() : loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getScreenFile() {
		return screenFile;
	}

	public void setScreenFile(String screenFile) {
		this.screenFile = screenFile;
	}

	public String getScreenType() {
		return screenType;
	}

	public void setScreenType(String screenType) {
		this.screenType = screenType;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getCommLogFileMd5() {
		return commLogFileMd5;
	}

	public void setCommLogFileMd5(String commLogFileMd5) {
		this.commLogFileMd5 = commLogFileMd5;
	}

	public String getCommLogFile() {
		return commLogFile;
	}

	public void setCommLogFile(String commLogFile) {
		this.commLogFile = commLogFile;
	}

	public String getMoniLogFile() {
		return moniLogFile;
	}

	public void setMoniLogFile(String moniLogFile) {
		this.moniLogFile = moniLogFile;
	}

	public String getScreenLogFileMd5() {
		return screenLogFileMd5;
	}

	public void setScreenLogFileMd5(String screenLogFileMd5) {
		this.screenLogFileMd5 = screenLogFileMd5;
	}

	public String getOnOffFlag() {
		return onOffFlag;
	}

	public void setOnOffFlag(String onOffFlag) {
		this.onOffFlag = onOffFlag;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getWorkOrderNo() {
		return workOrderNo;
	}

	public void setWorkOrderNo(String workOrderNo) {
		this.workOrderNo = workOrderNo;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	public boolean isRdpGateway() {
		// Tests the suffix of the login id, whereas getTargetResourceIp tests the session id; a
		// null login id throws NullPointerException.
		return getLoginId().endsWith("RDP-EAG");
	}

	public boolean isProxy() {
		// Exact negation of isRdpGateway, so every record counts as one or the other.
		return !getLoginId().endsWith("RDP-EAG");
	}

	public List<UCMExternalCommandLogTO> getCommands() {
		return commands;
	}

	public void setCommands(List<UCMExternalCommandLogTO> commands) {
		this.commands = commands;
	}

	public Set<UCMExternalCommandLogTO> getCommandLog() {
		return commandLog;
	}

	public void setCommandLog(Set<UCMExternalCommandLogTO> commandLog) {
		this.commandLog = commandLog;
	}

	/**
	 * Gets UserId through getUserId, so an unlinked record shows an empty UserId. The parsing
	 * getters are not called, so toString still works with a null sessionId.
	 */
	@Override
	public String toString() {
		String str = "{";
		str += "SessionId:" + getSessionId() + ", ";
		str += "BeginTime:" + getBeginTime() + ", ";
		str += "EndTime:" + getEndTime() + ", ";
		str += "Port:" + getPort() + ", ";
		str += "Protocol:" + getProtocol() + ", ";
		str += "LoginId:" + getLoginId() + ", ";
		str += "ScreenFile:" + getScreenFile() + ", ";
		str += "ScreenType:" + getScreenType() + ", ";
		str += "Pid:" + getPid() + ", ";
		str += "AccountId:" + getAccountId() + ", ";
		str += "CommLogFileMd5:" + getCommLogFileMd5() + ", ";
		str += "CommLogFile:" + getCommLogFile() + ", ";
		str += "MoniLogFile:" + getMoniLogFile() + ", ";
		str += "ScreenLogFileMd5:" + getScreenLogFileMd5() + ", ";
		str += "OnOffFlag:" + getOnOffFlag() + ", ";
		str += "HostId:" + getHostId() + ", ";
		str += "WorkOrderNo:" + getWorkOrderNo() + ", ";
		str += "UserId:" + getUserId();
		str += "}";
		return str;
	}
}
