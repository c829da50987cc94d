/*
 * Base consumer thread: it takes items from a shared blocking queue, hands each one to process,
 * and calls finish once it has been stopped and the queue is empty. It opens its own MainService
 * when run begins and closes it however run ends, and any failure ends the thread with a
 * MigrationException.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.serviceapi.MainService;
import com.galtenex.accessmatrix.serviceapi.ServiceFactory;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.server.IServerContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 迁移工作线程基类
 * 
 */
public abstract class AbstractMigrationWorker<V> extends Thread {

	private static final Logger log = LogManager.getLogger(AbstractMigrationWorker.class);

	protected MigrationContext ctx;
	protected IServerContext serverContext;
	protected ServiceFactory sf;
	protected MainService ms;
	protected BlockingQueue<V> buffer;
	/**
	 * Set by done() from the coordinating thread; it is atomic so the worker's loop sees the
	 * change.
	 */
	private AtomicBoolean isStopped = new AtomicBoolean(false);
	protected ISession serverSession;
	protected GenericRepository gr;

	public AbstractMigrationWorker(MigrationContext migrationCtx, BlockingQueue<V> buffer) {
		this.ctx = migrationCtx;
		this.serverContext = migrationCtx.serverContext;
		this.sf = migrationCtx.sf;
		this.buffer = buffer;
		this.serverSession = serverContext.getServerSession();
		this.gr = new GenericRepository();

		// Prefixing the subclass name, for example "GroupWorker-Thread-3", makes log lines
		// traceable to a worker type.
		setName(getClass().getSimpleName() + "-" + getName());
		log.debug("Initialized, instance=" + this + ", threadName=" + getName());
	}

	private V consumeFromBuffer() {
		V value = null;
		try {
			// The 5 second timeout makes the loop recheck the stop flag even when the queue stays
			// empty. After an interrupt the method logs and returns null, and the loop simply
			// continues.
			value = buffer.poll(5000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			log.warn("Interrupted, msg=" + e.getMessage(), e);
		}

		return value;
	}

	@Override
	public void run() {
		ms = Helper.createValidMainService(sf, ctx);
		try {
			// Several workers share one queue, so this worker may see a non-empty queue and then
			// poll null after another worker has taken the last item. That is why null values are
			// skipped below.
			while (!isStopped.get() || !buffer.isEmpty()) {
				V value = consumeFromBuffer();
				if (value != null) {
					process(value);
				}
			}

			log.info("is stopped, finishing...");

			// finish runs only after a normal exit from the loop, not after process has thrown.
			finish();
		} catch (Throwable t) {
			log.error("Exception occured, msg=" + t.getMessage(), t);

			// An existing MigrationException is rethrown as is, so it is not wrapped twice before
			// it reaches the module's uncaught handler.
			if (t instanceof MigrationException) {
				throw (MigrationException) t;
			} else {
				throw new MigrationException("Exception occured, msg=" + t.getMessage(), t);
			}
		} finally {
			Helper.closeMainService(ms);
		}
	}

	public void done() {
		isStopped.set(true);
	}

	protected abstract void process(V value);

	protected abstract void finish();
}
