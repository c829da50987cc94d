// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.telnet.Telnet): the connection settings
// of a TelnetSession.
package com.jscape.inet.telnet;

public class Telnet {

	private final String hostname;
	private final int port;
	private int timeout;

	Telnet(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	/** Connect and prompt timeout in milliseconds, as last given to TelnetSession.connect. */
	public int getTimeout() {
		return timeout;
	}

	void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
