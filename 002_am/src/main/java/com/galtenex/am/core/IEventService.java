package com.galtenex.am.core;

import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;

/**
 * Interface for event service.
 */
public interface IEventService {

	/**
	 * Register class with interface IEventListener.
	 * @param eventCategoryTypePairs
	 * @param listener class which is implementing IEventListener.
	 */
	public void addEventListener(EventCategoryTypePair[] eventCategoryTypePairs, IEventListener listener);

	/**
	 * Remove class from list of listeners.
	 * @param eventCategoryTypePairs
	 * @param listener class which is implementing IEventListener.
	 * @return true on success, false otherwise.
	 */
	public boolean removeEventListener(EventCategoryTypePair[] eventCategoryTypePairs, IEventListener listener);

	/**
	 * Report the event by the event parameters map.
	 * @param event to report
	 */
	public void reportEvent(IEvent event);
}
