/*
 * Carries the inputs for building a message: the event, an optional pin mailer, the message itself
 * and any extra keyed fields. The typed setters return the context so they can be chained.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.pinmailer.IPinMailer;

import java.util.Map;

public interface IMessageContext {
	/**
	 * These key strings correspond to the typed event, pin mailer and message accessors below.
	 */
	public static final String FIELD_event = "event";

	public static final String FIELD_pinmailer = "pinmailer";

	public static final String FIELD_message = "message";

	public abstract IEvent getEvent();

	public abstract IMessageContext setEvent(IEvent event);

	public abstract IPinMailer getPinMailer();

	public abstract IMessageContext setPinMailer(IPinMailer pinMailer);

	public abstract Object getField(String key);

	public abstract IMessageContext setField(String key, Object obj);

	public abstract String getFieldAsString(String key);

	public abstract Map<String, Object> getFieldsAsMap();

	public abstract String getTemplateIdFromEvent();

	public abstract IMessage getMessage();

	public abstract IMessageContext setMessage(IMessage message);

}
