// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.telnet.TelnetDataReceivedEvent): passed
// to TelnetListener.dataReceived(); the source is the TelnetSession.
package com.jscape.inet.telnet;

import java.util.EventObject;

public class TelnetDataReceivedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String data;

	public TelnetDataReceivedEvent(Object source, String data) {
		super(source);
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
