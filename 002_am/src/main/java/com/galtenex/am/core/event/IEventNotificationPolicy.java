/*
 * Describes a notification policy made up of a list of event category and type pairs, three
 * message template slots and three delivery channel slots, each kept as a named attribute. The
 * constants define the data type of each attribute and, for the template and channel slots, which
 * object class a value may reference. The numbered getters and setters work on single slots, while
 * getTemplates and getDeliveryChannels return lists. isApplicable tests one category and type pair
 * against the policy, and getNotificationTask returns an EventNotificationTask for a given server
 * context and default notifier.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.List;
import java.util.Map;

public interface IEventNotificationPolicy extends IPolicy, IEditableBaseObject {
	public static final String _ATTR_EventCategoryType = "_EventCategoryType";

	public static final String _ATTR_Template1 = "_Template1";

	public static final String _ATTR_Template2 = "_Template2";

	public static final String _ATTR_Template3 = "_Template3";

	public static final String _ATTR_DeliveryChannel1 = "_DeliveryChannel1";

	public static final String _ATTR_DeliveryChannel2 = "_DeliveryChannel2";

	public static final String _ATTR_DeliveryChannel3 = "_DeliveryChannel3";

	/**
	 * The category and type list is MULTISTRING, so it holds several values in one attribute. The
	 * fourth constructor argument is true only here, for the first template and for the first
	 * channel.
	 */
	public static final AttributeDefinition _DEF_EventCategoryType = new AttributeDefinition(_ATTR_EventCategoryType,
			AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true);

	/**
	 * Template slots are BASEOBJECT attributes whose allowed choices are limited to the
	 * MessageTemplate object class.
	 */
	public static final AttributeDefinition _DEF_Template1 = new AttributeDefinition(_ATTR_Template1,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.MessageTemplate);

	public static final AttributeDefinition _DEF_Template2 = new AttributeDefinition(_ATTR_Template2,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.MessageTemplate);

	public static final AttributeDefinition _DEF_Template3 = new AttributeDefinition(_ATTR_Template3,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.MessageTemplate);

	/**
	 * Channel slots are BASEOBJECT attributes whose allowed choices are limited to the
	 * DeliveryChannel object class.
	 */
	public static final AttributeDefinition _DEF_DeliveryChannel1 = new AttributeDefinition(_ATTR_DeliveryChannel1,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.DeliveryChannel);

	public static final AttributeDefinition _DEF_DeliveryChannel2 = new AttributeDefinition(_ATTR_DeliveryChannel2,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.DeliveryChannel);

	public static final AttributeDefinition _DEF_DeliveryChannel3 = new AttributeDefinition(_ATTR_DeliveryChannel3,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.DeliveryChannel);

	/**
	 * Lists all seven definitions. It must follow them, and the map must follow it, because
	 * interface fields are initialized in textual order and Java rejects forward references to
	 * them by simple name.
	 */
	static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {_DEF_EventCategoryType, _DEF_Template1, _DEF_Template2,
			_DEF_Template3, _DEF_DeliveryChannel1, _DEF_DeliveryChannel2, _DEF_DeliveryChannel3 };

	static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public List<EventCategoryTypePair> getEventCategoryTypes();

	/**
	 * Overloaded to take either a List or an array of pairs.
	 */
	public void setEventCategoryTypes(List<EventCategoryTypePair> eventCategoryTypes);

	public void setEventCategoryTypes(EventCategoryTypePair[] eventCategoryTypes);

	public IMessageTemplate getTemplate1();

	public IMessageTemplate getTemplate2();

	public IMessageTemplate getTemplate3();

	public void setTemplate1(IMessageTemplate template1);

	public void setTemplate2(IMessageTemplate template2);

	public void setTemplate3(IMessageTemplate template3);

	public List<IMessageTemplate> getTemplates();

	public IDeliveryChannel getDeliveryChannel1();

	public IDeliveryChannel getDeliveryChannel2();

	public IDeliveryChannel getDeliveryChannel3();

	public void setDeliveryChannel1(IDeliveryChannel deliveryChannel1);

	public void setDeliveryChannel2(IDeliveryChannel deliveryChannel2);

	public void setDeliveryChannel3(IDeliveryChannel deliveryChannel3);

	public List<IDeliveryChannel> getDeliveryChannels();

	/**
	 * Tests a single category and type pair against this policy.
	 */
	public boolean isApplicable(EventCategoryTypePair categoryAndType);

	public EventNotificationTask getNotificationTask(IServerContext serverContext,
			DefaultEventNotifier defaultEventNotifier);
}
