// Stand-in for the OHIO host-access interfaces (org.ohio, Open Host Interface Objects): the
// presentation space of a session.
package org.ohio;

public interface iOhioScreen {

	iOhioOIA getOIA();

	void addScreenListener(iOhioScreenListener listener);

	/** The implementation's own screen object. */
	Object getVendorObject();
}
