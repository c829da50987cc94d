// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.telnet.TelnetSession): a Telnet login
// that answers the login and password prompts, sends commands and reads the output up to a
// prompt. The Telnet protocol work is done by commons-net's TelnetClient.
package com.jscape.inet.telnet;

import com.jscape.inet.PromptReader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class TelnetSession {

	private final Telnet telnet;
	private String shellPrompt;
	private boolean shellPromptRegex;
	private String loginPrompt;
	private boolean loginPromptRegex;
	private String passwordPrompt;
	private boolean passwordPromptRegex;
	/** TelnetClient turns "\n" into the CR LF line end of the Telnet protocol. */
	private String commandTerminator = "\n";
	private final List<TelnetListener> listeners = new CopyOnWriteArrayList<TelnetListener>();

	private TelnetClient client;
	private OutputStream out;
	private PromptReader reader;
	private boolean connectedFired;
	private boolean disconnectedFired;

	public TelnetSession(String host, int port) {
		this.telnet = new Telnet(host, port);
	}

	public Telnet getTelnet() {
		return telnet;
	}

	/** The prompt the shell shows when it is ready for a command, as a literal string. */
	public void setShellPrompt(String shellPrompt) {
		setShellPrompt(shellPrompt, false);
	}

	public void setShellPrompt(String shellPrompt, boolean isRegex) {
		this.shellPrompt = shellPrompt;
		this.shellPromptRegex = isRegex;
	}

	public void setLoginPrompt(String loginPrompt, boolean isRegex) {
		this.loginPrompt = loginPrompt;
		this.loginPromptRegex = isRegex;
	}

	public void setPasswordPrompt(String passwordPrompt, boolean isRegex) {
		this.passwordPrompt = passwordPrompt;
		this.passwordPromptRegex = isRegex;
	}

	/** Appended to every command sent; "\n" unless set. */
	public void setCommandTerminator(String commandTerminator) {
		this.commandTerminator = commandTerminator;
	}

	public void addTelnetListener(TelnetListener listener) {
		listeners.add(listener);
	}

	public void removeTelnetListener(TelnetListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Connects, waits for the login prompt and sends the user, waits for the password prompt and
	 * sends the password, then waits for the shell prompt; a prompt that is not set is skipped. The
	 * timeout (milliseconds, 0 for none) applies to each step.
	 */
	public void connect(String user, String password, int timeout) throws TelnetException {
		telnet.setTimeout(timeout);
		client = new TelnetClient("VT100");
		try {
			client.addOptionHandler(new TerminalTypeOptionHandler("VT100", false, false, true, false));
			client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
			client.addOptionHandler(new EchoOptionHandler(false, false, true, false));
			client.setConnectTimeout(timeout);
			client.connect(telnet.getHostname(), telnet.getPort());
		} catch (IOException | InvalidTelnetOptionException e) {
			throw new TelnetException("Telnet connection to " + telnet.getHostname() + ":" + telnet.getPort() + " failed: " + e.getMessage(), e);
		}
		fireConnected();
		reader = new PromptReader(client.getInputStream(), "telnet " + telnet.getHostname() + ":" + telnet.getPort(),
				this::fireDataReceived, this::fireDisconnected);
		out = client.getOutputStream();
		try {
			if (loginPrompt != null) {
				reader.waitFor(loginPrompt, loginPromptRegex, timeout);
				reader.discard();
				write(user);
			}
			if (passwordPrompt != null) {
				reader.waitFor(passwordPrompt, passwordPromptRegex, timeout);
				reader.discard();
				write(password);
			}
			if (shellPrompt != null)
				reader.waitFor(shellPrompt, shellPromptRegex, timeout);
		} catch (IOException e) {
			throw new TelnetException("Telnet login to " + telnet.getHostname() + ":" + telnet.getPort() + " failed: " + e.getMessage(), e);
		}
	}

	public void disconnect() throws TelnetException {
		try {
			if (client != null && client.isConnected())
				client.disconnect();
		} catch (IOException e) {
			throw new TelnetException("Telnet disconnect from " + telnet.getHostname() + ":" + telnet.getPort() + " failed: " + e.getMessage(), e);
		} finally {
			fireDisconnected();
		}
	}

	/** Sends the command and returns the output up to and including the given prompt. */
	public String sendWait(String command, String prompt, boolean isRegex, int timeout) throws TelnetException {
		try {
			reader().discard();
			write(command);
			return reader.waitFor(prompt, isRegex, timeout);
		} catch (IOException e) {
			throw new TelnetException("Send \"" + command + "\" failed: " + e.getMessage(), e);
		}
	}

	/** Sends the command and returns the output up to and including the shell prompt. */
	public String send(String command, int timeout) throws IOException, TelnetException {
		if (shellPrompt == null)
			throw new TelnetException("No shell prompt set");
		return sendWait(command, shellPrompt, shellPromptRegex, timeout);
	}

	/** Sends the command without waiting for any reply. */
	public void sendNoWait(String command) throws IOException {
		reader().discard();
		write(command);
	}

	private PromptReader reader() throws IOException {
		if (reader == null)
			throw new IOException("Telnet session to " + telnet.getHostname() + ":" + telnet.getPort() + " is not connected");
		return reader;
	}

	private void write(String command) throws IOException {
		out.write((command + (commandTerminator != null ? commandTerminator : "")).getBytes(Charset.defaultCharset()));
		out.flush();
	}

	private synchronized void fireConnected() {
		connectedFired = true;
		TelnetConnectedEvent event = new TelnetConnectedEvent(this, telnet.getHostname());
		for (TelnetListener l : listeners)
			l.connected(event);
	}

	private void fireDataReceived(String data) {
		TelnetDataReceivedEvent event = new TelnetDataReceivedEvent(this, data);
		for (TelnetListener l : listeners)
			l.dataReceived(event);
	}

	private synchronized void fireDisconnected() {
		if (!connectedFired || disconnectedFired)
			return;
		disconnectedFired = true;
		TelnetDisconnectedEvent event = new TelnetDisconnectedEvent(this, telnet.getHostname());
		for (TelnetListener l : listeners)
			l.disconnected(event);
	}
}
