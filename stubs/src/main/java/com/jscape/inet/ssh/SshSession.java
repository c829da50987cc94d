// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.ssh.SshSession): an interactive SSH
// shell that logs in with a password, sends commands and reads the output up to a prompt. The SSH
// work is done by JSch (com.github.mwiede:jsch).
package com.jscape.inet.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.jscape.inet.PromptReader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshSession {

	private final Ssh ssh;
	private final String user;
	private final String password;
	private String shellPrompt;
	private boolean shellPromptRegex;
	private String commandTerminator = "\n";
	private final List<SshListener> listeners = new CopyOnWriteArrayList<SshListener>();

	private Session session;
	private ChannelShell channel;
	private OutputStream out;
	private PromptReader reader;
	private boolean connectedFired;
	private boolean disconnectedFired;

	public SshSession(String host, int port, String user, String password) {
		this.ssh = new Ssh(host, port);
		this.user = user;
		this.password = password;
	}

	public Ssh getSsh() {
		return ssh;
	}

	/** The prompt the shell shows when it is ready for a command, as a literal string. */
	public void setShellPrompt(String shellPrompt) {
		setShellPrompt(shellPrompt, false);
	}

	public void setShellPrompt(String shellPrompt, boolean isRegex) {
		this.shellPrompt = shellPrompt;
		this.shellPromptRegex = isRegex;
	}

	/** Appended to every command sent; "\n" unless set. */
	public void setCommandTerminator(String commandTerminator) {
		this.commandTerminator = commandTerminator;
	}

	public void addSshListener(SshListener listener) {
		listeners.add(listener);
	}

	public void removeSshListener(SshListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Logs in with the password (password or keyboard-interactive authentication), opens a shell
	 * and waits for the shell prompt. The timeout (milliseconds, 0 for none) applies to each step.
	 * Host keys are accepted without a known-hosts check.
	 */
	public void connect(int timeout) throws SshException {
		ssh.setTimeout(timeout);
		try {
			session = new JSch().getSession(user, ssh.getHostname(), ssh.getPort());
			session.setUserInfo(new PasswordUserInfo(password));
			session.setConfig("StrictHostKeyChecking", "no");
			session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
			session.connect(timeout);
		} catch (JSchException e) {
			disconnect();
			throw new SshException("SSH login to " + ssh.getHostname() + ":" + ssh.getPort() + " failed: " + e.getMessage(), e);
		}
		fireConnected();
		try {
			channel = (ChannelShell) session.openChannel("shell");
			channel.setPtyType("vt100");
			reader = new PromptReader(channel.getInputStream(), "ssh " + ssh.getHostname() + ":" + ssh.getPort(),
					this::fireDataReceived, this::fireDisconnected);
			out = channel.getOutputStream();
			channel.connect(timeout);
			if (shellPrompt != null)
				reader.waitFor(shellPrompt, shellPromptRegex, timeout);
		} catch (JSchException | IOException e) {
			disconnect();
			throw new SshException("SSH shell on " + ssh.getHostname() + ":" + ssh.getPort() + " failed: " + e.getMessage(), e);
		}
	}

	public void disconnect() {
		if (channel != null)
			channel.disconnect();
		if (session != null)
			session.disconnect();
		fireDisconnected();
	}

	/** Sends the command and returns the output up to and including the given prompt. */
	public String sendWait(String command, String prompt, boolean isRegex, int timeout) throws SshException {
		try {
			reader().discard();
			write(command);
			return reader.waitFor(prompt, isRegex, timeout);
		} catch (IOException e) {
			throw new SshException("Send \"" + command + "\" failed: " + e.getMessage(), e);
		}
	}

	/** Sends the command and returns the output up to and including the shell prompt. */
	public String send(String command, int timeout) throws SshException {
		if (shellPrompt == null)
			throw new SshException("No shell prompt set");
		return sendWait(command, shellPrompt, shellPromptRegex, timeout);
	}

	/** Sends the command without waiting for any reply. */
	public void sendNoWait(String command) throws IOException {
		reader().discard();
		write(command);
	}

	private PromptReader reader() throws IOException {
		if (reader == null)
			throw new IOException("SSH session to " + ssh.getHostname() + ":" + ssh.getPort() + " is not connected");
		return reader;
	}

	private void write(String command) throws IOException {
		out.write((command + (commandTerminator != null ? commandTerminator : "")).getBytes(Charset.defaultCharset()));
		out.flush();
	}

	private synchronized void fireConnected() {
		connectedFired = true;
		SshConnectedEvent event = new SshConnectedEvent(this, ssh.getHostname());
		for (SshListener l : listeners)
			l.connected(event);
	}

	private void fireDataReceived(String data) {
		SshDataReceivedEvent event = new SshDataReceivedEvent(this, data);
		for (SshListener l : listeners)
			l.dataReceived(event);
	}

	private synchronized void fireDisconnected() {
		if (!connectedFired || disconnectedFired)
			return;
		disconnectedFired = true;
		SshDisconnectedEvent event = new SshDisconnectedEvent(this, ssh.getHostname());
		for (SshListener l : listeners)
			l.disconnected(event);
	}

	/** Answers JSch's password and keyboard-interactive prompts with the session's password. */
	private static class PasswordUserInfo implements UserInfo, UIKeyboardInteractive {

		private final String password;

		PasswordUserInfo(String password) {
			this.password = password;
		}

		@Override
		public String getPassphrase() {
			return null;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassword(String message) {
			return true;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return false;
		}

		@Override
		public boolean promptYesNo(String message) {
			return false;
		}

		@Override
		public void showMessage(String message) {
		}

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt,
				boolean[] echo) {
			String[] answers = new String[prompt.length];
			for (int i = 0; i < prompt.length; i++)
				answers[i] = password;
			return answers;
		}
	}
}
