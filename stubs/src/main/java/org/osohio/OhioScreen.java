// Stand-in for the open-source OHIO implementation (org.osohio): the 24 x 80
// presentation space of an OhioSession. As the session never connects, it stays blank, the
// keyboard stays locked and sending keys fails.
package org.osohio;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ohio.iOhioOIA;
import org.ohio.iOhioPosition;
import org.ohio.iOhioScreen;
import org.ohio.iOhioScreenListener;

public class OhioScreen implements iOhioScreen {

	private static final int ROWS = 24;
	private static final int COLUMNS = 80;

	private final String sessionName;
	private final char[] text = new char[ROWS * COLUMNS];
	private final OhioOIA oia = new OhioOIA(this);
	/**
	 * Listeners are kept but never called: the blank screen never changes, unlike a connected OHIO
	 * screen.
	 */
	private final List<iOhioScreenListener> listeners = new CopyOnWriteArrayList<iOhioScreenListener>();

	OhioScreen(String sessionName) {
		this.sessionName = sessionName;
		Arrays.fill(text, ' ');
	}

	@Override
	public iOhioOIA getOIA() {
		return oia;
	}

	@Override
	public void addScreenListener(iOhioScreenListener listener) {
		listeners.add(listener);
	}

	@Override
	public Object getVendorObject() {
		return this;
	}

	public String getSessionName() {
		return sessionName;
	}

	public int getRows() {
		return ROWS;
	}

	public int getColumns() {
		return COLUMNS;
	}

	/** The whole screen, row after row. */
	public String getString() {
		return new String(text);
	}

	public boolean isKeyboardLocked() {
		return oia.isKeyBoardLocked();
	}

	public void sendKeys(String keys, iOhioPosition position) {
		throw new IllegalStateException("Session " + sessionName + " is not connected");
	}

	/**
	 * Searches the screen for the string from the start position on (direction 0) or back from it
	 * (any other direction) and returns where it begins, or null.
	 */
	public iOhioPosition findString(String target, iOhioPosition start, int length, int direction, boolean ignoreCase) {
		String screen = getString();
		String wanted = target.length() > length ? target.substring(0, length) : target;
		if (ignoreCase) {
			screen = screen.toUpperCase();
			wanted = wanted.toUpperCase();
		}
		int from = (start.getRow() - 1) * COLUMNS + (start.getColumn() - 1);
		int at = direction == 0 ? screen.indexOf(wanted, from) : screen.lastIndexOf(wanted, from);
		return at < 0 ? null : new iOhioPosition(at / COLUMNS + 1, at % COLUMNS + 1);
	}
}
