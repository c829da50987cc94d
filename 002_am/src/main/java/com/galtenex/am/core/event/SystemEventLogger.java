/*
 * Event listener that keeps the server context given at construction and is notified through
 * eventReported.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.server.IServerContext;

public class SystemEventLogger implements IEventListener {
	private IServerContext serverContext;

	public SystemEventLogger(IServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public void eventReported(IEvent evt) {
	}
}
