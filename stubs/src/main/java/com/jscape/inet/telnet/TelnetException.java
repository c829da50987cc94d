// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.telnet.TelnetException): thrown when a
// Telnet session cannot connect, log in, get the expected prompt or close.
package com.jscape.inet.telnet;

public class TelnetException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelnetException(String message) {
		super(message);
	}

	public TelnetException(String message, Throwable cause) {
		super(message, cause);
	}
}
