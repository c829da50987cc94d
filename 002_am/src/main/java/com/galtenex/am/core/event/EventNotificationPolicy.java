/*
 * Holds a notification policy as attributes on the Policy base class: three delivery channels,
 * three message templates and a list of event category and type subscriptions, each under a fixed
 * attribute name. Subscriptions are stored as strings and turned back into pairs with
 * EventCategoryTypePair.valueOf(String). isApplicable parses that list once and caches it, and
 * getNotificationTask builds one EventNotificationTask per policy; both use double-checked locking
 * on this object.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventNotificationPolicy extends Policy implements IEventNotificationPolicy {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized and is rebuilt on first use after deserialization;
	 * volatile so the instance assigned inside the synchronized block is visible to threads that
	 * read it without the lock.
	 */
	private transient volatile EventNotificationTask task = null;
	/**
	 * Snapshot taken on the first isApplicable call; later setEventCategoryTypes calls do not
	 * refresh it.
	 */
	private transient volatile List<EventCategoryTypePair> eventTypes = null;

	@Override
	public IDeliveryChannel getDeliveryChannel1() {
		return (IDeliveryChannel)getAttributeBaseObjectValue("_DeliveryChannel1");
	}

	@Override
	public IDeliveryChannel getDeliveryChannel2() {
		return (IDeliveryChannel)getAttributeBaseObjectValue("_DeliveryChannel2");
	}

	@Override
	public IDeliveryChannel getDeliveryChannel3() {
		return (IDeliveryChannel)getAttributeBaseObjectValue("_DeliveryChannel3");
	}

	@Override
	public List<IDeliveryChannel> getDeliveryChannels() {
		// Always three entries in slot order, any of which may be null when that slot is unset.
		List<IDeliveryChannel> list = new ArrayList<IDeliveryChannel>(3);

		list.add(getDeliveryChannel1());
		list.add(getDeliveryChannel2());
		list.add(getDeliveryChannel3());

		return list;
	}

	@Override
	public void setDeliveryChannel1(IDeliveryChannel channel) {
		setAttribute("_DeliveryChannel1", channel);
	}

	@Override
	public void setDeliveryChannel2(IDeliveryChannel channel) {
		setAttribute("_DeliveryChannel2", channel);
	}

	@Override
	public void setDeliveryChannel3(IDeliveryChannel channel) {
		setAttribute("_DeliveryChannel3", channel);
	}

	@Override
	public List<EventCategoryTypePair> getEventCategoryTypes() {
		// Each stored string is parsed, so a string that names an unknown enum constant makes
		// valueOf throw here.
		String[] catTypes = getAttributeStringMultiValues("_EventCategoryType");
		if(catTypes == null) {
			return new ArrayList<EventCategoryTypePair>(0);
		} else {
			List<EventCategoryTypePair> pairs = new ArrayList<EventCategoryTypePair>(catTypes.length);
			for(String catType: catTypes) {
				pairs.add(EventCategoryTypePair.valueOf(catType));
			}

			return pairs;
		}
	}

	@Override
	public void setEventCategoryTypes(List<EventCategoryTypePair> categoryTypePair) {
		// Stored as strings, which getEventCategoryTypes later parses back with
		// EventCategoryTypePair.valueOf(String).
		List<String> catTypes = TypeUtil.toStringList(categoryTypePair);
		setAttribute("_EventCategoryType", catTypes.toArray(new String[catTypes.size()]));
	}

	@Override
	public void setEventCategoryTypes(EventCategoryTypePair[] categoryTypePair) {
		setEventCategoryTypes(Arrays.asList(categoryTypePair));
	}

	@Override
	public IMessageTemplate getTemplate1() {
		return (IMessageTemplate)getAttributeBaseObjectValue("_Template1");
	}

	@Override
	public IMessageTemplate getTemplate2() {
		return (IMessageTemplate)getAttributeBaseObjectValue("_Template2");
	}

	@Override
	public IMessageTemplate getTemplate3() {
		return (IMessageTemplate)getAttributeBaseObjectValue("_Template3");
	}

	@Override
	public List<IMessageTemplate> getTemplates() {
		// Like getDeliveryChannels: three slots in order, each possibly null.
		List<IMessageTemplate> list = new ArrayList<IMessageTemplate>(3);

		list.add(getTemplate1());
		list.add(getTemplate2());
		list.add(getTemplate3());

		return list;
	}

	@Override
	public void setTemplate1(IMessageTemplate template) {
		setAttribute("_Template1", template);
	}

	@Override
	public void setTemplate2(IMessageTemplate template) {
		setAttribute("_Template2", template);
	}

	@Override
	public void setTemplate3(IMessageTemplate template) {
		setAttribute("_Template3", template);
	}

	@Override
	public String getClassName() {
		return this.getClass().getName();
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.EventNotificationPolicy;
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public boolean isApplicable(EventCategoryTypePair eventType) {
		if(eventTypes == null) {
			// The second null check inside the lock stops two racing threads from each building
			// and assigning a list.
			synchronized(this) {
				if(eventTypes == null) {
					List<EventCategoryTypePair> eventTypes = new LinkedList<EventCategoryTypePair>(
							getEventCategoryTypes());
					this.eventTypes = eventTypes;
				}
			}
		}

		// Each stored pair is the receiver, so the rule described on
		// matchWithAdditionalChecking_CurrentObjectPrecedeTarget applies with the policy's pair
		// first; the first match returns true.
		for(EventCategoryTypePair pair: eventTypes) {
			if(pair.matchWithAdditionalChecking_CurrentObjectPrecedeTarget(eventType)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public EventNotificationTask getNotificationTask(IServerContext serverContext, DefaultEventNotifier eventNotifier) {
		// The task is built once from the first serverContext and eventNotifier passed in;
		// arguments given on later calls are ignored.
		if(task == null) {
			synchronized(this) {
				if(task == null) {
					EventNotificationTask task = new EventNotificationTask(serverContext, eventNotifier, this);
					this.task = task;
				}
			}
		}

		return this.task;
	}

}
