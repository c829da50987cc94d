package com.galtenex.am.core.esso.task;

import com.galtenex.am.core.privpwd.UCMThreadFactory;
import com.galtenex.am.core.scheduler.IExecutionContext2;
import com.galtenex.am.core.scheduler.ScheduledJob;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Runs preProcess, then process on a fixed thread pool, then postProcess, in that order.
 */
public abstract class ESSOBackgroundTask extends ScheduledJob implements
		IESSOBackgroundTask {

	/** logger. */
	private Logger logger = Logger.getLogger(ESSOBackgroundTask.class);

	@Override
	public void taskRun(IScheduledTask.IExecutionContext context) {
		MethodLogger ml = MethodLogger.enter(logger,
				"ESSOBackgroundTask.taskRun");

		logger.info("Initializing variable");
		AtomicInteger failedObjectsCount = new AtomicInteger(0);

		logger.info("preProcess started");
		// An exception here escapes taskRun, so process and postProcess are skipped.
		preProcess(context.getServerContext());

		logger.info("preProcess successfully");

		AtomicInteger threadCounter = new AtomicInteger(0);
		ExecutorService executorService = Executors.newFixedThreadPool(
				getMaxThreadPool(),
				new UCMThreadFactory(taskGetId() + " Thread Pool",
						threadCounter));

		// Only one job is submitted, so at most one pool thread does work whatever
		// getMaxThreadPool returns.
		Future<?> future = executorService.submit(new Threading(failedObjectsCount));

		// Stops new submissions; the submitted job keeps running until it ends or the timeout
		// passes.
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(getThreadPoolTimeout(),
					TimeUnit.MILLISECONDS)) {
				// Interrupts process after the timeout; postProcess still runs even if it has not
				// finished.
				executorService.shutdownNow();
			}
		} catch (Exception e) {
			logger.error("Failed to stop thread pool for task : "
					+ taskGetId() + ". Message : "
					+ e.getLocalizedMessage());
		}
		logger.info("Thread pool stops");

		if (future.isDone() && !future.isCancelled()) {
			try {
				future.get();
			} catch (ExecutionException e) {
				logger.error("process failed for task : " + taskGetId(),
						e.getCause());
				throw new RuntimeException(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		logger.info("starting postProcess");
		postProcess();
		logger.info("postProcess successful");

		ml.exit();
	}

	/**
	 * Pre-process for taskRun method. That is, it must be executed before the
	 * actual task.
	 * 
	 * @param serverContext
	 */
	public abstract void preProcess(IServerContext serverContext);

	/**
	 * The actual implementation of the execution. Will be run in a thread pool
	 * with fix number of threads.
	 * 
	 * @param failedObjectsCount
	 */
	public abstract void process(AtomicInteger failedObjectsCount);

	/**
	 * Post-process for taskRun method. That is, it must be executed after the
	 * actual task.
	 * 
	 */
	public abstract void postProcess();

	/**
	 * Get the maximum timeout in millisecond for stopping thread pool.
	 *
	 * @return maximum timeout in millisecond for stopping thread pool
	 */
	public abstract long getThreadPoolTimeout();

	/**
	 * Get how many threads will exist for a run in the thread pool.
	 *
	 * @return how many threads will exist for a run in the thread pool
	 */
	public abstract int getMaxThreadPool();

	private long getNextExecTime(IScheduledTask.IExecutionContext context) {
		long actual = context.getActualExecutionTime();
		// Treats getPeriod as a count of milliseconds and adds it to the actual start time.
		long longPeriod = getPeriod().intValue();
		return actual + longPeriod;
	}

	/**
	 * Runnable wrapper that calls process with the shared failure counter.
	 */
	class Threading implements Runnable {

		private AtomicInteger failedObjectsCount;

		public Threading(AtomicInteger failedObjectsCount) {
			this.failedObjectsCount = failedObjectsCount;
		}

		@Override
		public void run() {
			MethodLogger ml = MethodLogger.enter(logger,
					"ESSOBackgroundTask.Threading.run");

			process(failedObjectsCount);

			ml.exit();

		}

	}

	@Override
	public void execute(IExecutionContext2 context) {
		logger.info("Executing " + taskGetId() + "............");
		taskRun(context);
	}
}
