// Stand-in for the OHIO host-access interfaces (org.ohio, Open Host Interface Objects): told
// when a session connects (1) or disconnects (0).
package org.ohio;

public interface iOhioSessionListener {

	void onSessionChanged(int state);
}
