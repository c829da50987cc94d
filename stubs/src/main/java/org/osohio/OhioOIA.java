// Stand-in for the open-source OHIO implementation (org.osohio): the operator
// information area of an OhioScreen. As the session never connects, input stays inhibited by the
// system and the keyboard stays locked.
package org.osohio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ohio.iOhioOIA;
import org.ohio.iOhioOIAListener;
import org.ohio.iOhioScreen;

public class OhioOIA implements iOhioOIA {

	/** getInputInhibited(): input inhibited by the system. */
	private static final int INHIBIT_SYSTEM = 1;

	private final OhioScreen source;
	private final List<iOhioOIAListener> listeners = new CopyOnWriteArrayList<iOhioOIAListener>();

	OhioOIA(OhioScreen source) {
		this.source = source;
	}

	public void addOIAListener(iOhioOIAListener listener) {
		listeners.add(listener);
	}

	@Override
	public Object getVendorObject() {
		return this;
	}

	/** The screen this OIA belongs to. */
	public iOhioScreen getSource() {
		return source;
	}

	/** Which part of the OIA changed last; 0 (input inhibited) as nothing has changed. */
	public int getLevel() {
		return 0;
	}

	public int getInputInhibited() {
		return INHIBIT_SYSTEM;
	}

	public boolean isKeyBoardLocked() {
		return true;
	}
}
