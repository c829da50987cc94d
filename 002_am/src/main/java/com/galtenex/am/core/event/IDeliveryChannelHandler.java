package com.galtenex.am.core.event;

import com.galtenex.am.core.IModuleHandler;

/**
 * Handler for a delivery channel type; one send call delivers one message and reports the outcome.
 */
public interface IDeliveryChannelHandler extends IModuleHandler
{
   /**
    * Sends the message in the messageContext to the destination.
    * 
    * @param messageContext messageContext.
    * @return MessageDeliveryResult as result of the call.
    */
   public MessageDeliveryResult send (IMessageContext messageContext) throws Exception;
}
