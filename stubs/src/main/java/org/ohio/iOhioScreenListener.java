// Stand-in for the OHIO host-access interfaces (org.ohio, Open Host Interface Objects): told
// when a part of the screen changes.
package org.ohio;

public interface iOhioScreenListener {

	void onScreenChanged(int what, iOhioPosition start, iOhioPosition end);
}
