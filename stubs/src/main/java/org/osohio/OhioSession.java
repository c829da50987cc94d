// Stand-in for the open-source OHIO implementation (org.osohio): a session opened by
// OhioManager. No TN5250 terminal is emulated, so connect() fails and the screen stays blank.
package org.osohio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ohio.iOhioScreen;
import org.ohio.iOhioSession;
import org.ohio.iOhioSessionListener;

public class OhioSession implements iOhioSession {

	private final String host;
	private final String port;
	private final OhioScreen screen;
	/**
	 * Kept but never called: no session here connects or disconnects.
	 */
	private final List<iOhioSessionListener> listeners = new CopyOnWriteArrayList<iOhioSessionListener>();

	OhioSession(String host, String port, String sessionName) {
		this.host = host;
		this.port = port;
		this.screen = new OhioScreen(sessionName);
	}

	@Override
	public void addSessionListener(iOhioSessionListener listener) {
		listeners.add(listener);
	}

	@Override
	public iOhioScreen getScreen() {
		return screen;
	}

	@Override
	public void connect() {
		throw new IllegalStateException("Cannot connect to TN5250 host " + host + ":" + port
				+ ", no 5250 terminal emulation is available");
	}

	/** Nothing is connected, so there is nothing to release. */
	@Override
	public void disconnect() {
	}
}
