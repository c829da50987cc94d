// Stand-in for JSCAPE Secure iNet Factory (com.jscape.inet.ssh.SshException): thrown when an SSH
// session cannot connect, log in or get the expected prompt.
package com.jscape.inet.ssh;

public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String message) {
		super(message);
	}

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}
}
