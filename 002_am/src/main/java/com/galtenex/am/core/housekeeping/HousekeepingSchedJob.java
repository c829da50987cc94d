/*
 * Runs one scheduled housekeeping pass. It loads the default task and policy from the cached
 * object repository, reports a Started event, then runs each enabled housekeeping function in a
 * fixed order with retries, and ends by reporting a Completed event. Everything logged to the
 * HousekeepingLog logger during the run is captured in a StringWriter and attached to the
 * Completed event as its detail. Each function is created fresh and initialized with one shared
 * HousekeepingContext. Each function's success is folded into one overall result, which decides
 * whether the Completed event is SUCCESSFUL or FAILED.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.scheduler.IExecutionContext2;
import com.galtenex.am.core.scheduler.JobDescription;
import com.galtenex.am.core.scheduler.ScheduledJob;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.StringWriter;
import java.util.Date;

import org.apache.log4j.Logger;

@JobDescription(name = "Housekeeping", productName = "CORE", moduleName = "Housekeeping")
public class HousekeepingSchedJob extends ScheduledJob {
	/**
	 * Run log: the writer appender added in execute is attached to this logger, so its output
	 * becomes the event detail, while amlog below receives only warnings and final failures.
	 */
	private static final Logger log = Logger.getLogger("HousekeepingLog");
	private static final Logger amlog = Logger.getLogger(HousekeepingSchedJob.class);
	/**
	 * Read once when the job object is built, from the J2seServerContext singleton rather than
	 * from the execution context; it decides only whether the UCM functions run.
	 */
	private LicenceModule.Licence licence = LicenceModule.getLicence(J2seServerContext.getInstance(), J2seServerContext.getInstance().getCompleteServer());

	@Override
	public void execute(IExecutionContext2 context) {
		IServerContext serverContext = context.getServerContext();

		// Both objects are looked up by fixed ids; if either is missing, the else branch throws
		// ObjectNotFound and no event is reported.
		IHousekeepingTask task = (IHousekeepingTask) serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingTask, "DefaultHousekeepingTask", null);
		IHousekeepingPolicy policy = (IHousekeepingPolicy) serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingPolicy, "DefaultHousekeepingPolicy", null);

		if ((task != null) && (policy != null)) {
			HousekeepingContext hkContext = new HousekeepingContext(context, task, policy);
			StringWriter stringWriter = new StringWriter();
			// The appender must be attached before the first log call so the captured detail is
			// complete. Loggers from Helper.getLogger are children of HousekeepingLog, so under
			// log4j's default additivity their messages land here too.
			IHousekeepingFunction.Helper.addWriterAppender(log, stringWriter, null);
			StopWatch sw = new StopWatch();
			long startTime = sw.start();
			log.info("Housekeeping task running = {id=" + task.getId() + "}");
			log.info("Simulation mode: " + task.isSimulationMode());

			if (task.isSimulationMode()) {
				log.info("*** SIMULATION MODE ***");
			}

			// Zero or less means the scheduler has no next time, and the Started event then stores
			// null instead of a Date.
			long nextExecutionTime = context.getNextScheduledTime();
			// report housekeeping start event immediately
			IEvent eventStart = new Event(null, EnumConstant.EventCategoryTO.Housekeeping, EnumConstant.EventType.Housekeeping.Started, null, null, null, TypeUtil.listSingleValue(serverContext.getServerSession()));
			eventStart.setResult(EventResult.SUCCESSFUL);
			eventStart.setField("startTime", new Date(startTime));
			eventStart.setField("nextExecTime", nextExecutionTime <= 0 ? null : new Date(nextExecutionTime));
			serverContext.getEventService().reportEvent(eventStart);

			int numOfRetries = policy.getNumOfRetries();
			// Seconds are converted to milliseconds for Thread.sleep; for example, 30 becomes
			// 30000.
			long waitTimeForRetry = policy.getWaitTimeForRetryInSeconds() * 1000;
			// Stays true only while every function run so far has succeeded. A failure does not
			// stop later functions; it only makes the final event FAILED.
			boolean isAllSuccess = true;

			try {
				// suspend the inactive users if the functionality is enabled
				boolean isSuccess = true;

				if (policy.isSuspendInactiveUsersEnabled()) {
					isSuccess = runFunction(hkContext, SuspendInactiveUsers.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Suspend inactive users housekeeping is disabled");
				}

				// delete the disabled users if the functionality is enabled
				if (policy.isDeleteInactiveUsersEnabled()) {
					isSuccess = runFunction(hkContext, DeleteInactiveUsers.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Delete disabled users housekeeping is disabled");
				}

				// delete the audit records if the functionality is enabled
				if (policy.isPurgeAuditsEnabled()) {
					isSuccess = runFunction(hkContext, PurgeAudits.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Audit data housekeeping is disabled");
				}

				// delete the events if the functionality is enabled
				if (policy.isPurgeEventsEnabled()) {
					isSuccess = runFunction(hkContext, PurgeEvents.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Event data housekeeping is disabled");
				}

				// delete the token if the functionality is enabled
				if (policy.isPurgeTokenEnabled()) {
					isSuccess = runFunction(hkContext, PurgeTokens.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Tokens housekeeping is disabled");
				}

				// purge deleted objects if the functionality is enabled
				if (policy.isPurgeDeletedObjectsEnabled()) {
					// The two deleted-object purges share one policy switch and always run
					// together, with the JDBC user store purge second.
					isSuccess = runFunction(hkContext, PurgeDeletedObjects.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;

					isSuccess = runFunction(hkContext, PurgeDeletedJdbcUserStoreObjects.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Deleted objects housekeeping is disabled");
				}

				// purge workflow requests if the functionality is enabled
				if (policy.isPurgeWorkflowRequestsEnabled()) {
					isSuccess = runFunction(hkContext, PurgeWorkflowRequests.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Workflow requests housekeeping is disabled");
				}

				// purge PIN mailers if the functionality is enabled
				if (policy.isPurgePinMailersEnabled()) {
					isSuccess = runFunction(hkContext, PurgePinMailers.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("PIN mailers housekeeping is disabled");
				}

				// purge bulk jobs if the functionality is enabled
				if (policy.isPurgeBulkJobsEnabled()) {
					isSuccess = runFunction(hkContext, PurgeBulkJobs.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Bulk jobs housekeeping is disabled");
				}

				// backup derby database if the functionality is enabled
				if (policy.isDerbyBackupEnabled()) {
					isSuccess = runFunction(hkContext, DerbyBackup.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;
				} else {
					log.info("Derby backup task is disabled");
				}

				// purge hw tokens
				isSuccess = runFunction(hkContext, PurgeHardwareTokens.class, numOfRetries, waitTimeForRetry);
				isAllSuccess = isAllSuccess && isSuccess;

				// if ucm, check need to user purge ucm request
				if (licence.getUCMModule().isEnabled()) {
					isSuccess = runFunction(hkContext, PurgeUCMRequest.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;

					// archive UCM videos
					isSuccess = runFunction(hkContext, ArchiveUCMVideos.class, numOfRetries, waitTimeForRetry);
					isAllSuccess = isAllSuccess && isSuccess;

					if (policy.isPurgeUCMRecorderDataEnabled()) {
						isSuccess = runFunction(hkContext, PurgeUCMRecorderData.class, numOfRetries, waitTimeForRetry);
						isAllSuccess = isAllSuccess && isSuccess;
					} else {
						log.info("UCM recorder data housekeeping is disabled");
					}
				} else {
					log.info("UCM module is disabled");
				}

				// licence checking
				isSuccess = runFunction(hkContext, LicenceChecking.class, numOfRetries, waitTimeForRetry);
				isAllSuccess = isAllSuccess && isSuccess;
			} finally {
				// checkpoint, make sure our sessionwrapper reference past the update process is closed
				try {
					PersistenceManager persistence = (PersistenceManager) serverContext.getPersistenceManager();
					HibernatePersistenceProvider.SessionWrapper wrapper = persistence.getSessionWrapper(true, null);

					try {
						if (!wrapper.isStartedByMe()) {
							log.warn("Session wrapper is not closed before this checkpoint");
							amlog.warn("Session wrapper is not closed before this checkpoint");
						}
					} finally {
						wrapper.close();
					}
				} catch (Throwable t) {
					log.warn("Exception occured in the checkpoint of checking session wrapper, msg=" + t.getMessage(), t);
					amlog.warn("Exception occured in the checkpoint of checking session wrapper, msg=" + t.getMessage(), t);
				}
			}

			// Read again from the context after the run, so the log shows the scheduler's next
			// time as it stands at the end.
			String execTime = getNextExecTimeAsString(context);
			log.info("Task finished, next run is " + execTime);
			// save event details at the end of all housekeeping operation.
			String eventMsg = createEventMessage(context, task);
			IEvent eventCompleted = new Event(null, EnumConstant.EventCategoryTO.Housekeeping, EnumConstant.EventType.Housekeeping.Completed, eventMsg, null, null, TypeUtil.listSingleValue(serverContext.getServerSession()));
			// Takes a snapshot of the captured log at this point, covering the whole run including
			// the checkpoint warnings.
			eventCompleted.setField("housekeepingDetail", stringWriter.toString());

			// save start time, end time and elapsed time to event
			Long elapsedTime = new Long(sw.stop());
			eventCompleted.setField("startTime", new Date(startTime));
			eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
			eventCompleted.setField("elapsedTime", elapsedTime);
			// Unlike the Started event, this field stores the raw long, including values of zero
			// or less.
			eventCompleted.setField("nextExecTime", nextExecutionTime);
			stringWriter.flush();
			IHousekeepingFunction.Helper.removeWriterAppender(log);

			eventCompleted.setResult(isAllSuccess ? EventResult.SUCCESSFUL : EventResult.FAILED);
			serverContext.getEventService().reportEvent(eventCompleted);
		} else {
			throw new QueryException.ObjectNotFound("HousekeepingTask and/or HousekeepingPolicy cannot be found");
		}
	}

	/**
	 * Builds a one-line summary such as "Simulation: true, Housekeeping task id: <task id>, Next
	 * housekeeping run is: Unknown".
	 */
	private String createEventMessage(IExecutionContext2 context, IHousekeepingTask task) {
		StringBuilder sb = new StringBuilder();
		sb.append("Simulation: " + task.isSimulationMode());
		sb.append(", Housekeeping task id: " + task.getId());
		String execTime = getNextExecTimeAsString(context);
		sb.append(", Next housekeeping run is: " + execTime);
		return sb.toString();
	}

	/**
	 * Formats the next scheduled time with Date.toString in the JVM default time zone, or returns
	 * "Unknown" when the scheduler reports zero or less.
	 */
	private String getNextExecTimeAsString(IExecutionContext2 context) {
		long longExecTime = context.getNextScheduledTime();
		if (longExecTime > 0) {
			Date date = new Date(longExecTime);
			return date.toString();
		} else {
			return "Unknown";
		}
	}

	/**
	 * Runs one function with up to numOfRetries extra attempts and returns whether any attempt
	 * succeeded. If initialization fails, it returns false at once with no retry.
	 */
	private boolean runFunction(HousekeepingContext hkContext, Class<? extends IHousekeepingFunction> clazz, int numOfRetries, long waitTimeForRetry) {
		IHousekeepingFunction function = initializeFunction(hkContext, clazz);

		if (function == null) {
			log.error("Housekeeping function with name=" + clazz + " is not registered to Housekeeping task");
			return false;
		}

		log.info("*** Start housekeeping function: " + clazz + " ***");
		boolean isSuccess = false;

		// i runs from 0 to numOfRetries inclusive, giving numOfRetries + 1 attempts. With 2
		// retries and a 30000 ms wait, failures at i=0 and i=1 each sleep 30 s. A failure at i=2
		// is the last one: it is also logged to amlog, and no sleep follows.
		for (int i = 0; !isSuccess && (i <= numOfRetries); i++) {
			try {
				// The same instance is reused on each retry and is not re-initialized.
				function.housekeep();
				isSuccess = true;
			} catch (Throwable t) {
				log.error("Failed to run this function, " + clazz + ", retry #" + i + " of " + numOfRetries + ", msg=" + t.getMessage(), t);

				if (i >= numOfRetries) {
					amlog.error("Failed to run this function, " + clazz + ", retry #" + i + " of " + numOfRetries + ", msg=" + t.getMessage(), t);
				} else {
					try {
						Thread.sleep(waitTimeForRetry);
					} catch (InterruptedException e) {
						log.error("Interrupted while delaying, msg=" + e.getMessage(), e);
						// An interrupt during the wait aborts the whole pass. This exception
						// passes through the finally checkpoint and leaves execute, so no
						// Completed event is reported.
						throw new SystemException.JavaRuntimeException("Interrupted while delaying, msg=" + e.getMessage(), e);
					}
				}
			}
		}

		log.info("*** Finish housekeeping function: " + clazz + ", result=" + isSuccess + " ***");
		return isSuccess;
	}

	/**
	 * Creates the function through its public no-argument constructor and initializes it with the
	 * shared context and null properties. Any exception from either step is logged and yields
	 * null.
	 */
	private IHousekeepingFunction initializeFunction(HousekeepingContext hkContext, Class<? extends IHousekeepingFunction> clazz) {
		IHousekeepingFunction func = null;
		try {
			func = clazz.newInstance();
			func.initialize(hkContext, null);
			log.info("Housekeeping function initialized, function=" + func);
		} catch (Exception e) {
			log.error("Exception occured when initializing housekeeping function=" + clazz.getName() + ", msg=" + e.getMessage(), e);
			func = null;
		}
		return func;
	}

	/**
	 * Millisecond timer. stop does not reset, so repeated stop calls measure from the same start,
	 * and stop before start measures from the epoch.
	 */
	public static class StopWatch {
		private long startTime;

		public long start() {
			startTime = System.currentTimeMillis();
			return startTime;
		}

		public long stop() {
			return System.currentTimeMillis() - startTime;
		}
	}

}
