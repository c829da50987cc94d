package com.galtenex.am.server;

import com.galtenex.am.core.IBulkJob;
import com.galtenex.am.core.IBulkJobHandler;
import com.galtenex.am.core.IBulkJobService;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableBulkJob;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.BulkJobConfiguration;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BulkJobStatus;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * BulkJobService polls for bulk jobs to run
 */
public class BulkJobService implements IBulkJobService, IModuleFeature.IStopable {
	/**
	 * The logger
	 */
	private static final Logger log = LogManager.getLogger(BulkJobService.class);

	/**
	 * Shared by every instance so that each service gets its own pool number, which keeps timer
	 * and worker thread names distinct when more than one service exists.
	 */
	private static final AtomicInteger poolNumber = new AtomicInteger(1);

	/**
	 * Counts workers within this service only; together with poolId it gives names such as "AM
	 * BulkJobWorker-1-3".
	 */
	private final AtomicInteger threadCounter = new AtomicInteger(1);

	private final IServerContext serverContext;
	private final GenericRepository gr = GenericRepository.getInstance();

	/**
	 * The TimerTask used to schedule the bulk job timer
	 */
	private final TimerTask timerTask;
	/**
	 * The bulk job timer
	 */
	private final Timer timer;
	/**
	 * The id of the pool of the current BulkJobTimer
	 */
	private final int poolId;

	/**
	 * The current bulk job to run or running
	 * <br /> It can be updated only by BulkJobTimerTask and read by other threads
	 */
	private final AtomicReference<BulkJobContext> currentBulkJobContext = new AtomicReference<BulkJobContext>();


	/**
	 * Caps the next-job query at one row, since only the oldest New job is taken on each pass.
	 */
	private static final Map<String, String> QUERY_PARAMS_NEXT_JOB;
	static
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("persistence.query.limit", "1");
		QUERY_PARAMS_NEXT_JOB = Collections.unmodifiableMap(map);
	}
	/**
	 * @param serverContext
	 */
	public BulkJobService(IServerContext serverContext) {
		this.serverContext = serverContext;
		this.timerTask = new BulkJobTimerTask();
		// Must be assigned before the timer is created, because poolId goes into the timer thread
		// name.
		this.poolId = poolNumber.getAndIncrement();

		// Some jobs haven't been finished successfully, terminate them all
		terminateHangingBulkJobs();

		// Run bulk job task every 1 minute, and it checks whether it's within the schedule to run
		this.timer = new Timer("AM BulkJobTimer-" + poolId);
		// The first run is one minute after construction and repeats every minute, so the schedule
		// window is checked at most once per minute. Because the timer is single-threaded, a
		// long-running pass delays the next one instead of overlapping it.
		timer.schedule(timerTask, TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1));
	}

	@Override
	public void stop() {
		try {
			// Cancels the task and ends the timer's thread. A job already running on a worker
			// thread is not interrupted.
			timerTask.cancel();
			timer.cancel();
		} catch (Throwable e) {
			log.info("Exception occurred when canceling the BulkJobTimerTask", e);
		}
	}

	@Override
	public IEditableBulkJob createBulkJob(ISession creatorSession, String type) {
		// The job is only created here, not persisted; it is bound to this server's UUID, so only
		// this server's timer will pick it up.
		IEditableBulkJob ejob = (IEditableBulkJob)serverContext.getUpdateService().create(creatorSession, EnumConstant.ObjectClass.BulkJob, null);
		ejob.setServerUUID(serverContext.getCompleteServer().getUUID());
		ejob.setType(type);
		return ejob;
	}

	@Override
	public void submit(ISession creatorSession, IEditableBulkJob job) {
		// Jobs are stored as New regardless of their prior status, and getNextJob selects only
		// jobs in that status.
		job.setStatus(EnumConstant.ObjectStatus.New);
		serverContext.getUpdateService().save(creatorSession, job, null);

		log.info(String.format("Bulk Job is submitted, bulkJob=%s", job));
	}


	@Override
	public BulkJobStatus queryBulkJobStatus(String bulkJobUUID) {
		// First check whether it's the current running job in memory (if it's running, it can be inconsistent between memory and database)
		BulkJobContext current = currentBulkJobContext.get();
		// The in-memory status is preferred while a job runs because the database copy is only
		// committed every 30 seconds and may lag behind.
		if (current != null && current.getJob().getUUID().equals(bulkJobUUID))
			return current.getResult();

		// Job is not the current running one, let's check from database
		IBulkJob job = (IBulkJob)gr.findObjectByUUID(serverContext.getServerSession(), bulkJobUUID, true, null);
		if (job == null)
			throw new QueryException.ObjectNotFound("Job with uuid=" + bulkJobUUID + " cannot be found");

		BulkJobStatus result = new BulkJobStatus();
		result.setId(job.getId());
		result.setUUID(job.getUUID());

		result.setServerUUID(job.getServerUUID());
		// The server id is looked up by the job's server UUID.
		result.setServerId(serverContext.getCachedObjectRepository().getId(job.getServerUUID()));

		result.setStatus(job.getStatus());

		result.setCreatorUUID(job.getCreator());
		result.setCreatorId(serverContext.getCachedObjectRepository().getId(EnumConstant.ObjectClass.User, job.getCreator()));

		result.setStartTime(job.getAttributeDateValueWithDefault("JobStartTime"));
		result.setEndTime(job.getAttributeDateValueWithDefault("JobEndTime"));

		result.setMessages(job.getMessages());

		return result;
	}


	@Override
	public IBulkJob findBulkJob(ISession session, String bulkJobUUID, boolean makeComplete) {
		IBulkJob job = (IBulkJob)gr.findObjectByUUID(serverContext.getServerSession(), bulkJobUUID, makeComplete, null);
		if (job == null)
			return null;

		IBulkJobHandler handler = createAndInitialize(job);
		handler.checkAuthorization(serverContext, session, job);

		return job;
	}


	@Override
	public ITransferObject queryBulkJobResult(ISession session, String bulkJobUUID) {
		IBulkJob job = (IBulkJob)serverContext.getCachedObjectRepository().getObjectByUUID(bulkJobUUID);
		if (job == null)
			throw new QueryException.ObjectNotFound("BulkJob with UUID=" + bulkJobUUID + " cannot be found");

		// Only the job in completed or terminated state will return the result
		if (job.getStatus() != EnumConstant.ObjectStatus.Completed && job.getStatus() != EnumConstant.ObjectStatus.Terminated) {
			// Returns null rather than throwing while the job is New or Running, so callers must
			// handle null.
			return null;
		}

		// It has been executed, let's return the result
		IBulkJobHandler handler = createAndInitialize(job);
		// Check the authorization to query for the result
		handler.checkAuthorization(serverContext, session, job);

		return handler.getResult(serverContext, session, job);
	}

	/**
	 * Query for the bulk job configuration
	 * @return the bulk job configuration. Never <code>null</code>
	 */
	private IConfiguration getBulkJobConfiguration() {
		// We cache the bulk job configuration in memory cache, no need to check for changes periodically here
		IConfiguration config = (IConfiguration)serverContext.getCachedObjectRepository().getObjectById(
				EnumConstant.ObjectClass.Configuration, "BulkJobConfiguration", null);
		if (config == null)
			throw new QueryException.ObjectNotFound("BulkJob configuration cannot be found");

		return config;
	}

	/**
	 * Get the next job that needs to be executed
	 * @return the next job. <code>null</code> if the queue is empty
	 */
	private IBulkJob getNextJob() {
		// Selects the oldest New job for this server; combined with the limit of one, jobs run in
		// creation order.
		Collection<IBulkJob> jobs = (Collection<IBulkJob>)gr.findByQuery(serverContext.getServerSession(), null,
				"FROM BulkJob WHERE discriminator1 = ? AND status = ? ORDER BY createdTime",
				Arrays.asList(new Serializable[]{serverContext.getCompleteServer().getUUID(), EnumConstant.ObjectStatus.New}),
				true, false, QUERY_PARAMS_NEXT_JOB);
		if (jobs == null || jobs.isEmpty())
			return null;

		return jobs.iterator().next();
	}


	/**
	 * Refresh the bulk job (which "parameters" changes may happen after the submission)
	 * @param uuid the uuid of the job
	 * @return the job refreshed from database
	 */
	private IBulkJob refreshBulkJob(String uuid) {
		return (IBulkJob)gr.findObjectByUUID(serverContext.getServerSession(), uuid, true, null);
	}

	/**
	 * Update the bulk job
	 * @param job the bulk job
	 * @param status the status to set
	 * @param attrs the attributes to set
	 */
	void updateBulkJob(IBulkJob job, EnumConstant.ObjectStatus status, Map<String, ?> attrs) {
		// A null status with null or empty attributes is a no-op and skips the database round
		// trip.
		if (status == null && (attrs == null || attrs.isEmpty()))
			return ;	// Nothing to update

		try {
			// Refresh the job, and update the status/attributes
			job = (IBulkJob)gr.findObjectByUUID(serverContext.getServerSession(), job.getUUID(), false, null);
			if (log.isDebugEnabled())
				log.debug("Updating bulk job, job="+job);

			IEditableBulkJob ejob = (IEditableBulkJob)serverContext.getUpdateService().edit(serverContext.getServerSession(), job, null);
			if (status != null)
				ejob.setStatus(status);
			// Attributes are set even when status is the only change, which means attrs may be
			// null at this point.
			ejob.setAttributes(attrs);
			gr.save(serverContext.getServerSession(), ejob);
		}
		catch (Throwable t) {
			log.error("Failed to update bulk job periodically, job="+job, t);
		}
	}

	/**
	 * Delete all the files related to the bulk job
	 * @param job the bulk job
	 */
	void deleteBulkJobFiles(IBulkJob job) {
		try {
			// Refresh the job, and delete its BulkJob directory
			job = (IBulkJob)gr.findObjectByUUID(serverContext.getServerSession(), job.getUUID(), false, null);
			if (log.isDebugEnabled())
				log.debug("Deleting bulk job files, job="+job);
			((IEditableBulkJob)job).deleteBulkJobDirectory(serverContext);
		}
		catch (Throwable t) {
			log.error("Failed to delete bulk job files, job="+job, t);
		}
	}

	/**
	 * Terminate all hanging bulk jobs
	 */
	private void terminateHangingBulkJobs() {
		try {
			// Runs once at construction. Any job of this server still marked Running cannot have a
			// live worker, because the workers belong to an earlier process, so each one is failed
			// through its context.
			Collection<IBulkJob> jobs = (Collection<IBulkJob>)gr.findByQuery(serverContext.getServerSession(), null,
					"FROM BulkJob WHERE discriminator1 = ? AND status = ? ORDER BY createdTime",
					Arrays.asList(new Serializable[]{serverContext.getCompleteServer().getUUID(), EnumConstant.ObjectStatus.Running}),
					true, false, null);
			if (jobs == null || jobs.isEmpty())
				return ;

			log.info(jobs.size() + " bulk jobs were not executed properly, terminating the jobs");
			for (IBulkJob job : jobs) {
				log.info("Terminating bulk job: "+job);

				BulkJobContext context = new BulkJobContext(serverContext, this, job);
				context.updateMessage("Terminate the bulk job, because it was not executed properly " +
						"(most likely the server was shutdown before the job was successfully executed)");
				context.onFailure(new SystemException.JavaRuntimeException("Bulk job was not executed properly " +
						"(most likely the server was shutdown before the job was successfully executed)"));
			}
		}
		catch (Exception e) {
			log.error("Failed when terminating bulk jobs that were not executer properly", e);
		}
	}


	/**
	 * Creates a new handler on every call through the no-argument constructor; the job type is the
	 * key used to find the registered class.
	 */
	private IBulkJobHandler createAndInitialize(IBulkJob job) {
		Class<? extends IBulkJobHandler> clazz = serverContext.getRegisteredClass(IBulkJobHandler.class, job.getType());
		if (clazz == null)
			throw new IllegalArgumentException("Cannot find bulk job handler class under this name " + job.getType());

		try {
			return clazz.newInstance();
		}
		catch (Exception e) {
			log.error("Failed to create new instance of bulk job handler class " + clazz.getName() + ", shortName=" + job.getType()
					+ ", msg=" + e.getMessage(), e);
			throw new SystemException.JavaRuntimeException("Failed to create new instance of bulk job handler class " + clazz.getName()
					+ ", shortName=" + job.getType() + ", msg=" + e.getMessage(), e);
		}
	}

	/**
	 * (Not Thread-Safe)
	 * <br> The timer task responsible for executing bulk jobs. Only one thread runs this task
	 */
	private class BulkJobTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Skips the pass entirely outside the configured window. The window is checked
				// again before each job, so a job that has started always runs to the end even if
				// the window closes.
				if (!isWithinSchedule())
					return ;	// It's not within the schedule to run bulk job

				// Execute each bulk job one at a time, as long as it is within the schedule
				IBulkJob job = getNextJob();
				while (job != null && isWithinSchedule()) {
					try {
						log.info("BulkJob to run: " + job);
						// The job is marked Running with its start time before it is reloaded, so
						// that the context sees the stored state.
						updateBeforeRunning(job);
						job = refreshBulkJob(job.getUUID());

						BulkJobContext context = new BulkJobContext(serverContext, BulkJobService.this, job);
						// Published before the handler is created, so queryBulkJobStatus can
						// answer from memory as soon as the job counts as current.
						currentBulkJobContext.set(context);	// Set to the current running bulk job

						IBulkJobHandler handler = createAndInitialize(job);

						// Execute the bulk job on a worker thread
						WorkerThread thread = new WorkerThread(context, handler);
						thread.start();

						// Waits at most 30 seconds at a time (1 * 1000 * 30 ms) and commits the
						// context's progress between waits. The timer thread blocks until the
						// worker ends, so only one job runs at a time.
						while (thread.isAlive()) {
							thread.join(1 * 1000 * 30);
							// Update the context periodically
							context.commitChanges();
						}
					}
					catch (Throwable t) {
						// A failing job is logged and the loop moves on; if the error happened
						// before the worker started, the job may stay Running until the next
						// restart terminates it.
						log.error("Exception occurred when execution bulk job, " + job, t);
					}
					finally {
						// Always cleared, so status queries fall back to the database once the job
						// has finished or failed.
						currentBulkJobContext.set(null);
					}

					job = getNextJob();
				}
			}
			catch (Throwable t) {
				log.error("Exception occurred within the BulkJobTimerTask", t);
			}
		}

		private boolean isWithinSchedule() {
			IConfiguration configuration = getBulkJobConfiguration();
			return BulkJobConfiguration.isFulfilled(serverContext, configuration);
		}

		private void updateBeforeRunning(IBulkJob job) {
			Map<String, Object> changes = new HashMap<String, Object>();
			changes.put("JobStartTime", new Date());

			updateBulkJob(job, EnumConstant.ObjectStatus.Running, changes);
		}
	}

	/**
	 * Worker thread to execute a bulk job
	 */
	private class WorkerThread extends Thread {
		private final BulkJobContext context;
		private final IBulkJobHandler handler;

		WorkerThread(BulkJobContext context, IBulkJobHandler handler) {
			this.setName("AM BulkJobWorker-"+poolId+"-"+threadCounter.getAndIncrement());
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				log.info("BulkJob, " + context.getJob() + " is running on thread " + Thread.currentThread().getName());
				// Execute the job
				handler.execute(context);

				// If the job has not been marked as completed by the handler, let's mark it as completed automatically
				if (!context.hasBeenMarkedAsCompleted())
					context.onSuccess();
			}
			catch (Throwable t) {
				log.error("Exception occurred when running job=" + context.getJob(), t);
				// In case the error happen outside the job handler and before the job is marked as completed
				if (!context.hasBeenMarkedAsCompleted())
					context.onFailure(t);
			}
			finally {
				log.info("BulkJob, " + context.getJob() + " has stopped running on thread " + Thread.currentThread().getName());
			}
		}
	}
}
