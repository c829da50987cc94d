package com.galtenex.am.core;

import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;

/**
 * This represent a generic interface of the IDomainEventSingle and IDomainEventGroup. And it is intended to represent the
 * underlying domain event which is fired from the Accounts Domain Services. Generally speaking, all methods declared in
 * this interface have to do with 1. Constructing a complete domain event (generic information, like category, etc) and
 * 2. Convert from domain-based IEvent to the TO EventTO.
 */
public interface IDomainEvent {

	/**
	 * Initialize or update the base event data, which is common across all domain events. This method also implicitly
	 * sets timestamp to the current system time.
	 * 
	 * @param category
	 *            the category of the domain event
	 * @param type
	 *            the type of the domain event
	 * @param primaryObject
	 *            the Accounts object with which the domain event is primarily associated with
	 * @param secondaryObject
	 *            the Accounts object with which the domain event is secondarily associated with
	 * @param result
	 *            the resulting status of the domain event
	 */
	public void setBaseEventInfo(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type, IHasUUID primaryObject,
			IHasUUID secondaryObject, EventResult result);

	/**
	 * Return a domain-based response data content, which represents an implementation of the {@link IEvent#getData()}
	 * method. This content is constructed on the basis of a given core response.
	 * 
	 * @param coreResponse
	 *            the given non-NULL current server-side response. After the composition of a domain-based response
	 *            data, it is expected to POST it to the server side.
	 * @return the domain-based response data content.
	 */
	public IResponse toEventResponseData(IResponse coreResponse);

	/**
	 * Convert this domain event to a non-NULL TO implementation of the {@link IEvent} interface.
	 * 
	 * @param coreResponse
	 *            the core response for the corresponding domain event.
	 * @return non-NULL {@link IEvent} to hold the relevant domain event state.
	 */
	public IEvent toEvent(IResponse coreResponse);

	/**
	 * Set the given in-event occurred throwable.
	 * 
	 * @param throwableToLog
	 *            to be logged with a domain event.
	 */
	public void setBaseException(BaseException throwableToLog);

}
