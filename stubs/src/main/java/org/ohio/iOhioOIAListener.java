// Stand-in for the OHIO host-access interfaces (org.ohio, Open Host Interface Objects): told
// when the operator information area changes.
package org.ohio;

public interface iOhioOIAListener {

	void onOIAChanged(iOhioOIA oia);
}
