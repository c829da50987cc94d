package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * User Credential Manager background task that verifies the login of the
 * credentials stored under each safe and target resource.
 * 
 */
public class UCMCredentialVerifier extends UCMBackgroundTask {

  private Logger logger = Logger.getLogger(UCMCredentialVerifier.class);
  private final Set<IUCMConstant.WorkflowState> includeFilter = new HashSet<IUCMConstant.WorkflowState>();

  private final UCMConfiguration configuration;
  private IServerContext context;

  /**
   * Creates an instance of {@link UCMCredentialVerifier}.
   * 
   * @param configuration
   *          UCM configuration
   */
  public UCMCredentialVerifier(UCMConfiguration configuration) {
    this.configuration = configuration;

    includeFilter.add(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT);
    includeFilter.add(IUCMConstant.WorkflowState.CHECKED_OUT);
    includeFilter.add(IUCMConstant.WorkflowState.CHECKIN_OVERDUE);
  }

  /**
   * Get credential verifier id.
   * 
   * @return credential verifier id
   */
  @Override
  public String taskGetId() {
    return this.getClass().getSimpleName();
  }

  /**
   * Get target resources before the credential verifying. This method will
   * send an event to notify the process has been started.
   * 
   * @param eContext
   *          the execution context
   * @param startTime
   *          the start time
   * @param stringWriter
   *          log writer
   * @param nextExecutionTime
   *          scheduler next execution time
   * @return a list of target resources, or null if the verifier is disabled
   */
  @Override
  public List<?> preProcess(IScheduledTask.IExecutionContext eContext,
      long startTime, StringWriter stringWriter, Date nextExecutionTime) {
    MethodLogger ml = MethodLogger.enter(logger,
        "UCMCredentialVerifier.preProcess");
    // preProcess must run before process and postProcess, because both read this.context and would
    // fail on a null context otherwise.
    this.context = eContext.getServerContext();
    // From here until postProcess removes the appender, this logger's output is also written to
    // stringWriter, and that text becomes the detail field of the completion event.
    IHousekeepingFunction.Helper.addWriterAppender(logger, stringWriter, null);

    // send an event
    int failedCredentialsCount = 0;
    // The start event always carries a zero failure count, so its message leaves out the
    // failed-count part.
    IEvent eventStart = createEvent(context.getServerSession(), eContext,
        failedCredentialsCount, EnumConstant.EventTypeTO.CredVerifierStarted,
        EventResult.SUCCESSFUL);

    // basic event information.
    eventStart.setField("issueTimeMilis", System.currentTimeMillis());
    // The event expires one hour after it is issued: 1000 * 60 * 60 = 3,600,000 ms.
    eventStart.setField("expiredTimeMilis", System.currentTimeMillis()
        + (1000 * 60 * 60));
    eventStart.setField("startTime", new Date(startTime));
    eventStart.setField("nextExecTime", nextExecutionTime);
    // The start event is reported even when the verifier is disabled; only the lookup of target
    // resources is skipped.
    eContext.getServerContext().getEventService().reportEvent(eventStart);

    List<IBaseObject> trs = null;
    // When disabled this returns null, and process then only logs that no credential is found.
    if (configuration.isCredentialVerifierEnabled()) {
      UCMRepository repository = new UCMRepository(context);
      // get all target resources
      trs = repository.listAllTargetResources();
    } else {
      logger.info("UCM credential verifier task is disabled");
    }

    ml.exit();
    return trs;
  }

  /**
   * Verify the credentials of each target resource under every password safe.
   * 
   * @param objects
   *          the object to process
   * @param failedObjectsCount
   *          counter
   */
  @Override
  public void process(List<?> objects, AtomicInteger failedObjectsCount) {
    MethodLogger ml = MethodLogger.enter(logger,
        "UCMCredentialVerifier.process");
    UCMRepository repository = new UCMRepository(context);
    // A null or empty list is a no-op, and failedObjectsCount stays unchanged.
    if (objects != null && objects.size() > 0) {
      // Only the first element's type is checked, and every later element is cast directly, so the
      // whole list must hold IBaseObject instances.
      if (objects.get(0) instanceof IBaseObject) {

        // Safes are fetched once and reused for every target resource, so the inner loop runs
        // target resources × safes times.
        Collection<? extends IBaseObject> safes = repository
            .findBaseObjectsByCriteria(context.getServerSession(), "", null,
                EnumConstant.ObjectClass.PasswordSafe, true, true, null);

        // iterate from provided target resource list
        for (int nI = 0; nI < objects.size(); nI++) {
          IBaseObject tr = (IBaseObject) objects.get(nI);
          // iterate through each safes
          if (safes != null) {

            for (IBaseObject safe : safes) {

              logger.debug("search credentials under safe '" + safe.getId()
                  + "' and target resource '" + tr.getId() + "'");
              Collection<UCMCredentialTO> credsTmp = repository
                  .listCredentialsToVerify(context.getServerSession(), tr, safe);

              if (credsTmp != null) {

                logger.debug("found " + credsTmp.size()
                    + " credentials under safe '" + safe.getId()
                    + "' and target resource '" + tr.getId() + "'");

                // verify each credential
                for (UCMCredentialTO credTO : credsTmp) {

                  // handling failedverifying attribute
                  if (credTO.getFailedVerifying() >= this.configuration
                      .getCredentialVerifierMaximumVerifying()) {

                    // At or above the configured maximum the login is not attempted, but the
                    // counter is still handled. Below the ceiling of the default range it keeps
                    // rising each run, and at that ceiling the attribute is deleted.
                    logger
                        .info("Skip credential, it is already failed to verify for several times");
                    handlingVerifyingCounter(credTO, repository,
											context.getServerSession());
                    continue;

                  }

                  // The wrapper is built from the listed copy before the re-fetch, so verifyLogin
                  // uses the listed data, not the freshly loaded credential.
                  IUCMCredential credential = new UCMCredential(credTO);
                  // Any Throwable, including a failed lookup, counts as one failed credential, and
                  // the loop moves on to the next one.
                  try {
                    // check if this is still exist in safe
                    credTO = repository.findCredentialByUUID(context
                        .getServerSession(), credTO.getUUID(), null);
                    logger.info("Verifiying '" + credTO.getId()
                        + "' by background task");
                    context.getUCMService().verifyLogin(
                        context.getServerSession(), credential);
                    logger.info(credTO.getId() + " is successfully verified");
                  } catch (Throwable e) {
                    logger.error("Verify password failed for credential: "
                        + credTO, e);
                    // This shared counter decides whether postProcess reports the run as FAILED.
                    failedObjectsCount.incrementAndGet();
                    // handling failedverifying attribute
                    handlingVerifyingCounter(credTO, repository, context
												.getServerSession());
                  }
                }
              } else {
                logger.debug("credentials under safe '" + safe.getId()
                    + "' and target resource '" + tr.getId() + "' is empty");
              }
            }
          } else {
            // Because safes are fetched once, this warning repeats for every target resource.
            logger.warn("listExpiredCredentials: safe not found");
          }
        }
      } else {
        logger.warn("Skipped, object is not IBaseObject");
      }
    } else {
      logger.info("No credential is found");
    }
    ml.exit();
  }

  /**
   * Stop the log appender and report an event that indicates the credential
   * verifier process has finished.
   * 
   * @see com.galtenex.am.server.IScheduledTask#postProcess(
   *      IScheduledTask.IExecutionContext, long, long, java.io.StringWriter,
   *      java.util.Date, java.util.concurrent.atomic.AtomicInteger)
   * @param eContext
   *          the execution context
   * @param startTime
   *          the start time
   * @param elapsedTime
   *          the task execution duration
   * @param stringWriter
   *          the log writer
   * @param nextExecutionTime
   *          the scheduled next execution time
   * @param failedObjectsCount
   *          the number of objects that failed to process
   */
  @Override
  public void postProcess(IScheduledTask.IExecutionContext eContext,
      long startTime, long elapsedTime, StringWriter stringWriter,
      Date nextExecutionTime, AtomicInteger failedObjectsCount) {
    MethodLogger ml = MethodLogger.enter(logger,
        "UCMCredentialVerifier.postProcess");

    // send an event that indicate the process has finished
    EventResult result = failedObjectsCount.get() > 0 ? EventResult.FAILED
        : EventResult.SUCCESSFUL;
    // The run is FAILED if even one credential failed. For example, a count of 2 also adds
    // "Credential failed to verify count: 2" to the message.
    IEvent eventCompleted = this.createEvent(context.getServerSession(),
        eContext, failedObjectsCount.get(),
        EnumConstant.EventTypeTO.CredVerifierCompleted, result);

    // basic event information
    eventCompleted.setField("UCMCredentialVerifierDetail", stringWriter
        .toString());
    eventCompleted.setField("issueTimeMilis", System.currentTimeMillis());
    eventCompleted
        .setField("expiredTimeMilis", System.currentTimeMillis() + (1000 * 60 * 60));
    eventCompleted.setField("startTime", new Date(startTime));
    eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
    eventCompleted.setField("elapsedTime", elapsedTime);
    eventCompleted.setField("nextExecTime", nextExecutionTime);

    // The detail text was already copied into the event above. Log lines written after the
    // appender is removed, such as the reporting below, are not part of it.
    stringWriter.flush();
    IHousekeepingFunction.Helper.removeWriterAppender(logger);

    eContext.getServerContext().getEventService().reportEvent(eventCompleted);

    ml.exit();
  }

  /**
   * The failed count is added only when it is above zero. The next run time falls back to
   * "Unknown" when it cannot be computed as a positive value.
   */
  private String createEventMessage(
      IScheduledTask.IExecutionContext context, int failedCredentialsCount) {
    StringBuilder sb = new StringBuilder();

    sb.append("Credential Verifier Enabled: "
        + this.configuration.isCredentialVerifierEnabled());

    // credential verifier id
    sb.append(", Credential Verifier id: " + this.taskGetId());

    // failed credential count
    if (failedCredentialsCount > 0) {
      sb.append(", Credential failed to verify count: "
          + failedCredentialsCount);
    }

    // next execution time information
    String execTime = getNextExecTimeAsString(context, "Unknown");
    sb.append(", Next UCMCredentialVerifier run is: " + execTime);

    return sb.toString();
  }

  /**
   * Get next execution time, in human readable format.
   * 
   * @param context
   *          IExecutionContext the execution context
   * @param failMessage
   *          String message to show if a fail is occur while getting next
   *          execution time.
   * @return if success is return the next execution time in readable form,
   *         otherwise return the provided fail message.
   */
  private String getNextExecTimeAsString(
      IScheduledTask.IExecutionContext context, String failMessage) {

    long longExecTime = getNextExecTime(context);
    String execTime = failMessage;

    // A non-positive sum is treated as unknown and replaced by failMessage.
    if (longExecTime > 0) {
      Date date = new Date(longExecTime);
      execTime = date.toString();
    }

    return execTime;
  }

  /**
   * Get next execution time as long value.
   * 
   * @param context
   *          IExecutionContext the execution context
   * @return the next execution time as long number.
   */
  private long getNextExecTime(IScheduledTask.IExecutionContext context) {
    // This is computed from the actual execution time plus the period, not from the scheduler's
    // nextExecutionTime. For example, with a 24-hour period it adds 86,400,000 ms.
    long actual = context.getActualExecutionTime();
    long longPeriod = getPeriod();
    return actual + longPeriod;
  }

  /**
   * Get the first time of the credential verifier will execute as long value.
   * 
   * @see com.galtenex.am.core.privpwd.UCMBackgroundTask#getFirstTimeRun()
   * @return first time of the credential verifier will execute as long value
   */
  @Override
  public long getFirstTimeRun() {
    return configuration.getCredentialVerifierFirstTime().getTime();
  }

  /**
   * Return credential verifier scheduled (period).
   * 
   * @see com.galtenex.am.core.privpwd.UCMBackgroundTask#getPeriod()
   * @return the periodic delay between task executions in milliseconds,
   *         configured in hour unit
   */
  @Override
  public long getPeriod() {
    // the verifier period in hour unit.
    long period = this.configuration.getCredentialVerifierPeriod();
    // Hours to milliseconds. For example, 24 becomes 86,400,000, and the multiplication is done in
    // long.
    period = period * (1000 * 60 * 60);
    return period;
  }

  /**
   * Get credential verifier run on which server. The server id.
   * 
   * @see com.galtenex.am.core.privpwd.UCMBackgroundTask#getRunOnServer()
   * @return server id
   */
  @Override
  public String getRunOnServer() {
    IServer server = configuration.getBackgroundTaskServer();
    if (server == null) {
      // A missing background task server is reported as a NullPointerException with a message
      // instead of returning null.
      throw new NullPointerException("Please specify server instance");
    }
    return server.getId();
  }

  /**
   * Compare configuration properties with new configuration properties.
   * 
   * @see com.galtenex.am.core.privpwd.UCMBackgroundTask#isPropertiesEquals(
   *      com.galtenex.am.core.privpwd.UCMConfiguration)
   * @param configuration
   *          the new configuration
   * @return true if all property is same, otherwise false
   */
  @Override
  public boolean isPropertiesEquals(UCMConfiguration configuration) {
    // Only the enabled flag, period and first run time are compared. A change to thread pool size
    // or timeout alone still counts as equal.
    if (configuration.isCredentialVerifierEnabled() == this.configuration
        .isCredentialVerifierEnabled()
        && configuration.getCredentialVerifierPeriod() == this.configuration
            .getCredentialVerifierPeriod()
        && configuration.getCredentialVerifierFirstTime().getTime() == getFirstTimeRun()) {
      return true;
    }
    return false;
  }

  /**
   * Create and return a credential verifier event.
   * 
   * @param session
   *          server session
   * @param eContext
   *          execution context
   * @param totalCredentialsFailed
   *          the total number of credentials failed to verify
   * @param type
   *          event type
   * @param result
   *          event result
   * @return return an event object
   */
  private IEvent createEvent(ISession session, IScheduledTask.IExecutionContext eContext,
      int totalCredentialsFailed, EnumConstant.EventTypeTO type, EventResult result) {
    // "-" fills the three text fields this task has no value for.
    UCMEvent ucmEvent = new UCMEvent(session, taskGetId(), "-", "-",
        "-");
    ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, type, context
        .getServerUser(), context.getServerUser(), result);
    String eventMsg = createEventMessage(eContext, totalCredentialsFailed);
    ucmEvent.setMessage(eventMsg);
    IResponse res = ucmEvent.toEventResponseData(null);

    return ucmEvent.toEvent(res);
  }

  /**
   * Get the size of the maximum number of threads.
   * 
   * @see com.galtenex.am.core.privpwd.UCMBackgroundTask#getMaxThreadPool()
   */
  @Override
  public int getMaxThreadPool() {
    return configuration.getCredentialVerifierMaxThreadPool();
  }

  /**
   * Get the thread pool timeout in milliseconds, configured in minutes.
   * 
   * @see com.galtenex.am.core.privpwd.UCMBackgroundTask#getThreadPoolTimeout()
   */
  @Override
  public long getThreadPoolTimeout() {
    long timeout = this.configuration.getCredentialVerifierThreadPoolTimeout();
    // Minutes to milliseconds. For example, 30 becomes 1,800,000.
    timeout = timeout * (1000 * 60);
    return timeout;
  }

  /**
   * Handling failedverifying attribute.
   * 
   * @param credentialTO
   *          the credential object
   * @param repository
   *          {@link UCMRepository} instance
   * @param serverSession
   *          server session
   */
  private void handlingVerifyingCounter(UCMCredentialTO credentialTO,
      UCMRepository repository, ISession serverSession) {
    MethodLogger ml = MethodLogger.enter(logger,
        "UCMCredentialVerifier.handlingVerifyingCounter");

    int countFailedVerifying = credentialTO.getFailedVerifying();
    logger
        .info("Retrieving Failed Verifying Attribute. Number of sequential failed : "
            + countFailedVerifying);
    // The limit here is the ceiling of the default range, not the configured maximum. At or above
    // it the attribute is deleted instead of incremented.
    if (countFailedVerifying >= UCMConfiguration.DEF_CredentialVerifierMaxVerifying
        .getCeiling().intValue()) {
      logger
          .info("Failure of sequential verifying already exceeds the limit, delete attribute");
      UCMAttributeTO attribute = credentialTO
          .getAttribute("FailedVerifying");
      repository.deleteAttribute(attribute);
    } else {
      logger.info("Increse the attribute value");
      // Below the ceiling the count rises by one and is saved. For example, 2 is stored as 3.
      countFailedVerifying++;
      credentialTO.setAttribute("FailedVerifying",
          countFailedVerifying);
      repository.saveAttribute(credentialTO
          .getAttribute("FailedVerifying"));
    }
    ml.exit();
  }
}
