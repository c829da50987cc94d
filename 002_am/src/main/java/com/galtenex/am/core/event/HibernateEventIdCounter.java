/*
 * Hands out increasing event ids for this server. On first use it seeds the counter from the
 * largest Event id stored for this server's id, starting one above it. Until the server is known,
 * callers get the default id 0 and seeding is retried on the next call.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IServer;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HibernateEventIdCounter implements IEventIdCounter {

	private final IServerContext serverContext;

	private volatile AtomicLong counter = null;
	private volatile long defaultEventId = 0;

	public HibernateEventIdCounter(IServerContext serverContext, Map params) {
		this.serverContext = serverContext;
	}

	/**
	 * Double-checked lazy initialisation. The volatile counter field makes the fully seeded
	 * AtomicLong visible to other threads once it is assigned.
	 */
	private void getLastEventId() {
		if (counter == null) {

			synchronized (this) {
				if (counter == null) {
					IServer server = this.serverContext.getCompleteServer();
					if (server != null) {
						Integer serverId = server.getIdInteger();

						List<Number> queryParams = new ArrayList<Number>();
						queryParams.add(serverId);

						List<Number> queryResult;
						try {
							queryResult = this.serverContext.getQueryService().findByQuery(this.serverContext.getServerSession(),
									"select max(id) from Event where serverId=?", queryParams, null);
						}
						catch (Exception e) {
							throw new SystemException.JavaRuntimeException(
									"Failed to query the last event id, serverId=" + server.getId() + ", serverIdInt="
											+ server.getIdInteger() + ", msg=" + e.getMessage(), e);
						}

						AtomicLong newCounter;
						// With no rows, or a null max, the counter starts at 0 and the increment
						// makes the first id 1. If the max is 41, the first id handed out is 42.
						if ((queryResult.size() == 0) || (queryResult.get(0) == null)) {
							newCounter = new AtomicLong(0);
						}
						else {
							newCounter = new AtomicLong(queryResult.get(0).longValue());
						}

						// we need to reserve the last used ID
						newCounter.incrementAndGet();
						counter = newCounter;
					}
				}
			}
		}
	}

	@Override
	public long getAndIncrement() {
		if (this.counter == null) {
			this.getLastEventId();

			// Seeding did nothing because no server is available yet. The default id is returned
			// and the next call tries again.
			if (this.counter == null) {
				return defaultEventId;
			}
		}
		return this.counter.getAndIncrement();
	}

	@Override
	public void stop() {
	}

}
