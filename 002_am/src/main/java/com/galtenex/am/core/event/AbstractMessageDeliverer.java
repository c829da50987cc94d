package com.galtenex.am.core.event;

/**
 * A message deliverer is used to finally deliver the message to the receiver.
 * 
 */
public abstract class AbstractMessageDeliverer {

	/**
	 * Send the given message instance to the destination recipient.
	 * 
	 * @param message
	 *            The message instance to be delivered
	 * @return Result of the sending
	 */
	public abstract MessageDeliveryResult send(IMessage message);
}
