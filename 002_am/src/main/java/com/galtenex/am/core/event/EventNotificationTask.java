/*
 * Sends the notifications configured in one event notification policy. The constructor turns the
 * policy's templates and delivery channels into index-matched pairs. createAndSendMessage runs
 * each pair through the static sendMessageWithTemplate, which builds the message, delivers it and
 * always fills in a result with the ids and error details. The instance overload then reports that
 * result as a Notification event and caches it in EventRepository under the source event's
 * delivery search key.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Sends notification messages using the message template and delivery channel pairs configured in an event
 * notification policy.
 */
public class EventNotificationTask {

	private static final Logger log = LogManager.getLogger(EventNotificationTask.class);

	public final static EventNotificationTask[] EMPTY = new EventNotificationTask[0];

	public final static String KEY_template = "template";
	public final static String KEY_deliverer = "deliverer";
	public final static String KEY_template_id = "id";
	public final static String KEY_deliverer_id = "id";
	public final static String KEY_events = "events";

	private final IServerContext serverContext;
	private final DefaultEventNotifier eventNotifier;
	private IEventNotificationPolicy policy;

	/**
	 * templates and channels are parallel lists: entry i of each forms one pair. They are only
	 * ever appended together, so their sizes stay equal, and createAndSendMessage depends on that.
	 */
	private List<String> templates = new ArrayList<String>();
	private List<String> channels = new ArrayList<String>();

	public EventNotificationTask(IServerContext serverContext, DefaultEventNotifier eventNotifier,
			IEventNotificationPolicy policy) {
		this.serverContext = serverContext;
		this.eventNotifier = eventNotifier;
		this.policy = policy;

		addTemplatesAndChannels(this.policy.getTemplates(), this.policy.getDeliveryChannels());
	}

	private void addTemplatesAndChannels(List<IMessageTemplate> templates, List<IDeliveryChannel> channels) {
		// Only indexes present in both lists are paired. With 3 templates and 2 channels, the
		// third template is ignored without any log entry.
		for (int i = 0; i < Math.min(templates.size(), channels.size()); i++) {
			IMessageTemplate template = templates.get(i);
			IDeliveryChannel channel = channels.get(i);

			if (template != null) {
				if (channel != null) {
					this.templates.add(template.getId());
					this.channels.add(channel.getId());
					log.debug("Message template - delivery channel pair is added, template=" + template.getId()
							+ ", channel=" + channel.getId() + ", policy=" + policy.getId());
				}
				else {
					log.warn("Cannot add message template - deliver channel pair #" + (i + 1)
							+ ", since channel cannot be found, eventNotificationPolicy=" + policy);
				}
			}
			else {
				// When both template and channel are null, the pair is skipped without a warning.
				if (channel != null) {
					log.warn("Cannot add message template - deliver channel pair #" + (i + 1)
							+ ", since template cannot be found, eventNotificationPolicy=" + policy);
				}
			}
		}
	}

	public MessageDeliveryResult[] createAndSendMessage(IMessageContext messageContext) {

		// Produces one result per stored pair, in pair order. A policy with no valid pairs yields
		// an empty array.
		List<MessageDeliveryResult> results = new ArrayList<MessageDeliveryResult>(templates.size());

		for (int i = 0; i < templates.size(); i++) {

			MessageDeliveryResult r = sendMessageWithTemplate(messageContext, templates.get(i), channels.get(i));
			results.add(r);

		}

		return results.toArray(new MessageDeliveryResult[results.size()]);

	}

	/**
	 * Creates a message from the given template and delivers it through the given delivery channel.
	 * 
	 * @param eventNotifier The notifier providing message factories and delivery channels.
	 * @param messageContext The context used to create the message.
	 * @param templateId The ID of the message template to use.
	 * @param delivererId The ID of the delivery channel to use.
	 * @return MessageDeliveryResult returns the delivery result after sending message.
	 */
	static MessageDeliveryResult sendMessageWithTemplate(IEventNotifier eventNotifier,
			IMessageContext messageContext, String templateId,
			String delivererId) {

		// Declared outside the try blocks so the finally block can attach the message to the
		// result, even when delivery fails.
		IMessage message = null;
		MessageDeliveryResult result = null;
		try {
			// The outer try turns factory lookup or message creation failures into
			// "FailedCreateMsg". The inner try handles send failures as "FailedDelivery", so a
			// delivery error is never relabelled as a creation error.
			try {
				IMessageFactory messageFactory = eventNotifier.getMessageFactory(templateId);

				// look up the delivery channel used to deliver the message
				IDeliveryChannelHandler deliverer = eventNotifier.getDeliverer(delivererId);

				// The guard avoids building the long trace string when trace logging is off.
				if (log.isTraceEnabled()) {
					log.trace("Using delivery channel: " + deliverer.getClass().getName() + "-" + delivererId
							+ ", message factory: " + messageFactory.getClass().getName() + "-" + templateId
							+ ", messageContext=" + messageContext);
				}

				message = messageFactory.createNewMessage(messageContext);
				if (message == null) {
					// something really bad happened
					throw new SystemException.JavaRuntimeException(
							"Failed to create message, message is NULL, templateId=" + templateId + ", messageContext="
									+ messageContext);
				}

				// The deliverer receives only the context, so the message must be stored on it
				// before send is called.
				messageContext.setMessage(message);

				try {
					result = deliverer.send(messageContext);
					// A null from the deliverer is replaced with an empty result, so the finally
					// block always has an object to fill in.
					if (result == null) {
						result = new MessageDeliveryResult();
					}
				}
				catch (Exception e) {
					result = new MessageDeliveryResult();
					result.setStatus("FailedDelivery");
					result.setException(e);
				}
			}
			catch (Exception e) {
				result = new MessageDeliveryResult();
				result.setStatus("FailedCreateMsg");
				result.setException(e);
			}
		}
		finally {

			// The result can only be null here if a Throwable that is not an Exception escaped. In
			// that case the substitute built here gets the ids set, but the throwable keeps
			// propagating once finally ends.
			if (result == null) {
				log.warn("Delivery result should not be NULL at this point; this means someone my throw a different throwable (not Exception)");

				result = new MessageDeliveryResult();
				Exception e = new SystemException.JavaRuntimeException(
						"Delivery result should not be NULL at final; this means someone my throw a differnt throwable (not Exception)");
				result.setException(e);
			}

			result.setDelivererId(delivererId);
			result.setTemplateId(templateId);
			result.setMessage(message);

			// The result message and extended code are taken from the exception only when the
			// deliverer left them blank, so deliverer-supplied values take precedence. Example: a
			// BaseException with code 1234 and an empty extended code gives "1234".
			Exception exc = result.getException();
			if ((exc != null) && TypeUtil.stringEmpty(result.getResultMessage(), true)) {
				result.setResultMessage(exc.getMessage());
			}

			if ((exc != null) && TypeUtil.stringEmpty(result.getExtendedResultCode(), true)) {
				if (exc instanceof BaseException) {
					BaseException et = (BaseException) exc;
					result.setExtendedResultCode(String.valueOf(et.getCode()));
				}
				else if (exc instanceof BaseRuntimeException) {
					BaseRuntimeException dt = (BaseRuntimeException) exc;
					result.setExtendedResultCode(String.valueOf(dt.getCode()));
				}
			}
		}

		// With debug logging on, the stack trace is logged. Otherwise only a one-line info entry
		// with the result is written.
		if (result.getException() != null) {
			if (log.isDebugEnabled()) {
				log.debug("Exception occured when creating or delivering message, result=" + result,
						result.getException());
			}
			else {
				log.info("Exception occured when creating or delivering message, result=" + result);
			}
		}

		return result;
	}

	/**
	 * Creates and delivers a message with the given template and delivery channel, and reports the result as an
	 * event.
	 * 
	 * @param messageContext The context used to create the message.
	 * @param templateId The ID of the message template to use.
	 * @param delivererId The ID of the delivery channel to use.
	 * @return MessageDeliveryResult returns the delivery result after sending message.
	 */
	private MessageDeliveryResult sendMessageWithTemplate(IMessageContext messageContext, String templateId,
			String delivererId) {

		// reportEvent swallows its own failures, so the delivery result is always returned to
		// createAndSendMessage.
		MessageDeliveryResult result = sendMessageWithTemplate(eventNotifier, messageContext, templateId, delivererId);

		reportEvent(messageContext, result);

		return result;
	}

	//
	// -- create event
	//
	private void reportEvent(IMessageContext messageContext, MessageDeliveryResult result) {

		try {

			// The event outcome follows result.isSuccess(): anything other than success is
			// recorded as FAILED.
			EventResult evResult = result.isSuccess() ? EventResult.SUCCESSFUL : EventResult.FAILED;

			IEvent source = messageContext.getEvent();

			// The new event's message is the result message, and its actor list holds only the
			// server session.
			IEvent event = new Event(null, EnumConstant.EventCategoryTO.Event,
					EnumConstant.EventType.Event.Notification, result.getResultMessage(), null, null,
					TypeUtil.listSingleValue(serverContext.getServerSession()));
			// The source event's transaction id ties the notification to the event that triggered
			// it. The target is the policy, and the actor and client fields are copied from the
			// source event.
			event.setTxId(source.getTxId()).setTarget(policy).setResult(evResult)
					.setResultCode(result.getStatus()).setExtendedResultCode(result.getExtendedResultCode())
					.setField("delivererId", result.getDelivererId())
					.setField("templateId", result.getTemplateId())
					.setField("originalEventCategory", source.getCategory())
					.setField("originalEventType", source.getType())
					.setField("realActorId", source.getRealActorId())
					.setField("realActorUserStore", source.getRealActorUserStore())
					.setField("realActorSegmentUUID", source.getRealActorSegmentUUID())
					.setField("realActorSessionId", source.getRealActorSessionId())
					.setField("actorIPAddress", source.getActorIpAddress())
					.setField("clientType", source.getClientType())
					.setField("clientId", source.getClientId())
					.setField("deliverySearchKey", source.getEventDeliveryStatusSearchKey());
			// Custom audit attributes supplied by the deliverer are copied onto the event as extra
			// fields.
			for (String i : result.getCustomAuditAttrNames()) {
				event.setField(i, result.getField(i));
			}
			serverContext.getEventService().reportEvent(event);

			// Caches the result under the same search key stored as "deliverySearchKey", so
			// EventRepository.queryDeliveryResultWithCache can find it without reading the
			// database.
			EventRepository.getInstance()
					.put(source.getEventDeliveryStatusSearchKey(), result);

		}
		catch (Throwable t) {
			// Catching Throwable keeps any reporting or caching failure from reaching the caller.
			// Such failures are only logged.
			log.error("Failed to report event for event notification, msg=" + t.getMessage(), t);
		}

	}

	public String getPolicyId() {
		return policy.getId();
	}

	public long getPolicyVersion() {
		return policy.getVersion();
	}

}
