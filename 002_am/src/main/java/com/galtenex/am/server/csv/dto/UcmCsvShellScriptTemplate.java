/*
 * Holds the settings of one shell-script template. Its id, name and device id are fixed by the
 * constructor, while protocol, timeout, handler list, login and superuser prompts, the switch-user
 * command and the change and reset password scripts are filled in afterwards through setters. Each
 * setter replaces one field without validation, and a field that is never set stays null, or 0 for
 * timeout. toString renders every field as brace-delimited key:value text.
 */
package com.galtenex.am.server.csv.dto;

import java.util.Arrays;

public class UcmCsvShellScriptTemplate {

	/**
	 * id, name and device_id have getters but no setters, so they always return the values given
	 * to the constructor.
	 */
	private String      id;
	private String      name;
	private String      description;
	private String      protocol;
	private String  device_id;
	/**
	 * Stays 0 until setTimeout is called; the class sets no range and states no unit.
	 */
	private int         timeout;
	/**
	 * setTrHandler stores the caller's array by reference and getTrHandler returns that same
	 * array.
	 */
	private String[]    trHandler;
	private String      promptLoginUsername;
	private String      promptLoginPassword;
	private String      shellPrompt;
	private String      commandSwitchUser;
	private String      promptSuperuserPassword;
	private String      shellPromptSuperuser;
	private String      scriptChangePassword;
	private String      scriptResetPassword;



	/**
	 * Only the three identity values are taken here; every other field keeps its default until its
	 * setter is called.
	 */
	public UcmCsvShellScriptTemplate(String id, String name, String device_id){
		this.id = id;
		this.name = name;
		this.device_id = device_id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getDevice_id() {
		return device_id;
	}

	public int getTimeout() {
		return timeout;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public String [] getTrHandler() {
		return trHandler;
	}

	public void setTrHandler(String [] trHandler) {
		this.trHandler = trHandler;
	}

	public String getPromptLoginUsername() {
		return promptLoginUsername;
	}

	public void setPromptLoginUsername(String promptLoginUsername) {
		this.promptLoginUsername = promptLoginUsername;
	}

	public String getPromptLoginPassword() {
		return promptLoginPassword;
	}

	public void setPromptLoginPassword(String promptLoginPassword) {
		this.promptLoginPassword = promptLoginPassword;
	}

	public String getShellPrompt() {
		return shellPrompt;
	}

	public void setShellPrompt(String shellPrompt) {
		this.shellPrompt = shellPrompt;
	}

	public String getCommandSwitchUser() {
		return commandSwitchUser;
	}

	public void setCommandSwitchUser(String commandSwitchUser) {
		this.commandSwitchUser = commandSwitchUser;
	}

	public String getPromptSuperuserPassword() {
		return promptSuperuserPassword;
	}

	public void setPromptSuperuserPassword(String promptSuperuserPassword) {
		this.promptSuperuserPassword = promptSuperuserPassword;
	}

	public String getShellPromptSuperuser() {
		return shellPromptSuperuser;
	}

	public void setShellPromptSuperuser(String shellPromptSuperuser) {
		this.shellPromptSuperuser = shellPromptSuperuser;
	}

	public String getScriptChangePassword() {
		return scriptChangePassword;
	}
	
	public void setScriptChangePassword(String scriptChangePassword) {
		this.scriptChangePassword = scriptChangePassword;	
	}

	public String getScriptResetPassword() {
		return scriptResetPassword;
	}
	
	public void setScriptResetPassword(String scriptResetPassword) {
		this.scriptResetPassword = scriptResetPassword;	
	}

	/**
	 * Concatenates the pairs in a fixed key order, and every pair is followed by a comma,
	 * including the last, so the text ends with ",}". The device_id field is printed under the key
	 * deviceId, and a null field prints as the text null.
	 */
	@Override
	public String toString() {
		String str = "{";
		str += "id:" + getId() + ",";
		str += "name:" + getName() + ",";
		str += "description:" + getDescription() + ",";
		str += "protocol:" + getProtocol() + ",";
		str += "deviceId:" + getDevice_id() + ",";
		str += "timeout:" + getTimeout() + ",";
		// trHandler is the one field given special handling: {"a","b"} prints as trHandler:[a, b],
		// and null prints as an empty value, giving trHandler:, instead of null.
		str += "trHandler:" + (getTrHandler() != null ?  Arrays.asList(getTrHandler()).toString() : "" ) + ",";
		str += "promptLoginUsername:" + getPromptLoginUsername() + ",";
		str += "promptLoginPassword:" + getPromptLoginPassword() + ",";
		str += "shellPrompt:" + getShellPrompt() + ",";
		str += "commandSwitchUser:" + getCommandSwitchUser() + ",";
		str += "promptSuperuserPassword:" + getPromptSuperuserPassword() + ",";
		str += "shellPromptSuperuser:" + getShellPromptSuperuser() + ",";
		str += "scriptChangePassword:" + getScriptChangePassword() + ",";
		str += "scriptResetPassword:" + getScriptResetPassword() + ",";
		str += "}";
		return str;
	}
}
