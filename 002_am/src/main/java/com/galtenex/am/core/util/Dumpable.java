/*
 * Lets an object return a text dump of itself through getDump.
 */
package com.galtenex.am.core.util;

public interface Dumpable {
	public String getDump();
}
