package com.galtenex.am.core;

import com.galtenex.am.core.event.IEvent;

/**
 * Interface for CEP Event Listener.
 * This has no method implementation but callback.
 * 
 */
public interface IEventListener {

	/**
	 * Called once for each event reported under a category and type this listener registered for.
	 */
	public void eventReported(IEvent event);

}
