// Stand-in for the OHIO host-access interfaces (org.ohio, Open Host Interface Objects): the
// operator information area of a screen.
package org.ohio;

public interface iOhioOIA {

	/** The implementation's own OIA object. */
	Object getVendorObject();
}
