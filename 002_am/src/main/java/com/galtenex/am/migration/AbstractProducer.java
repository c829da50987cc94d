/*
 * Base producer thread: it calls query again and again until isDone reports true, then offers
 * every returned item to the shared buffer. If an item still cannot be placed after 100 attempts,
 * the producer stops with an exception. Like the worker, it opens its own MainService in run and
 * closes it on exit, and any failure ends the thread with a MigrationException.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.serviceapi.MainService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractProducer<Q,V> extends Thread {

	private static final Logger log = LogManager.getLogger(UserProducer.class);

	private final MigrationContext migrationCtx;
	protected MainService ms;
	protected BlockingQueue<V> buffer;
	/**
	 * Input defined by the subclass; for GroupProducer it is a queue of group ids shared with the
	 * other producers.
	 */
	protected Q queryParams;
	protected ISession serverSession;

	public AbstractProducer(MigrationContext migrationCtx, Q queryParams, BlockingQueue<V> buffer) {
		this.migrationCtx = migrationCtx;
		this.queryParams = queryParams;
		this.buffer = buffer;
		this.serverSession = migrationCtx.serverContext.getServerSession();

		setName(getClass().getSimpleName() + "-" + getName());
		log.debug("Initialized, instance=" + this);
	}

	protected abstract Collection<V> query() throws Exception;

	protected abstract boolean isDone();

	private void putIntoBuffer(Collection<V> values) {
		if (log.isDebugEnabled()) {
			log.debug("Putting into buffer, size=" + values.size());
		}
		int count = 0;
		final int size = values.size();
		for (V i : values) {
			++count;
			boolean timeout = false;
			// Makes up to 100 offer attempts per item; the item counts as timed out only if every
			// attempt fails.
			for (int j = 0; j < 100; ++j) {
				// timeout is still false only before the first attempt, so the trace line is
				// written once per item, not once per retry.
				if (!timeout && log.isTraceEnabled()) {
					log.trace("Putting into buffer, #" + count + " of " + size);
				}
				timeout = !buffer.offer(i);
				if (!timeout) {
					break;
				}

				log.info("Timeout, trial #" + (j + 1));
			}

			if (timeout) {
				// This ends the whole producer and is converted to a MigrationException below; the
				// other producers keep running.
				throw new SystemException.JavaRuntimeException("The buffer is full for too long");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Buffer remaining capacity=" + buffer.remainingCapacity());
		}
	}

	@Override
	public void run() {
		ms = Helper.createValidMainService(migrationCtx.sf, migrationCtx);
		try {
			while (!isDone()) {
				Collection<V> result;
				try {
					result = query();
				} catch (Exception e) {
					// Checked query failures are wrapped so that the outer catch deals with a
					// single path.
					throw new SystemException.JavaRuntimeException("Exception during query, msg=" + e.getMessage(), e);
				}
				// A null result is allowed and simply skipped.
				if (result != null) {
					putIntoBuffer(result);
				}
				// Gives other producers and workers a chance to run between batches.
				Thread.yield();
			}
		} catch (Throwable t) {
			log.error("Exception occured, msg=" + t.getMessage(), t);
			throw new MigrationException("Exception occured, msg=" + t.getMessage(), t);
		} finally {
			Helper.closeMainService(ms);
		}
	}
}
