// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.ssh.SshDisconnectedEvent): passed to
// SshListener.disconnected(); the source is the SshSession.
package com.jscape.inet.ssh;

import java.util.EventObject;

public class SshDisconnectedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String host;

	public SshDisconnectedEvent(Object source, String host) {
		super(source);
		this.host = host;
	}

	public String getHost() {
		return host;
	}
}
