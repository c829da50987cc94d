/*
 * Screen info view that also lets callers replace the raw info string.
 */
package com.galtenex.am.core.esso;

public interface IEditableScreenInfo extends IESSOScreenInfo {
	void setInfo(String info);
}
