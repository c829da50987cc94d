/*
 * Runs one migration step as a producer/consumer pipeline. init stores the server context, service
 * factory and configuration and builds a MigrationContext that all threads share. migrate then
 * asks the subclass for producer and worker threads, starts them, and waits for them to end.
 * Producers are joined first, then each worker is told through done() that no more data will come,
 * and only then are the workers joined, so queued items are still processed. Uncaught failures
 * from any thread are collected and rethrown as a MigrationException once all threads have ended,
 * and init must run before migrate.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.serviceapi.ServiceFactory;
import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 迁移模块基类
 * 
 */
public abstract class AbstractMigrationModule implements IMigrationModule {

	private static final Logger log = LogManager.getLogger(AbstractMigrationModule.class);
	protected IServerContext serverContext;
	protected ServiceFactory serviceFactory;
	protected ISession serverSession;
	protected MigrationConfig migrationConf;
	/**
	 * Built in init with this module as its owner, and passed to every producer and worker that
	 * the subclass creates.
	 */
	protected MigrationContext migrationCtx;

	public AbstractMigrationModule() {
	}

	public void init(IServerContext serverContext, ServiceFactory serviceFactory, MigrationConfig migrationConf) {
		this.serverContext = serverContext;
		this.serviceFactory = serviceFactory;
		this.serverSession = serverContext.getServerSession();
		this.migrationConf = migrationConf;
		this.migrationCtx = new MigrationContext(serverContext, serviceFactory, migrationConf, this);
	}

	public void close() {
	}

	public void migrate(Map<String, String> params) {
		try {
			// Both thread counts come from the user section of the configuration, whichever module
			// is running.
			int numOfProducers = migrationConf.getUserConfig().getNumOfProducers();
			int numOfConsumers = migrationConf.getUserConfig().getNumOfWorkerThreads();
			final ProducersMigrationWorkers pc = prepareProducersAndWorkers(numOfProducers, numOfConsumers);

			// Synchronized because the handler runs on whichever thread failed, and several
			// threads may fail at the same time.
			final List<Throwable> workerErrors = Collections.synchronizedList(new ArrayList<Throwable>());
			Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					log.error("Producer or worker failed during migration, thread=" + t, e);
					workerErrors.add(e);
				}
			};
			// 启动生产者并迁移数据
			for (AbstractProducer<?,?> i : pc.producers) {
				// The handler must be set before start, or an exception escaping run would reach
				// only the default handler and this method would not see it.
				i.setUncaughtExceptionHandler(handler);
				i.start();
			}
			for (AbstractMigrationWorker<?> i : pc.consumers) {
				i.setUncaughtExceptionHandler(handler);
				i.start();
			}

			// All producers must finish before done() is called, so workers are never told to stop
			// while data can still arrive.
			for (AbstractProducer<?,?> i : pc.producers) {
				i.join();
			}

			// 生产者生产完数据后进行善后

			// 标记消费者缓冲区将不再接受数据
			for (AbstractMigrationWorker<?> i : pc.consumers) {
				// done() only sets a flag, and a worker keeps polling until its buffer is empty,
				// so items already queued are not lost.
				i.done();
			}
			for (AbstractMigrationWorker<?> i : pc.consumers) {
				i.join();
			}
			if (!workerErrors.isEmpty()) {
				// Only the first recorded failure becomes the cause; the others appear only in the
				// log.
				throw new Exception("Producer or worker failed during migration", workerErrors.get(0));
			}
		} catch (Exception e) {
			log.error("Exception during migration, this=" + this, e);
			// Checked failures, including an InterruptedException from join, leave as the
			// unchecked MigrationException.
			throw new MigrationException("Exception during migration, this=" + this, e);
		}
	}

	/**
	 * Pairs the threads returned by prepareProducersAndWorkers; migrate iterates both collections,
	 * so neither may be null.
	 */
	protected static final class ProducersMigrationWorkers {

		public final Collection<? extends AbstractProducer<?, ?>> producers;
		public final Collection<? extends AbstractMigrationWorker<?>> consumers;

		public ProducersMigrationWorkers(Collection<? extends AbstractProducer<?, ?>> producers, Collection<? extends AbstractMigrationWorker<?>> consumers) {
			this.producers = producers;
			this.consumers = consumers;
		}

	}

	/**
	 * Subclasses create the threads but do not start them, because migrate calls start and a
	 * thread cannot be started twice.
	 */
	protected abstract ProducersMigrationWorkers prepareProducersAndWorkers(int numOfProducers, int numOfConsumers);
}
