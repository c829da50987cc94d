/*
 * Delivery handler that writes a message's fields to the log rather than sending them anywhere.
 * send turns each field into a "Key=..., value=..." line, logs the lines at info level and returns
 * a result for the same message with status Delivered. initialize keeps no state, so send does not
 * depend on it having run.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.server.IServerContext;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SystemOutDeliverer implements IDeliveryChannelHandler {
	private static final Logger log = LogManager
			.getLogger(SystemOutDeliverer.class);

	public MessageDeliveryResult send(IMessageContext messageContext) {
		StringBuilder sb = new StringBuilder();
		Map<String, Object> map = messageContext.getMessage().getFields();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			sb.append("Key=" + key + ", value=" + map.get(key) + "\n");
		}
		log.info("Send message to SystemOut:\n" + sb.toString());
		return new MessageDeliveryResult(messageContext.getMessage(), null,
				null, "Delivered");
	}

	public void initialize(IServerContext ctx, IBaseObject baseObj) {
	}


}
