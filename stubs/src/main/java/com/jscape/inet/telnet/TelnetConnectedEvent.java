// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.telnet.TelnetConnectedEvent): passed to
// TelnetListener.connected(); the source is the TelnetSession.
package com.jscape.inet.telnet;

import java.util.EventObject;

public class TelnetConnectedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String host;

	public TelnetConnectedEvent(Object source, String host) {
		super(source);
		this.host = host;
	}

	public String getHost() {
		return host;
	}
}
