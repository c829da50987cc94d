// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.ssh.SshConnectedEvent): passed to
// SshListener.connected(); the source is the SshSession.
package com.jscape.inet.ssh;

import java.util.EventObject;

public class SshConnectedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String host;

	public SshConnectedEvent(Object source, String host) {
		super(source);
		this.host = host;
	}

	public String getHost() {
		return host;
	}
}
