package com.galtenex.am.core;

import com.galtenex.am.core.event.IEvent;

/**
 * Interface for Event Processing Facade, which is based on
 * Facade Design Pattern, hiding the complexity of the system
 * and providing an interface, to which client can use to access the system.
 */
public interface IEventProcessingFacade {
	
	/**
	 * Report the event by the event category, event type, and
	 * parameters map. Event listeners who has registered to the
	 * matching event category and event type combination will
	 * be fired with the event contents.
	 * @param event to be reported to event processing service.
	 */
	public IEvent reportEvent(IEvent event);
}
