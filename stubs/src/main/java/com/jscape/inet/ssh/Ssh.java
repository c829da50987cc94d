// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.ssh.Ssh): the connection settings of
// an SshSession.
package com.jscape.inet.ssh;

public class Ssh {

	private final String hostname;
	private final int port;
	private int timeout;

	Ssh(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	/** Connect and prompt timeout in milliseconds, as last given to SshSession.connect. */
	public int getTimeout() {
		return timeout;
	}

	void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
