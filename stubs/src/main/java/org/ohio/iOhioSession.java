// Stand-in for the OHIO host-access interfaces (org.ohio, Open Host Interface Objects): a
// session to a host.
package org.ohio;

public interface iOhioSession {

	void addSessionListener(iOhioSessionListener listener);

	iOhioScreen getScreen();

	void connect();

	void disconnect();
}
