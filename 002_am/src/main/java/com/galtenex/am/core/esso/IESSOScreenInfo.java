package com.galtenex.am.core.esso;

import com.galtenex.am.core.IBaseObject;

/**
 * Read-only view of a screen's raw information string.
 */
public interface IESSOScreenInfo extends IBaseObject {

	/**
	 * Get the raw information of the screen.
	 * 
	 * @return the screen information
	 */
	String getInfo();
}
