/*
 * Counter that hands out long ids through getAndIncrement, and can be stopped.
 */
package com.galtenex.am.core.event;

public interface IEventIdCounter {
	long getAndIncrement();

	void stop();
}
