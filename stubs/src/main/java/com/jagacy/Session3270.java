// Stand-in for Jagacy TN3270 (com.jagacy.Session3270): a 3270 terminal session to a mainframe.
// This stand-in emulates no 3270 terminal, so open() fails with JagacyException and every screen
// operation on a session that is not open does too; close() and abort() release nothing.
package com.jagacy;

import com.jagacy.util.JagacyException;

public class Session3270 {

	private final String name;
	private final String host;
	private final int port;

	public Session3270(String name, String host, int port) {
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public void open(String terminalName) throws JagacyException {
		throw new JagacyException("Session " + name + ": cannot open a TN3270 session to " + host + ":" + port
				+ ", no 3270 terminal emulation is available");
	}

	public void close() throws JagacyException {
	}

	public void abort() {
	}

	public boolean waitForChange(int timeout) throws JagacyException {
		throw notOpen();
	}

	public boolean waitForUnlock(int timeout) throws JagacyException {
		throw notOpen();
	}

	public String readRow(int row) throws JagacyException {
		throw notOpen();
	}

	public String[] readScreen() throws JagacyException {
		throw notOpen();
	}

	public void writeKey(Key key) throws JagacyException {
		throw notOpen();
	}

	public void writeString(String text) throws JagacyException {
		throw notOpen();
	}

	public void writePosition(int row, int column, String text) throws JagacyException {
		throw notOpen();
	}

	public void writeAfterLabel(String label, String text) throws JagacyException {
		throw notOpen();
	}

	private JagacyException notOpen() {
		return new JagacyException("Session " + name + " to " + host + ":" + port + " is not open");
	}
}
