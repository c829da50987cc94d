// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.system): the system
// clock.
package com.galtenex.accessmatrix.base.system;

public class Timer {

	/**
	 * The current time in milliseconds since the epoch.
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
