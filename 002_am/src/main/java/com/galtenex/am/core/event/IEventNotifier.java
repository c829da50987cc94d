/*
 * Supplies delivery handlers and message factories by class name and combines the two in
 * createAndSendMessage. DEFAULT_POLICY_ID holds the id string of the default policy.
 */
package com.galtenex.am.core.event;

public interface IEventNotifier {
	static final String DEFAULT_POLICY_ID = "DefaultEventNotificationPolicy";

	public IDeliveryChannelHandler getDeliverer(String handlerClass);

	public IMessageFactory getMessageFactory(String handlerClass);

	/**
	 * Creates a message and sends it directly.
	 */
	public abstract MessageDeliveryResult createAndSendMessage(String messageFactoryClassName,
			String deliveryHandlerClassName, IMessageContext msgCx);
}
