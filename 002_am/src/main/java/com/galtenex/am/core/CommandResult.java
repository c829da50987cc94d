package com.galtenex.am.core;

import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.infra.PersistenceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of executing a command: the command's own fields (such as "response"), the events to
 * report when the command is committed, and the exception the command failed with, if any.
 */
public class CommandResult extends PersistenceResult {

	private static final long serialVersionUID = 1L;

	private static final String FIELD_commandName = "commandName";

	private static final String FIELD_baseException = "baseException";

	@Override
	public CommandResult setField(String name, Object value) {
		// Overridden to narrow the return type, so the setters below can chain on CommandResult.
		super.setField(name, value);
		return this;
	}

	public String getCommandName() {
		return getFieldAsString(FIELD_commandName);
	}

	/**
	 * Keeps the class name of the command.
	 */
	public CommandResult setCommandName(Class<?> commandClass) {
		// The class name, not the Class, is stored, so the field stays a String; null stores a
		// null field.
		return setField(FIELD_commandName, commandClass != null ? commandClass.getName() : null);
	}

	public BaseException getBaseException() {
		return (BaseException) getField(FIELD_baseException);
	}

	public CommandResult setBaseException(BaseException e) {
		return setField(FIELD_baseException, e);
	}

	/**
	 * Adds the event to those reported when the command is committed.
	 */
	public CommandResult addEventToReport(IEvent event) {
		// FIELD_events is inherited; the list is made on the first add and then changed in place.
		List<IEvent> events = getFieldAndCast(FIELD_events);
		if (events == null) {
			events = new ArrayList<IEvent>();
			setField(FIELD_events, events);
		}
		events.add(event);
		return this;
	}

	/**
	 * The events to report, in the order added; empty when there are none.
	 */
	public List<IEvent> getEventsToReport() {
		List<IEvent> events = getFieldAndCast(FIELD_events);
		// A read-only view of the live list, so events added later show through it.
		return events != null ? Collections.unmodifiableList(events) : Collections.<IEvent>emptyList();
	}
}
