package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * One command run in an external session. Its user ID and derived IP addresses are taken from the
 * linked session record when one is set.
 */
public class UCMExternalCommandLogTO implements ITransferObject {
	private static final long serialVersionUID = 1L;

	@Property
	private int commandId;
	@Property
	private String command;
	@Property
	private Date beginTime;
	@Property
	private String sessionId;

	private UCMExternalSessionLogTO sessionLog;
	private int totalRow;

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

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public UCMExternalSessionLogTO getSessionLog() {
		return sessionLog;
	}

	public void setSessionLog(UCMExternalSessionLogTO sessionLog) {
		this.sessionLog = sessionLog;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	/**
	 * With no linked session record this returns "" rather than null.
	 */
	public String getUserId() {
		// With a linked record, its own value is returned unchanged, whatever it holds.
		return sessionLog != null ? sessionLog.getUserId() : "";
	}

	/**
	 * Taken from the linked session record; "" without one.
	 */
	public String getUsp4oIp() {
		return sessionLog != null ? sessionLog.getUsp4oIp() : "";
	}

	/**
	 * Taken from the linked session record; "" without one.
	 */
	public String getTargetResourceIp() {
		return sessionLog != null ? sessionLog.getTargetResourceIp() : "";
	}

	@Override
	public String toString() {
		// The output leaves out the session log, the derived getters and totalRow.
		String str = "{";
		str += "CommandId:" + getCommandId() + ", ";
		str += "Command:" + getCommand() + ", ";
		str += "BeginTime:" + getBeginTime() + ", ";
		str += "SessionId:" + getSessionId();
		str += "}";
		return str;
	}
}
