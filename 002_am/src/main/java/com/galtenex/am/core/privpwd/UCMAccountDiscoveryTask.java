/*
 * Runs account discovery on a schedule. When the task is enabled, it empties the AccountDiscovery
 * table and walks the supported target resource types. For each resource it logs in with the
 * resource's reconciliation credential and lists the accounts found there. It saves one row for
 * each target account that has no UCM credential and one for each UCM credential whose user is not
 * on the target. preProcessing reports a start event and starts capturing this logger's output
 * into stringWriter. postProcessing reports a completion event with the counters and that captured
 * text, then stops the capture. serverContext, startTime and the two counters are instance fields
 * that carry state between these steps.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Account Discovery task
 * This task aim to retrieve all actual user from target resources and compare
 * with all other user credential with target resource from UCM then it will
 * store the data to the AccountDiscovery table.
 */
public class UCMAccountDiscoveryTask implements IUCMBackgroundTask {

    private static final Logger logger = Logger.getLogger(UCMAccountDiscoveryTask.class);
    /**
     * Short handler class names of the only target resource types scanned, queried in this order;
     * the list is unmodifiable.
     */
    private static final List<String> SUPPORTED_TARGETRSC_TYPES = Collections.unmodifiableList(
        new ArrayList<>(Arrays.asList(
            IUCMConstant.TargetResource.WINDOWS_TARGET_RESOURCE.getShortHandlerClass(),
            IUCMConstant.TargetResource.JDBC_TARGET_RESOURCE.getShortHandlerClass(),
            IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass(),
            IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass(),
            IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass(),
            IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass(),
            IUCMConstant.TargetResource.CONNECTOR_WINDOWS.getShortHandlerClass()
        ))
    );

    /** String writer. Will be flushed during post processing */
    private StringWriter stringWriter = new StringWriter();

    /** UCM Configuration. */
    private UCMConfiguration configuration;

    /** Server context used for the duration of the task */
    private IServerContext serverContext;

    /**
     * Set by preProcessing and read by postProcessing to compute the elapsed time.
     */
    private long startTime = 0;
    /**
     * Number of AccountDiscovery rows built in the current run, counting both kinds of mismatch;
     * reported as the total not in sync.
     */
    private Integer userCounts = 0;
    /**
     * The part of userCounts that came from accounts found on a target but missing from UCM.
     */
    private Integer externUsrNotInSync = 0;

    public UCMAccountDiscoveryTask(UCMConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String taskGetId() {
        // The simple class name is the task id and also the source name of the reported events.
        return getClass().getSimpleName();
    }

    @Override
    public void taskRun(IScheduledTask.IExecutionContext context) {
        try {
            // When the task is disabled it only logs: no events are sent and the table is left as
            // it is.
            if (configuration.isAccountDiscoveryTaskEnabled()) {
                // Assigned before any helper runs, because createEvent, the persistence helpers
                // and the services all read it; getExistingTargetRsc returns an empty list while
                // it is null.
                this.serverContext = context.getServerContext();
                logger.info("Account discovery task running = {id=" + taskGetId() + "}");
                // Errors inside preProcessing are caught there and only logged, so discovery still
                // runs without a start event.
                preProcessing(context);

                logger.info("Cleanning old data in the table..");
                // Clearing first makes the table hold only this run's results. If the delete
                // fails, the error is only logged and the old rows stay next to the new ones.
                clearTable();

                logger.debug("Reset problem counts");
                // The counters live on the instance, so without this reset a second run on the
                // same object would add to the first run's totals.
                userCounts = 0;
                externUsrNotInSync = 0;

                for (String targetRscType : SUPPORTED_TARGETRSC_TYPES) {
                    // Each type is fetched with a new, empty parameter map.
                    Collection<IPasswordTargetResource> targetresources = getExistingTargetRsc(
                        serverContext.getServerSession(),
                        targetRscType,
                        new HashMap<>()
                    );

                    // A null or empty result for a type is skipped.
                    if (targetresources != null && !targetresources.isEmpty()) {
                        logger.info("Found " + targetresources.size() + " target resource.");

                        for (IPasswordTargetResource targetresource : targetresources) {
                            logger.debug("Discovering account(s) from target resource, id=" + targetresource.getId());
                            // Each listed resource is replaced by the object the query service
                            // returns from getCompleteObject, and only that object's attributes
                            // are read below.
                            targetresource =
                                (IPasswordTargetResource) serverContext
                                    .getQueryService()
                                    .getCompleteObject(
                                        serverContext.getServerSession(),
                                        targetresource,
                                        null,
                                        new HashMap<>()
                                    );

                            String type = targetresource.getAttributeStringValueWithDefault("type");
                            // Only the ACS connector is matched here; a null or other type value
                            // passes on.
                            if (ICiscoTargetResource.connector.ACS.name().equals(type)) {
                                logger.debug("Skip discover account from " + targetresource.getId() + ", ACS is not supported!");
                                continue;
                            }

                            // The attribute holds the UUID of the UCM credential used to log in to
                            // the target; a missing or empty value skips the resource.
                            String reconAccountUUID = targetresource.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");

                            if (reconAccountUUID == null || reconAccountUUID.isEmpty()) {
                                logger.warn(
                                    "Skip discover account from " + targetresource.getId() + ", reconciliation account is null or empty!"
                                );
                                continue;
                            }

                            // Any Throwable from one resource is logged and the loop moves on to
                            // the next resource, so one unreachable target does not end the run.
                            try {
                                discoverAccountsAndSaveIntoDatabase(targetresource, reconAccountUUID);
                            } catch (Throwable e) {
                                logger.error(
                                    "Unnable to discover account(s) in target resource '" + targetresource.getId() + "' with error message=" + e.getMessage() + ", we will just skip it.",
                                    e
                                );
                                continue;
                            }
                        }
                    }
                }

                // Reached even if every resource was skipped; the event then reports zero counts.
                postProcessing(context);
                logger.info("Account discovery task finished, total users not in sync=" + userCounts);
            } else {
                // The string "UCM AccountDiscovery task is disabled" is written to the log.
                logger.info("UCM " + "AccountDiscovery" + " task is disabled");
            }
        } catch (Throwable e) {
            // Any unexpected failure still calls postProcessing, so a completion event is
            // attempted and the log appender added in preProcessing is removed.
            logger.error("Unknown Exception", e);
            postProcessing(context);
        }
    }

    /**
     * Discover user accounts in specified target resource.
     * This method will compare all retrieve user from target resource and user
     * from UCM database, after that merge and save as single object.
     * @param targetresource the target resource object
     * @param reconAccountUUID uuid of reconciliation account from target resource
     */
    private void discoverAccountsAndSaveIntoDatabase(IPasswordTargetResource targetresource, String reconAccountUUID) {
        IUCMService ucmService = serverContext.getUCMService();
        UCMTargetResourceUtil util = new UCMTargetResourceUtil();
        // Looks up the reconciliation credential by its UUID; its user id and clear-text password
        // are the login for the target resource.
        IUCMCredential reconAccount = ucmService.findCredentialByUUID(
            serverContext.getServerSession(),
            reconAccountUUID,
            null
        );
        String reconAccountId = reconAccount.getUserId();
        String reconAccountPwd = reconAccount.getPassword().getClearValue();

        logger.debug("retrieve user ids from target resource, targetRscId=" + targetresource.getId());
        // Each returned UCMUserTO is an account on the target and carries an isExistInUcm flag.
        List<UCMUserTO> externUsers = ucmService.retrieveTargetResourceCredentials(
            serverContext.getServerSession(),
            (PasswordTargetResource) targetresource,
            reconAccountId,
            reconAccountPwd
        );

        logger.debug("retrieve user ids from UCM, targetRscId=" + targetresource.getId());
        // The exclusion list holds every user id found on the target plus the reconciliation
        // account's id. It is passed with the resource UUID to get the UCM-side users, so the
        // reconciliation account is never reported.
        List<String> excludedUserIds = util.convertUCMUserToListIds(externUsers);
        excludedUserIds.add(reconAccountId);
        List<UCMUserTO> internUsers = ucmService.listUCMCredUserIdByTargetRscUUID(
            serverContext.getServerSession(),
            targetresource.getUUID(),
            excludedUserIds
        );

        // Gathers the mismatches: first the target accounts whose isExistInUcm is false, then all
        // of internUsers. Example: the target returns alice (in UCM) and bob (not in UCM), and
        // internUsers is [carol]. The list becomes [bob, carol], externUsrNotInSync rises by 1 and
        // userCounts by 2.
        List<UCMUserTO> existingUsers = new ArrayList<>();

        if (externUsers != null && !externUsers.isEmpty()) {
            for (UCMUserTO externUser : externUsers) {
                if (!externUser.isExistInUcm()) {
                    existingUsers.add(externUser);
                    externUsrNotInSync++;
                }
            }
        }

        existingUsers.addAll(internUsers);
        List<AccountDiscovery> saveableAccounts = new ArrayList<>();
        for (UCMUserTO user : existingUsers) {
            // The host depends only on the resource, so it is the same for every user.
            String host = util.parseTargetResourceHost(targetresource);
            String roles = user.getPrivilegeLevel();

            // Roles longer than 64 characters keep only their first 64. A 70-character value
            // becomes characters 0 to 63.
            if (roles != null && roles.length() > 64) {
                roles = roles.substring(0, 64);
                logger.debug("User role more than 64 character and will be truncated to 64 character, userId=" + user.getUserId() + ", host=" + host);
            }

            // The last two arguments are always opposites: isExistInUcm and its negation.
            saveableAccounts.add(
                new AccountDiscovery(user.getUserId(),
                                     targetresource.getId(),
                                     targetresource.getHandlerClass(),
                                     host,
                                     roles,
                                     null,
                                     user.isExistInUcm(),
                                     !user.isExistInUcm())
            );

            userCounts++;
        }

        // One save call per resource with all of its rows; the list may be empty when nothing is
        // out of sync.
        ucmService.saveAccountDiscovery(serverContext.getServerSession(), saveableAccounts);
    }

    @Override
    public long getFirstTimeRun() {
        // The configured first run Date is returned as epoch milliseconds.
        return configuration.getAccountDiscoveryTaskFirstTime().getTime();
    }

    @Override
    public long getPeriod() {
        // The configured period is treated as hours. 1000 * 60 * 60 is 3,600,000 ms per hour, so a
        // period of 24 gives 86,400,000 ms. The int constant is multiplied into a long, so large
        // periods do not overflow int.
        long period = configuration.getAccountDiscoveryTaskPeriod();
        period *= 1000 * 60 * 60;
        return period;
    }

    @Override
    public String getRunOnServer() {
        IServer server = configuration.getBackgroundTaskServer();

        // With no background server configured, scheduling fails with a NullPointerException that
        // carries a message.
        if (server == null) {
            throw new NullPointerException("Please specify server instance");
        }

        return server.getId();
    }

    @Override
    public boolean isPropertiesEquals(UCMConfiguration configuration) {
        // Returns false if the enabled flag, the period or the first run time differs between the
        // given configuration and the one this task holds; other settings are not compared.
        if (configuration.isAccountDiscoveryTaskEnabled() != this.configuration.isAccountDiscoveryTaskEnabled() ||
            configuration.getAccountDiscoveryTaskPeriod() != this.configuration.getAccountDiscoveryTaskPeriod() ||
            configuration.getAccountDiscoveryTaskFirstTime().getTime() != getFirstTimeRun()) {

            return false;
        }
        return true;
    }

    /**
     * Retrieve target resources by target resource types.
     * @param session the user session
     * @param targetRscType target resource type
     * @param params the params
     * @return the target resources
     */
    private Collection<IPasswordTargetResource> getExistingTargetRsc(ISession session,
                                                                     String targetRscType,
                                                                     Map<String, String> params) {
        Collection<IPasswordTargetResource> targetResources = new ArrayList<>();

        // Returns the service result directly, which may be null, as the caller checks. The empty
        // list is returned only when serverContext is null.
        if (serverContext != null) {
            IUCMService ucmService = serverContext.getUCMService();
            return ucmService.getPasswordTargetResourceByType(session, targetRscType, params);
        }

        return targetResources;
    }

    /**
     * Get session wrapper for Database manager.
     * @param readOnly whether enable read only database session
     * @param txnId the transaction id
     * @param params the additional sessions parameters
     * @return the session wrapper
     */
    private HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean readOnly, String txnId, Map<String, String> params) {
        // The persistence manager is cast to PersistenceManager to reach its getSessionWrapper
        // method.
        return ((PersistenceManager)serverContext.getPersistenceManager()).getSessionWrapper(readOnly, txnId, params);
    }

    /**
     * Clear AccountDiscovery table by executing hibernate HQL delete from.
     */
    private void clearTable() {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);
            Session hSession = sw.getSession();
            // An HQL bulk delete removes every AccountDiscovery row in one write session.
            Query query = hSession.createQuery("delete from AccountDiscovery");
            query.executeUpdate();
            // The commit happens only if the delete succeeded; the wrapper is closed in every
            // case.
            sw.commit();
        } catch (Exception e) {
            logger.error("Failed to clear table", e);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Create the event based on {@link IScheduledTask.IExecutionContext}.
     * @param session the session
     * @param eContext the execution context
     * @param totalUserNotInSync total user not in sync
     * @param externUsrNotInSync total extern user not in sync
     * @param type the event type
     * @param result the event result
     * @return the event
     */
    private IEvent createEvent(
            ISession session,
            IScheduledTask.IExecutionContext eContext,
            int totalUserNotInSync,
            int externUsrNotInSync,
            EnumConstant.EventTypeTO type,
            EventResult result) {
        // we will always generate event
        UCMEvent ucmEvent = new UCMEvent(session, taskGetId(), "-", "-", "-");
        // The server user is passed for both user arguments.
        ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, type, serverContext.getServerUser(), serverContext.getServerUser(), result);
        String eventMsg = createEventMessage(eContext, totalUserNotInSync, externUsrNotInSync);
        ucmEvent.setMessage(eventMsg);
        // The event is built from the response data that UCMEvent produces.
        IResponse res = ucmEvent.toEventResponseData(null);
        return ucmEvent.toEvent(res);
    }

    /**
     * Create event message used for event record.
     * @param context the execution context
     * @param totalUserNotInSync total user not found in sync
     * @param externUsrNotInSync total extern user not found in sync
     * @return the message
     */
    private String createEventMessage(IScheduledTask.IExecutionContext context, int totalUserNotInSync, int externUsrNotInSync) {
        // Event Message
        StringBuilder sb = new StringBuilder();
        // Example: total 5 and extern 2 give the header plus "found in target but not in UCM: 2"
        // and "found in UCM but not in target: 3". When the total is 0, or every mismatch came
        // from the target, only the header and the next run time are written.
        sb.append("Total account(s) not in sync: " + totalUserNotInSync + ",");

        if (totalUserNotInSync > 0 && totalUserNotInSync > externUsrNotInSync) {
            sb.append("\nTotal account(s) found in target resource but not found in UCM: " + externUsrNotInSync + ",");
            sb.append("\nTotal account(s) found in UCM but not found in target resource: " + (totalUserNotInSync - externUsrNotInSync) + ",");
        }

        // "Unknown" is used when the computed next time is not positive.
        String execTime = getNextExecTimeAsString(context, "Unknown");

        sb.append("\n\nNext task would be executed at: " + execTime);
        return sb.toString();
    }

    /**
     * String representation of next execution time of this task, will return the parameters failMessage if the time calculation failed.
     * @param context the task context, if context is not properly filled the method will failed
     * @param failMessage the message if time calculation failed
     */
    private String getNextExecTimeAsString(IScheduledTask.IExecutionContext context, String failMessage) {
        long longExecTime = getNextExecTime(context);
        String execTime = failMessage;
        // Only a positive time is formatted, using the default Date.toString format.
        if (longExecTime > 0) {
            Date date = new Date(longExecTime);
            execTime = date.toString();
        }
        return execTime;
    }

    private long getNextExecTime(IScheduledTask.IExecutionContext context) {
        // Next run = the context's actual execution time + getPeriod() ms. For example, a run at
        // time T with a 24-hour period gives T + 86,400,000.
        long actual = context.getActualExecutionTime();
        long longPeriod = this.getPeriod();
        return actual + longPeriod;
    }

    /**
     * Pre-processing method. Report events, do initialization and variable assignments before processing logic.
     * @param context the execution context
     */
    private void preProcessing(IScheduledTask.IExecutionContext context) {
        // Recorded before any other work, so the elapsed time covers the whole run.
        startTime = System.currentTimeMillis();
        try {

            // The buffer is emptied so the captured log holds only this run. The appender then
            // copies this logger's output into stringWriter until postProcessing removes it.
            stringWriter.getBuffer().setLength(0);
            IHousekeepingFunction.Helper.addWriterAppender(logger, stringWriter, null);

            // The start event carries zero counts because nothing has been discovered yet.
            IEvent eventStart =
                createEvent(
                    serverContext.getServerSession(),
                    context,
                    0,
                    0,
                    EnumConstant.EventTypeTO.AccountDiscoveryStarted,
                    EventResult.SUCCESSFUL
                );

            eventStart.setField("issueTimeMilis", System.currentTimeMillis());
            // The event expires one hour (3,600,000 ms) after it is issued.
            eventStart.setField("expiredTimeMilis", (System.currentTimeMillis() + 60 * 60 * 1000));
            eventStart.setField("startTime", new Date(startTime));

            Date nextExecutionTime = new Date(getNextExecTime(context));

            eventStart.setField("nextExecTime", nextExecutionTime);
            serverContext.getEventService().reportEvent(eventStart);

        } catch (Exception e) {
            logger.error("Failed to do preProcessing for UCM " + "Account Discovery" + " Task", e);
        }
    }

    /**
     * Post-processing method. Report events, do perform additional cleanup,
     * close writer and other variable assignments after processing logic.
     * @param context the execution context
     */
    private void postProcessing(IScheduledTask.IExecutionContext context) {

        try {
            // event after finish
            IEvent eventCompleted =
                createEvent(
                    serverContext.getServerSession(),
                    context,
                    userCounts,
                    externUsrNotInSync,
                    EnumConstant.EventTypeTO.AccountDiscoveryCompleted,
                    EventResult.SUCCESSFUL
                );

            // The log text captured during the run is attached to the completion event under this
            // field name.
            eventCompleted.setField("UCMCredentialUpdaterDetail", stringWriter.toString());

            eventCompleted.setField("issueTimeMilis", System.currentTimeMillis());
            eventCompleted.setField("expiredTimeMilis", (System.currentTimeMillis() + 60 * 60 * 1000));

            // Elapsed time runs from the startTime set in preProcessing to now.
            Long elapsedTime = System.currentTimeMillis() - startTime;
            eventCompleted.setField("startTime", new Date(startTime));
            eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
            eventCompleted.setField("elapsedTime", elapsedTime);

            Date nextExecutionTime = new Date(getNextExecTime(context));

            eventCompleted.setField("nextExecTime", nextExecutionTime);
            stringWriter.flush();
            // The captured text was already copied into the event above, so removing the appender
            // before reporting loses nothing from this run.
            IHousekeepingFunction.Helper.removeWriterAppender(logger);

            serverContext.getEventService().reportEvent(eventCompleted);

        } catch (Exception e) {
            // Failures here are only logged; taskRun does not rethrow them.
            logger.error("Failed to do postProcessing for UCM " + "Account Discovery" + " Task", e);
        }
    }
}
