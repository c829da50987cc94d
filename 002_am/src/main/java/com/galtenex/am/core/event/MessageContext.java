/*
 * Carries the event, message and PIN mailer used to build a notification, stored as fields of
 * FieldBasedObject. setField is overridden so the setters return IMessageContext for chaining.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.FieldBasedObject;
import com.galtenex.am.core.pinmailer.IPinMailer;

public class MessageContext extends FieldBasedObject implements IMessageContext {
	
	public IEvent getEvent() {
		return (IEvent) getField("event");
	}

	public IMessageContext setEvent(IEvent event) {
		return setField("event", event);
	}

	public IPinMailer getPinMailer() {
		return (IPinMailer) getField("pinmailer");
	}
	
	public IMessageContext setPinMailer(IPinMailer pinMailer) {
		return setField("pinmailer", pinMailer);
	}
	
	@Override
	public IMessageContext setField(String fieldName, Object fieldValue) {
		setFieldInternal(fieldName, fieldValue);
		return this;
	}

	/**
	 * Requires an event to be set; otherwise getEvent returns null and this throws
	 * NullPointerException.
	 */
	public String getTemplateIdFromEvent() {
		return getEvent().getEventNotificationId();
	}

	public IMessage getMessage() {
		return (IMessage) getField("message");
	}

	public IMessageContext setMessage(IMessage message) {
		return setField("message", message);
	}
}
