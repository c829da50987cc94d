// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.ssh.SshDataReceivedEvent): passed to
// SshListener.dataReceived(); the source is the SshSession.
package com.jscape.inet.ssh;

import java.util.EventObject;

public class SshDataReceivedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String data;

	public SshDataReceivedEvent(Object source, String data) {
		super(source);
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
