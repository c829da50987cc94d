/*
 * Turns reported events into notifications by looking up event notification policies in the cached
 * object repository and running their tasks. The constructor registers this object on the event
 * service, so eventReported receives events and hands them to invokeNotificationTasks. An event
 * that names a policy id runs at most that policy; otherwise each enabled policy whose filter
 * matches is run. Tasks are created with this object as their notifier, which exposes getDeliverer
 * and getMessageFactory for resolving handlers by id.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DefaultEventNotifier implements IEventNotifier, IEventListener {
	private final static Logger log = LogManager.getLogger(DefaultEventNotifier.class);

	private final IServerContext serverContext;

	/**
	 * serverContext is assigned before the listener is registered, so an event delivered right
	 * after registration already finds it set.
	 */
	public DefaultEventNotifier(IServerContext serverContext, Map<String, String> params) {
		this.serverContext = serverContext;
		
		// Ensure that received events are sent to event notifier. 
		serverContext.getEventService().addEventListener(null, this);
	}
	
	public IDeliveryChannelHandler getDeliverer(String id) {
		// Never returns null; a missing delivery channel handler becomes a JavaRuntimeException
		// naming the id.
		IDeliveryChannelHandler deliverer = (IDeliveryChannelHandler)serverContext.getModuleHandler(ObjectClass.DeliveryChannel, id);
		if (deliverer == null) {
			throw new SystemException.JavaRuntimeException("Cannot get Deliverer, delivery channel id=" + id);
		}
		return deliverer;
	}

	public IMessageFactory getMessageFactory(String id) {
		IMessageFactory factory = (IMessageFactory)serverContext.getModuleHandler(ObjectClass.MessageTemplate, id);
		if (factory == null) {
			throw new SystemException.JavaRuntimeException("Cannot get Message Factory, message template id=" + id);
		}
		return factory;
	}
	
	/**
	 * Collects tasks in a HashSet, so tasks equal under EventNotificationTask's equals are run
	 * once per event.
	 */
	private Set<EventNotificationTask> getEventNotificationTasks(
			EventCategoryTO category, EventTypeTO type, String resultStatus, String resultCode, String extResultCode) {
		Set<EventNotificationTask> tasks = new HashSet<EventNotificationTask>();
		// Scans every cached policy UUID, so cost grows with the number of policies on each event.
		Set<String> policyUUIDs = serverContext.getCachedObjectRepository().getUUIDList(ObjectClass.EventNotificationPolicy, null);
		
		for (String policyUUID : policyUUIDs) {
			// The null check skips UUIDs whose object is no longer in the cache.
			EventNotificationPolicy pol = (EventNotificationPolicy)serverContext.getCachedObjectRepository().getObjectByUUID(policyUUID);
			// Matching here covers category, type and the result status, code and extended code
			// together.
			if (pol != null && pol.isEnabled() && pol.isApplicable(EventCategoryTypePair.valueOf(category, type, EventCategoryResultStatusCodeExtCode.valueOf(resultStatus, resultCode, extResultCode)))) {
				tasks.add(pol.getNotificationTask(serverContext, this));
			}
		}
		return tasks;
	}

	
	/**
	 * Returns null for a null id, an unknown id, a disabled policy, or a policy whose category/type
	 * filter does not match. All but the first case are logged at info.
	 */
	public EventNotificationTask getEventNotificationTask(String id, EventCategoryTO category, EventTypeTO type) {
		if (id == null) {
			return null;
		}
		// Looked up by id rather than UUID, through the interface type.
		IEventNotificationPolicy pol = (IEventNotificationPolicy)serverContext.getCachedObjectRepository().getObjectById(ObjectClass.EventNotificationPolicy, id, null);
		if (pol == null) {
			log.info("Cannot find notification policy with id=" + id + ". No notification is run");
			return null;
		}
		if (!pol.isEnabled()) {
			log.info("Found notification policy with id=" + id + ", but the event notification policy is disabled");
			return null;
		}
		// This overload matches on category and type only and ignores result fields, unlike the
		// six-argument overload below.
		if (pol.isApplicable(EventCategoryTypePair.valueOf(category, type))) {
			return pol.getNotificationTask(serverContext, this);
		}
		log.info("Found notification policy with id=" + id + ", but its event type filter does not match the reported event type");
		return null;
	}
	
	/**
	 * Same checks as the three-argument overload, but the filter also sees result status, code and
	 * extended code; invokeNotificationTasks uses this one.
	 */
	public EventNotificationTask getEventNotificationTask(String id, 
			EventCategoryTO category, EventTypeTO type, String resultStatus, String resultCode, String extResultCode) {
		if (id == null) {
			return null;
		}
		IEventNotificationPolicy pol = (IEventNotificationPolicy)serverContext.getCachedObjectRepository().getObjectById(ObjectClass.EventNotificationPolicy, id, null);
		if (pol == null) {
			log.info("Cannot find notification policy with id=" + id + ". No notification is run");
			return null;
		}
		if (!pol.isEnabled()) {
			log.info("Found notification policy with id=" + id + ", but the event notification policy is disabled");
			return null;
		}
		if (pol.isApplicable(EventCategoryTypePair.valueOf(category, type, EventCategoryResultStatusCodeExtCode.valueOf(resultStatus, resultCode, extResultCode)))) {
			return pol.getNotificationTask(serverContext, this);
		}
		log.info("Found notification policy with id=" + id + ", but its event type filter does not match the reported event type");
		return null;
	}
	
	/**
	 * Returns null when the UUID is unknown, names an object of another class, or names a disabled
	 * policy; no applicability check is made and nothing is logged.
	 */
	public EventNotificationTask getEventNotificationTaskByUUID(String uuid) {
		if (uuid == null) {
			return null;
		}
		IBaseObject pol = serverContext.getCachedObjectRepository().getObjectByUUID(uuid);
		if (pol == null || ObjectClass.EventNotificationPolicy != pol.getObjectClass()) {
			return null;
		}
		if (pol.isEnabled()) {
			return ((IEventNotificationPolicy)pol).getNotificationTask(serverContext, this);
		}
		return null;
	}
	
	public MessageDeliveryResult createAndSendMessage(String templateId, String deliveryChannelId, IMessageContext messageContext) {
		return EventNotificationTask.sendMessageWithTemplate(this, messageContext, templateId, deliveryChannelId);
	}

	/**
	 * Listener callback; runs on whatever thread the event service uses to deliver the event.
	 */
	public void eventReported(IEvent event) {
		invokeNotificationTasks(event);
	}

	private void invokeNotificationTasks(IEvent event) {
		String notificationId = event.getEventNotificationId();
		// When no policy id is set, the event is broadcast to every matching policy.
		if (TypeUtil.stringEmpty(notificationId, true)) {
			// No notification policy id is specified in the event. Invoke all possible notification tasks
			Set<EventNotificationTask> tasks = getEventNotificationTasks(event.getCategory(), event.getType(), event.getResult().getEnumValue(), event.getResultCode(), event.getExtendedResultCode());
			if (log.isDebugEnabled() && !tasks.isEmpty()) {
				log.debug(tasks.size() + " tasks found for event=" + event);
			}
			for(EventNotificationTask task : tasks) {
				// Each task gets its own MessageContext holding the event; an exception from one
				// task propagates and stops the remaining ones.
				task.createAndSendMessage(new MessageContext().setEvent(event));
			}
		} else {
			// If notification policy id is specified, only run the identified notification policy
			if (log.isDebugEnabled()) {
				log.debug("Notification policy id is specified in the event; thus invoke only notification task with policy id=" + notificationId);
			}
			// An explicitly named policy must still be enabled and match the event's category,
			// type and result fields; otherwise nothing is sent and the reason is logged at info.
			EventNotificationTask selectedTask = getEventNotificationTask(notificationId, event.getCategory(), event.getType(), event.getResult().getEnumValue(), event.getResultCode(), event.getExtendedResultCode());
			if (selectedTask != null) {
				log.info("Invoke notification policy with id=" + notificationId + " " + event + ", task=" + selectedTask);
				selectedTask.createAndSendMessage(new MessageContext().setEvent(event));
			}
		}
	}
}
