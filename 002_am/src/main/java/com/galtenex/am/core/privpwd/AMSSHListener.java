package com.galtenex.am.core.privpwd;

import com.jscape.inet.ssh.SshConnectedEvent;
import com.jscape.inet.ssh.SshDataReceivedEvent;
import com.jscape.inet.ssh.SshDisconnectedEvent;
import com.jscape.inet.ssh.SshListener;

import org.apache.log4j.Logger;

/**
 * SSH listener that keeps what the server sends: the connected message, and every text received
 * in a message buffer until clearMessageBuffer is called.
 */
public class AMSSHListener implements SshListener {

	static Logger logger = Logger.getLogger(AMSSHListener.class);
	/**
	 * Empty until the connected event, so the getter never returns null.
	 */
	private String connectedMessage = "";
	/**
	 * StringBuffer synchronizes its methods, so event-thread appends and caller reads do not
	 * interleave. The buffer grows until it is cleared.
	 */
	private StringBuffer messageBuffer = new StringBuffer();

	@Override
	public void connected(SshConnectedEvent event) {
		connectedMessage = "Connected to " + event.getHost();
		logger.debug(connectedMessage);
	}

	@Override
	public void dataReceived(SshDataReceivedEvent event) {
		messageBuffer.append(event.getData());
	}

	@Override
	public void disconnected(SshDisconnectedEvent event) {
		logger.debug("Disconnected from " + event.getHost());
	}

	public String getConnectedMessage() {
		return connectedMessage;
	}

	public String getMessageBuffer() {
		return messageBuffer.toString();
	}

	public void clearMessageBuffer() {
		// Empties the buffer but keeps its capacity for the next reads.
		messageBuffer.setLength(0);
	}
}
