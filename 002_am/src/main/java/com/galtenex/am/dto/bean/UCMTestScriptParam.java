/*
 * Holds the settings for a scripted connection test against a host: address, port and timeout, the
 * prompt strings expected at login and at the shell, a command terminator, a role-switch command
 * with its own password prompt, and two sets of credentials. It carries no logic. Every accessor
 * reads or writes one field as given, without checks, so each field stays null until a caller sets
 * it. As an ITransferObject with a fixed serialVersionUID it travels as a value object, and its
 * two secrets are held as Password objects rather than plain strings.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;

public class UCMTestScriptParam implements ITransferObject {
	private static final long serialVersionUID = 1L;

	private String host;

	/**
	 * Boxed Integer, so an unset port stays null rather than defaulting to 0; the timeout below
	 * works the same way.
	 */
	private Integer port;

	private Integer timeout;

	private String  loginUsernamePrompt;

	private String  loginPasswordPrompt;

	private String  commandTerminator;

	private String  shellPrompt;

	private String  suShellPrompt;

	private String  switchRoleCommand;

	private String  switchRolePasswordPrompt;

	/**
	 * The test user and its password form one credential pair, and superuserId with
	 * superuserPassword form a second. The setters do not tie the halves of a pair together, so
	 * callers must set both.
	 */
	private String  testConnectionUser;

	private Password  testConnectionPassword;
	
	private String  superuserId;
	private Password  superuserPassword;
	
	
	public String getHost() {
		return host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
	
	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLoginUsernamePrompt() {
		return loginUsernamePrompt;
	}

	public void setLoginUsernamePrompt(String loginUsernamePrompt) {
		this.loginUsernamePrompt = loginUsernamePrompt;
	}

	public String getLoginPasswordPrompt() {
		return loginPasswordPrompt;
	}

	public void setLoginPasswordPrompt(String loginPasswordPrompt) {
		this.loginPasswordPrompt = loginPasswordPrompt;
	}

	public String getCommandTerminator() {
		return commandTerminator;
	}

	public void setCommandTerminator(String commandTerminator) {
		this.commandTerminator = commandTerminator;
	}

	public String getShellPrompt() {
		return shellPrompt;
	}

	public void setShellPrompt(String shellPrompt) {
		this.shellPrompt = shellPrompt;
	}

	public String getSuShellPrompt() {
		return suShellPrompt;
	}

	public void setSuShellPrompt(String suShellPrompt) {
		this.suShellPrompt = suShellPrompt;
	}

	public String getSwitchRoleCommand() {
		return switchRoleCommand;
	}

	public void setSwitchRoleCommand(String switchRoleCommand) {
		this.switchRoleCommand = switchRoleCommand;
	}

	public String getSwitchRolePasswordPrompt() {
		return switchRolePasswordPrompt;
	}

	public void setSwitchRolePasswordPrompt(String switchRolePasswordPrompt) {
		this.switchRolePasswordPrompt = switchRolePasswordPrompt;
	}

	public String getTestConnectionUser() {
		return testConnectionUser;
	}

	public void setTestConnectionUser(String testConnectionUser) {
		this.testConnectionUser = testConnectionUser;
	}

	public Password getTestConnectionPassword() {
		return testConnectionPassword;
	}

	public void setTestConnectionPassword(Password testConnectionPassword) {
		this.testConnectionPassword = testConnectionPassword;
	}

	public Password getSuperuserPassword() {
		return superuserPassword;
	}

	public void setSuperuserPassword(Password superuserPassword) {
		this.superuserPassword = superuserPassword;
	}

	public String getSuperuserId() {
		return superuserId;
	}

	public void setSuperuserId(String superuserId) {
		this.superuserId = superuserId;
	}
	
}
