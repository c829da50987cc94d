package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * One row of the external (PSM) log: a login, one of its sessions and one of that session's
 * commands. Session and command parts stay unset for a login without them.
 */
public class UCMExternalLogTO implements ITransferObject {
	private static final long serialVersionUID = 1L;

	private String loginId;
	private Date loginBeginTime;
	private Date loginEndTime;
	private String clientIp;
	private int clientPort;
	private String relayIp;
	private String userId;
	private String sessionId;
	private String protocol;
	private int commandId;
	private String command;
	private Date commandBeginTime;
	private int totalRow;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public Date getLoginBeginTime() {
		return loginBeginTime;
	}

	public void setLoginBeginTime(Date loginBeginTime) {
		this.loginBeginTime = loginBeginTime;
	}

	public Date getLoginEndTime() {
		return loginEndTime;
	}

	public void setLoginEndTime(Date loginEndTime) {
		this.loginEndTime = loginEndTime;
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

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getCommandId() {
		return commandId;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Date getCommandBeginTime() {
		return commandBeginTime;
	}

	public void setCommandBeginTime(Date commandBeginTime) {
		this.commandBeginTime = commandBeginTime;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	/**
	 * The PSM address: the third "|" field of the login ID, as in
	 * UCMExternalSessionLogTO.getUsp4oIp; "" when there are fewer fields or no login ID.
	 */
	public String getPsmIp() {
		if (loginId == null)
			return "";
		String[] arrLogin = loginId.split("\\|");
		return arrLogin.length >= 3 ? arrLogin[2] : "";
	}

	/**
	 * The fourth "|" field of the session ID, as in UCMExternalSessionLogTO; "" for RDP-EAG
	 * sessions, when there are fewer fields or no session ID.
	 */
	public String getTargetResourceIp() {
		// The RDP-EAG check runs on the whole ID before splitting, so it applies whatever the
		// field count.
		if (sessionId == null || sessionId.endsWith("RDP-EAG"))
			return "";
		String[] arrSession = sessionId.split("\\|");
		return arrSession.length >= 4 ? arrSession[3] : "";
	}
}
