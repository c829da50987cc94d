/*
 * Adds setters to the read-only message template for recipients, sender, subject and body; each
 * returns the editable template type, so calls can be chained.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IEditableBaseObject;

public interface IEditableMessageTemplate extends IMessageTemplate, IEditableBaseObject {
	IEditableMessageTemplate setRecipientsTo(String to[]);

	IEditableMessageTemplate setRecipientsCc(String cc[]);

	IEditableMessageTemplate setRecipientsBcc(String bcc[]);

	IEditableMessageTemplate setSender(String from);

	IEditableMessageTemplate setSubject(String subject);

	IEditableMessageTemplate setBody(String body);

}
