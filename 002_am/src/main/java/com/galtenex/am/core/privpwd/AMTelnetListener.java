/*
 * Collects what a Telnet session reports: connected stores and logs a "Connected to" line for the
 * host, each dataReceived appends to the buffer, and disconnected only logs.
 */
package com.galtenex.am.core.privpwd;

import com.jscape.inet.telnet.TelnetConnectedEvent;
import com.jscape.inet.telnet.TelnetDataReceivedEvent;
import com.jscape.inet.telnet.TelnetDisconnectedEvent;
import com.jscape.inet.telnet.TelnetListener;

import org.apache.log4j.Logger;

/**
 * Telnet listener that keeps what the host sends: the connected message, and every text received
 * in a message buffer until clearMessageBuffer is called.
 */
public class AMTelnetListener implements TelnetListener {

	static Logger logger = Logger.getLogger(AMTelnetListener.class);
	private String connectedMessage = "";
	/**
	 * A StringBuffer synchronizes each append from the event callbacks and each read from another
	 * thread; the buffer grows until clearMessageBuffer resets its length to zero.
	 */
	private StringBuffer messageBuffer = new StringBuffer();

	@Override
	public void connected(TelnetConnectedEvent event) {
		connectedMessage = "Connected to " + event.getHost();
		logger.debug(connectedMessage);
	}

	@Override
	public void dataReceived(TelnetDataReceivedEvent event) {
		messageBuffer.append(event.getData());
	}

	@Override
	public void disconnected(TelnetDisconnectedEvent event) {
		logger.debug("Disconnected from " + event.getHost());
	}

	public String getConnectedMessage() {
		return connectedMessage;
	}

	public String getMessageBuffer() {
		return messageBuffer.toString();
	}

	public void clearMessageBuffer() {
		messageBuffer.setLength(0);
	}
}
