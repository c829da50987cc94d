/*
 * Runs one user-reconciliation housekeeping pass as a scheduled job. execute loads the default
 * reconciliation task from the object cache and then its policy by UUID. If the policy enables
 * reconciliation, it reports a Started event, runs the ReconExternalUsers function with the
 * policy's retry settings, and reports a Completed event that carries the log lines written during
 * the run. A finally block always checks and closes the persistence session wrapper. StopWatch
 * supplies the start time and elapsed milliseconds for the events.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.PolicyRepository;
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

import java.io.StringWriter;
import java.util.Date;

import org.apache.log4j.Logger;

@JobDescription(name = "UserReconciliation", productName = "CORE", moduleName = "Housekeeping")
public class UserReconciliationSchedJob extends ScheduledJob {
	private final static Logger	log		= Logger.getLogger("HousekeepingLog");
	private final static Logger	amlog	= Logger.getLogger(UserReconciliationSchedJob.class);

	@Override
	public void execute(IExecutionContext2 context) {
		IServerContext serverContext = context.getServerContext();
		IHousekeepingTask task = (IHousekeepingTask) context.getServerContext().getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingTask, "DefaultUserReconciliationTask", null);

		String uuid = task.getAttributeBaseObjectValueUUID("_housekeepingPolicy");
		IHousekeepingPolicy policy = (IHousekeepingPolicy) PolicyRepository
														.getInstance()
														.getCachedPolicyByUUID(uuid);

		// Without the policy, neither the enable flag nor the retry settings are known, so the job
		// stops here.
		if (policy == null) { 
			throw new QueryException.ObjectNotFound("Failed to find Housekeeping policy with UUID=" + uuid);
		}
		if (task == null || policy == null) {
			throw new QueryException.ObjectNotFound("HousekeepingTask and/or HousekeepingPolicy cannot be found");
		}

		HousekeepingContext hkContext = new HousekeepingContext(context, task, policy);
		int numOfRetries = policy.getNumOfRetries();
		// Converts the policy's seconds into the milliseconds Thread.sleep expects; 30 seconds
		// gives 30000.
		long waitTimeForRetry = policy.getWaitTimeForRetryInSeconds() * 1000;

		// Starts true and is only ANDed with each function result, so with the single function run
		// here it ends up equal to that result.
		boolean isAllSuccess = true;
		try {
			boolean isSuccess = true;

			if (policy.isUserReconciliationEnabled()) {

				// initialize writer appender
				StringWriter stringWriter = new StringWriter();
				// Every HousekeepingLog line written from here until the appender is removed is
				// copied into stringWriter and sent as the housekeepingDetail of the Completed
				// event.
				IHousekeepingFunction.Helper.addWriterAppender(log, stringWriter, null);

				StopWatch sw = new StopWatch();
				long startTime = sw.start();

				log.info("User Reconciliation task running = {id=" + task.getId() + "}");
				log.info("Simulation mode: " + task.isSimulationMode());
				if (task.isSimulationMode()) {
					// mark this as simulation run
					log.info("*** SIMULATION MODE ***");
				}

				// get the next scheduled run time and send the starting event
				long nextExecutionTime = context.getNextScheduledTime();
				IEvent eventStart = new Event(null, EnumConstant.EventCategoryTO.Housekeeping,
						EnumConstant.EventType.Housekeeping.Started,
						null, null, null, TypeUtil.listSingleValue(serverContext.getServerSession()));
				eventStart.setResult(EventResult.SUCCESSFUL);
				eventStart.setField("startTime", new Date(startTime));
				// A non-positive next run time means none is known, and it is sent as null.
				eventStart.setField("nextExecTime", ((nextExecutionTime <= 0) ? null : new Date(nextExecutionTime)));
				serverContext.getEventService().reportEvent(eventStart);

				isSuccess = runFunction(hkContext,
						ReconExternalUsers.class, numOfRetries,
						waitTimeForRetry);
				isAllSuccess = isAllSuccess && isSuccess;

				String execTime = getNextExecTimeAsString(context);
				log.info("Task finished, next run is " + execTime);

				// done
				String eventMsg = createEventMessage(context, task);
				IEvent eventCompleted = new Event(null,
												EnumConstant.EventCategoryTO.Housekeeping,
				EnumConstant.EventType.Housekeeping.Completed,
				eventMsg, null, null,
				TypeUtil.listSingleValue(serverContext.getServerSession()));
				eventCompleted.setField("housekeepingDetail", stringWriter.toString());

				Long elapsedTime = new Long(sw.stop());
				eventCompleted.setField("startTime", new Date(startTime));
				eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
				eventCompleted.setField("elapsedTime", elapsedTime);
				// Here nextExecTime is the raw millisecond value, while the Started event carries
				// a Date or null.
				eventCompleted.setField("nextExecTime", nextExecutionTime);

				stringWriter.flush();
				// Removed after the detail text is read, so later logging on this logger no longer
				// goes into this run's writer.
				IHousekeepingFunction.Helper.removeWriterAppender(log);

				eventCompleted.setResult((isAllSuccess) ? EventResult.SUCCESSFUL : EventResult.FAILED);
				serverContext.getEventService().reportEvent(eventCompleted);
			} else {
				log.info("User reconciliation is disabled, skip user reconciliation task on this server, serverId="
						+ task.getServer().getId());
				amlog.info("User reconciliation is disabled, skip user reconciliation task on this server, serverId="
						+ task.getServer().getId());
			}
		} finally {
			// make sure the session wrapper is properly opened and closed
			try {
				PersistenceManager persistence = (PersistenceManager) serverContext.getPersistenceManager();
				// just get the session wrapper to check its status
				HibernatePersistenceProvider.SessionWrapper wrapper = persistence.getSessionWrapper(true, null);
				try {
					// isStartedByMe being false is treated as a session left open by the run and
					// is logged on both loggers; the wrapper is closed either way.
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
	}

	/**
	 * Example: "Simulation: false, Housekeeping task id: T1, Next housekeeping run is: Unknown"
	 * when no next run time is set.
	 */
	private String createEventMessage(IExecutionContext2 context, IHousekeepingTask task) {
		StringBuilder sb = new StringBuilder();
		sb.append("Simulation: " + task.isSimulationMode());
		sb.append(", Housekeeping task id: " + task.getId());

		// get the next execution time
		String execTime = getNextExecTimeAsString(context);
		sb.append(", Next housekeeping run is: " + execTime);

		return sb.toString();
	}

	private String getNextExecTimeAsString(IExecutionContext2 context) {
		long longExecTime = context.getNextScheduledTime();
		if (longExecTime > 0) {
			Date date = new Date(longExecTime);
			// Date.toString renders the time in the JVM's default time zone.
			return date.toString();
		} else {
			return "Unknown";
		}
	}

	/**
	 * Returns false without any attempt when the function cannot be created.
	 */
	private boolean runFunction(HousekeepingContext hkContext, Class<? extends IHousekeepingFunction> clazz,
			int numOfRetries, long waitTimeForRetry) {
		IHousekeepingFunction function = initializeFunction(hkContext, clazz);
		if (function == null) {
			log.error("Housekeeping function with name=" + clazz + " is not registered to Housekeeping task");
			return false;
		}

		log.info("*** Start housekeeping function: " + clazz + " ***");

		boolean isSuccess = false;
		// Allows up to numOfRetries + 1 attempts and stops at the first success. With numOfRetries
		// 2, attempts i = 0, 1 and 2 run, a sleep follows failures 0 and 1 only, and the third
		// failure is also written to the class logger. A negative count runs no attempt and
		// returns false.
		for (int i = 0; !isSuccess && i<=numOfRetries; i++) {
			try {
				function.housekeep();
				isSuccess = true;
			} catch (Throwable t) {
				String msg="Failed to run this function, " + clazz + ", retry #" + i + " of "
					+ numOfRetries + ", msg=" + t.getMessage();

				log.error(msg, t);

				if (i >=numOfRetries) {
					// already retries as many as we wanted to, let's print
					// exception
					amlog.error(msg, t);
				} else {

					// sleep some time before trying again
					try {
						Thread.sleep(waitTimeForRetry);
					} catch (InterruptedException e) {
						log.error("Interrupted while delaying, msg=" + e.getMessage(), e);
						// An interrupt during the wait ends the retries at once by throwing, so
						// execute never reports the Completed event.
						throw new SystemException.JavaRuntimeException("Interrupted while delaying, msg=" + e.getMessage(), e);
					}
				}
			}
		}

		log.info("*** Finish housekeeping function: " + clazz + ", result=" + isSuccess + " ***");

		return isSuccess;
	}

	private IHousekeepingFunction initializeFunction(HousekeepingContext hkContext,
			Class<? extends IHousekeepingFunction> clazz) {
		try {
			// Needs a public no-argument constructor; any failure to build or initialize the
			// function is logged and turned into null.
			final IHousekeepingFunction func = clazz.newInstance();
			func.initialize(hkContext, null);
			log.info("Housekeeping function initialized, function=" + func);
			return func;
		} catch (Exception e) {
			log.error("Exception occured when initializing housekeeping function=" + clazz.getName() + ", msg="
					+ e.getMessage(), e);
			return null;
		}
	}

	public static class StopWatch {

		private long	startTime;

		public StopWatch() {
		}

		public long start() {
			startTime = System.currentTimeMillis();
			return startTime;
		}

		/**
		 * Does not reset the start time, so repeated calls keep measuring from the same start.
		 * Called before start, it returns milliseconds since the epoch.
		 */
		public long stop() {
			return System.currentTimeMillis() - startTime;
		}
	}

}
