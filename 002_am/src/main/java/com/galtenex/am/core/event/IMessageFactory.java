package com.galtenex.am.core.event;

import com.galtenex.am.core.IModuleHandler;

/**
 * Turns a message context into a message; the handler is chosen by the class key.
 */
public interface IMessageFactory extends IModuleHandler {
	public static final String KEY_class = "class";

	public IMessage createNewMessage(IMessageContext msgCx);

	/**
	 * Fills only the recipient lists, leaving subject and body unresolved.
	 */
	public IMessage resolveRecipientsOnly(IMessageContext msgCx);

	public static interface ISummaryProvider {
		/**
		 * Creates a template message where the {@link IMessage#getSummary() } is set.
		 */
		public abstract IMessage resolveSummary(IMessageContext msgCx);
	}
}
