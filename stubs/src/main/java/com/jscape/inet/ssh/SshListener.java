// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.ssh.SshListener): told of the events
// of an SshSession it was added to.
package com.jscape.inet.ssh;

import java.util.EventListener;

public interface SshListener extends EventListener {

	/** The server accepted the login; the shell is being opened. */
	void connected(SshConnectedEvent event);

	/** Text arrived from the remote shell. */
	void dataReceived(SshDataReceivedEvent event);

	/** The shell or the connection ended. */
	void disconnected(SshDisconnectedEvent event);
}
