// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.telnet.TelnetListener): told of the
// events of a TelnetSession it was added to.
package com.jscape.inet.telnet;

import java.util.EventListener;

public interface TelnetListener extends EventListener {

	/** The connection to the host is open; the login dialogue follows. */
	void connected(TelnetConnectedEvent event);

	/** Text arrived from the host. */
	void dataReceived(TelnetDataReceivedEvent event);

	/** The connection ended. */
	void disconnected(TelnetDisconnectedEvent event);
}
