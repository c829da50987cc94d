/*
 * Callback that reports a task's completion percentage together with an arbitrary data object.
 */
package com.galtenex.am.core;

public interface IProgressListener {
	void updateProgress(int completedPercent, Object data);
}
