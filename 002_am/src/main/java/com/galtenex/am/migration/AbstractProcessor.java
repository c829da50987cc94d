/*
 * Thread that drains a shared key queue in batches of up to five keys. It passes each batch to
 * query to fetch values and hands the result to process. The MainService comes from the caller and
 * is neither created nor closed here.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.serviceapi.MainService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractProcessor<E, V> extends Thread {

	private static final Logger log = LogManager.getLogger(AbstractProcessor.class);

	protected IServerContext serverContext;
	protected MainService ms;
	protected BlockingQueue<E> queryKeys;
	protected ISession serverSession;

	public AbstractProcessor(IServerContext serverContext, MainService ms, BlockingQueue<E> queryKeys) {
		this.serverContext = serverContext;
		this.ms = ms;
		this.queryKeys = queryKeys;
		this.serverSession = serverContext.getServerSession();

		setName(getClass().getSimpleName() + "-" + getName());
		log.debug("Initialized, instance=" + this + ", threadName=" + getName());
	}

	/**
	 * Polls without blocking, so once the queue runs dry it returns fewer keys or none; for
	 * example, 7 keys left give a batch of 5 and then a batch of 2.
	 */
	private Collection<E> getKeys(int numberOfKeys) {
		List<E> keys = new LinkedList<E>();
		for (int i = 0; i < numberOfKeys; ++i) {
			E k = queryKeys.poll();
			if (k == null) {
				break;
			}

			keys.add(k);
		}

		return keys;
	}

	@Override
	public final void run() {
		while (!queryKeys.isEmpty()) {
			Collection<E> keys = getKeys(5);
			Collection<V> data = query(keys);
			process(data);
		}
	}

	protected abstract Collection<V> query(Collection<E> keys);

	protected abstract void process(Collection<V> values);

}
