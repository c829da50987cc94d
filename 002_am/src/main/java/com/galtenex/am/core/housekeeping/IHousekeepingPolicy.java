package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.HkInactiveUserBean;
import com.galtenex.am.dto.bean.PurgeHardwareTokenRules;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Housekeeping settings stored as named attributes. Each key string below is matched by a
 * definition, and each definition lists its type, its encryption flag, its default and, for
 * numbers, its declared floor and ceiling. The getters below document that they fall back to the
 * default when no value is stored.
 */
public interface IHousekeepingPolicy extends IPolicy, IEditableBaseObject, IsSerializable {

    /**
     * Fixed object id for this policy, so code refers to a single shared housekeeping policy
     * instance by this name.
     */
    public static final String OBJECT_ID = "DefaultHousekeepingPolicy";

    /**
     * These key strings name the stored attributes. Renaming one changes the key used for lookup,
     * so values already saved under the old key are no longer matched.
     */
    static final String ATTR_records_per_transaction = "recordsPerTransaction";
    static final String ATTR_suspend_inactive_users_rules = "suspendInactiveUsersRules";
    static final String ATTR_suspend_inactive_users = "suspendInactiveUsers";
    static final String ATTR_suspend_inactive_users_max_days = "suspendInactiveUsersMaxDays";
    static final String ATTR_suspend_inactive_users_max_days_after_first_login = "suspendInactiveUsersMaxDaysAfterFirstLogin";
    static final String ATTR_delete_inactive_users_rules = "deleteInactiveUsersRules";
    static final String ATTR_delete_inactive_users = "deleteInactiveUsers";
    static final String ATTR_delete_inactive_users_max_days = "deleteInactiveUsersMaxDays";
    static final String ATTR_delete_inactive_users_max_days_after_first_login = "deleteInactiveUsersMaxDaysAfterFirstLogin";
    static final String ATTR_user_reconciliation = "userReconciliation";
    static final String ATTR_user_reconciliation_last_login = "userReconciliationLastLogin";
    static final String ATTR_user_reconciliation_batch = "userReconciliationBatch";
    static final String ATTR_purge_audits = "purgeAudits";
    static final String ATTR_purge_audits_max_days = "purgeAuditsMaxDays";
    static final String ATTR_purge_audits_orphaned = "purgeOrphanedAuditAttrs";
    static final String ATTR_purge_deleted_objects = "purgeDeletedObjects";
    static final String ATTR_purge_deleted_objects_max_days = "purgeDeletedObjectsMaxDays";
    static final String ATTR_purge_events = "purgeEvents";
    static final String ATTR_purge_events_max_days = "purgeEventsMaxDays";
    static final String ATTR_purge_tokens = "purgeTokens";
    static final String ATTR_purge_tokens_max_days = "purgeTokensMaxDays";
    static final String ATTR_deleted_tokens_per_batch = "deletedTokensPerBatch";
    static final String ATTR_purge_workflowRequests = "purgeWorkflowRequests";
    static final String ATTR_purge_workflowRequests_maxDays = "purgeWorkflowRequestsMaxDays";
    static final String ATTR_purge_workflowRequests_batchSize = "purgeWorkflowRequestsPerBatch";
    static final String ATTR_purge_pinmailers = "purgePinMailers";
    static final String ATTR_purge_pinmailers_maxDays = "purgePinMailersMaxDays";
    static final String ATTR_purge_pinmailers_batchSize = "purgePinMailersPerBatch";
    static final String ATTR_derby_backup_enabled = "derbyBackupEnabled";
    static final String ATTR_derby_backup_directory = "derbyBackupDirectory";
    static final String ATTR_num_of_retries = "numOfRetries";
    static final String ATTR_wait_time_for_retry_seconds = "waitTimeForRetryInSeconds";
    /**
     * This key starts with a capital letter, unlike the other keys. It has to be used exactly as
     * written.
     */
    static final String ATTR_PurgeHardwareTokenRules = "PurgeHardwareTokenRules";
    static final String ATTR_purge_UCMCompletedRequests = "purgeUCMCompletedRequests";
    static final String ATTR_purge_UCMCompletedRequests_maxDays = "purgeUCMCompletedRequestsMaxDays";
    static final String ATTR_purge_UCMApprovedNeverCheckoutRequests = "purgeUCMApprovedNeverCheckoutRequests";
    /**
     * The constant name says "Request", but the key string says "Requests". The key string is the
     * value actually stored.
     */
    static final String ATTR_purge_UCMApprovedNeverCheckoutRequest_maxDays = "purgeUCMApprovedNeverCheckoutRequestsMaxDays";
    /**
     * The getter and setter for this key are named getPurgeUCMRequestsBatchSize and
     * setPurgeUCMRequestsBatchSize.
     */
    static final String ATTR_purge_UCMWorkflowRequests_batchSize = "purgeUCMWorkflowRequestsPerBatch";
    static final String ATTR_purge_bulkjobs = "purgeBulkJobs";
    static final String ATTR_purge_bulkjobs_maxDays = "purgeBulkJobsMaxDays";
    public static final String ATTR_video_archiving_folder = "videoArchivingFolder";
	public static final String ATTR_archive_video_older_than_days = "archiveVideoOlderThanDays";
	public static final String ATTR_purge_UCMRecorderData = "purgeUCMRecorderData";
    public static final String ATTR_purge_UCMRecorderData_max_days = "purgeUCMRecorderDataMaxDays";
    public static final String ATTR_video_recording_storage = "videoRecordingStorage";

    /**
     * Attribute definitions.
     */

    static final AttributeDefinition RECORDS_PER_TRANSACTION = new AttributeDefinition(ATTR_records_per_transaction,
        AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Integer(1000)).setFloor(100).setCeiling(100000);
    /**
     * A JSON-typed attribute with no default value, paired with a converter that maps the stored
     * JSON to and from HkInactiveUserBean.
     */
    static final AttributeDefinition SUSPEND_INACTIVE_USERS_RULES = new AttributeDefinition(ATTR_suspend_inactive_users_rules,
    		AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setJsonableTOConverter(
            new IJsonableTOConverter<HkInactiveUserBean>() {
                @Override
                public JSONObject convertToJson(HkInactiveUserBean to) {
                	// remove null objects before serialize
                	for (Iterator<HkInactiveUserBean.Entry> iterator = to.getEntries().iterator(); iterator.hasNext();) {
                		// Entries can arrive as null, and the serializer is only handed a list
                		// with those gaps removed. Removing through the iterator is what keeps the
                		// walk legal. Calling remove on the list itself while iterating would
                		// throw ConcurrentModificationException.
                		if (iterator.next() == null)
                			iterator.remove();
                	}
                    return JSONSerializer.toJSONObject(to);
                }
                @Override
                public HkInactiveUserBean convertToTransferObject(JSONObject json) {
                    // If the JSON carries no entries, the loop below depends on the bean still
                    // exposing a non-null collection, or it fails with NullPointerException.
                    HkInactiveUserBean to = JSONSerializer.toObject(json, HkInactiveUserBean.class);
                	// The same null cleanup runs after parsing, so callers of the rules getters
                	// never see a null entry, whatever the stored JSON held. For example, a stored
                	// list of [a, null, b] comes back as [a, b]. An empty list stays empty.
                	for (Iterator<HkInactiveUserBean.Entry> iterator = to.getEntries().iterator(); iterator.hasNext();) {
                		if (iterator.next() == null)
                			iterator.remove();
                	}
                    // The bean is returned after the cleanup, so it holds only non-null entries.
                    return to;
                }
            });
    /**
     * Suspension of inactive users is off unless it is set explicitly.
     */
    static final AttributeDefinition SUSPEND_INACTIVE_USERS = new AttributeDefinition(ATTR_suspend_inactive_users,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(false));
    /**
     * Declared range is 7 to 10000 days, with a default of 90. The same bounds are used by the
     * other max-days settings for user suspension and deletion.
     */
    static final AttributeDefinition SUSPEND_INACTIVE_USERS_MAX_DAYS = new AttributeDefinition(
        ATTR_suspend_inactive_users_max_days, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Integer(90)).setFloor(7).setCeiling(10000);
    /**
     * A separate limit that uses the same range and the same default of 90 days.
     */
    static final AttributeDefinition SUSPEND_INACTIVE_USERS_MAX_DAYS_AFTER_FIRST_LOGIN = new AttributeDefinition(
        ATTR_suspend_inactive_users_max_days_after_first_login, AttributeTO.DataType.INTEGER,
        AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Integer(90)).setFloor(7).setCeiling(10000);
    /**
     * Built the same way as the suspend rules definition, with an identical converter. A change to
     * one converter's null handling should be mirrored here, or the two rule sets will behave
     * differently.
     */
    static final AttributeDefinition DELETE_INACTIVE_USERS_RULES = new AttributeDefinition(ATTR_delete_inactive_users_rules,
    		AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setJsonableTOConverter(
            new IJsonableTOConverter<HkInactiveUserBean>() {
                @Override
                public JSONObject convertToJson(HkInactiveUserBean to) {
                	// remove null objects before serialize
                	for (Iterator<HkInactiveUserBean.Entry> iterator = to.getEntries().iterator(); iterator.hasNext();) {
                		if (iterator.next() == null)
                			iterator.remove();
                	}
                    return JSONSerializer.toJSONObject(to);
                }
                @Override
                public HkInactiveUserBean convertToTransferObject(JSONObject json) {
                    // Parsed with the same bean type as the suspend rules, so both rule sets share
                    // one JSON shape.
                    HkInactiveUserBean to = JSONSerializer.toObject(json, HkInactiveUserBean.class);
                	// Nulls are removed after parsing, as with the suspend rules, so the delete
                	// rules getter returns only non-null entries.
                	for (Iterator<HkInactiveUserBean.Entry> iterator = to.getEntries().iterator(); iterator.hasNext();) {
                		if (iterator.next() == null)
                			iterator.remove();
                	}
                    // The bean is returned with its null entries already removed.
                    return to;
                }
            });
    /**
     * Deletion of inactive users defaults to off, as suspension does.
     */
    static final AttributeDefinition DELETE_INACTIVE_USERS = new AttributeDefinition(ATTR_delete_inactive_users,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(false));
    /**
     * Declared range is 7 to 10000 days, with a default of 90.
     */
    static final AttributeDefinition DELETE_INACTIVE_USERS_MAX_DAYS = new AttributeDefinition(
        ATTR_delete_inactive_users_max_days, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Integer(90)).setFloor(7).setCeiling(10000);
    /**
     * A separate limit after first login, with the same range and the same default of 90.
     */
    static final AttributeDefinition DELETE_INACTIVE_USERS_MAX_DAYS_AFTER_FIRST_LOGIN = new AttributeDefinition(
        ATTR_delete_inactive_users_max_days_after_first_login, AttributeTO.DataType.INTEGER,
        AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Integer(90)).setFloor(7).setCeiling(10000);
    /**
     * Purging audits is on by default.
     */
    static final AttributeDefinition PURGE_AUDITS = new AttributeDefinition(ATTR_purge_audits,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(true));
    /**
     * Declared range is 7 to 10000 days, with a default of 30.
     */
    static final AttributeDefinition PURGE_AUDITS_MAX_DAYS = new AttributeDefinition(ATTR_purge_audits_max_days,
        AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Integer(30))
        .setFloor(7).setCeiling(10000);
    /**
     * Defaults to false. It is the only purge switch in this group that starts off.
     */
    static final AttributeDefinition PURGE_AUDITS_ORPHANED = new AttributeDefinition(ATTR_purge_audits_orphaned,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
    /**
     * Purging deleted objects is on by default.
     */
    static final AttributeDefinition PURGE_DELETED_OBJECTS = new AttributeDefinition(ATTR_purge_deleted_objects,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(true));
    /**
     * Declared range is 7 to 10000 days, with a default of 30.
     */
    static final AttributeDefinition PURGE_DELETED_OBJECTS_MAX_DAYS = new AttributeDefinition(
        ATTR_purge_deleted_objects_max_days, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Integer(30)).setFloor(7).setCeiling(10000);
    // attribute definition for user reconciliation
    static final AttributeDefinition USER_RECONCILIATION = new AttributeDefinition(ATTR_user_reconciliation,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(new Boolean(false));
    /**
     * A day count, declared between 7 and 10000, with a default of 90.
     */
    static final AttributeDefinition USER_RECONCILIATION_LAST_LOGIN = new AttributeDefinition(
        ATTR_user_reconciliation_last_login, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Integer(90)).setFloor(7).setCeiling(10000);
    /**
     * Users handled per batch. Declared range is 10 to 300, with a default of 100.
     */
    static final AttributeDefinition USER_RECONCILIATION_BATCH = new AttributeDefinition(
        ATTR_user_reconciliation_batch, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Integer(100)).setFloor(10).setCeiling(300);
    // attribute definition for history events
    static final AttributeDefinition PURGE_EVENTS = new AttributeDefinition(ATTR_purge_events,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(true));
    /**
     * Declared range is 7 to 10000 days, with a default of 30.
     */
    static final AttributeDefinition PURGE_EVENTS_MAX_DAYS = new AttributeDefinition(ATTR_purge_events_max_days,
        AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Integer(30)).setFloor(7).setCeiling(10000);
    // attribute definition for tokens
    static final AttributeDefinition PURGE_TOKENS = new AttributeDefinition(ATTR_purge_tokens,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(true));
    /**
     * Tighter than the other retention settings. Declared range is 1 to 365 days, with a default
     * of 3.
     */
    static final AttributeDefinition PURGE_TOKENS_MAX_DAYS = new AttributeDefinition(ATTR_purge_tokens_max_days,
        AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Integer(3)).setFloor(1).setCeiling(365);
    // The Derby backup related attributes
    static final AttributeDefinition DERBY_BACKUP_DIRECTORY = new AttributeDefinition(ATTR_derby_backup_directory,
        AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("backup");
    /**
     * Derby backup is off by default.
     */
    static final AttributeDefinition DERBY_BACKUP_ENABLED = new AttributeDefinition(ATTR_derby_backup_enabled,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);
    // The deleted tokens per batch
    static final AttributeDefinition DELETED_TOKENS_PER_BATCH = new AttributeDefinition(ATTR_deleted_tokens_per_batch,
        AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(1000).setFloor(1).setCeiling(2500);
    // The Retry attempts
    static final AttributeDefinition NUM_OF_RETRIES = new AttributeDefinition(ATTR_num_of_retries,
        AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(2).setFloor(0).setCeiling(10);
    // The time for each retry iteration
    static final AttributeDefinition WAIT_TIME_FOR_RETRY_IN_SECONDS = new AttributeDefinition(ATTR_wait_time_for_retry_seconds,
        AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(15).setFloor(1).setCeiling(120);
    //purge workflow requests
    static final AttributeDefinition PURGE_WORKFLOW_REQUESTS = new AttributeDefinition(ATTR_purge_workflowRequests,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
    /**
     * Declared range is 1 to 365 days, with a default of 30.
     */
    static final AttributeDefinition PURGE_WORKFLOW_REQUESTS_MAX_DAYS = new AttributeDefinition(ATTR_purge_workflowRequests_maxDays,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30).setFloor(1).setCeiling(365);
    /**
     * Batch sizes for workflow requests, pin mailers and UCM requests all share a range of 1 to
     * 100, with a default of 5.
     */
    static final AttributeDefinition PURGE_WORKFLOW_REQUESTS_BATCH_SIZE = new AttributeDefinition(ATTR_purge_workflowRequests_batchSize,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(5).setFloor(1).setCeiling(100);
    // purge pinmailers
    static final AttributeDefinition PURGE_PINMAILERS = new AttributeDefinition(ATTR_purge_pinmailers,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
    /**
     * Declared range is 1 to 365 days, with a default of 30.
     */
    static final AttributeDefinition PURGE_PINMAILERS_MAX_DAYS = new AttributeDefinition(ATTR_purge_pinmailers_maxDays,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30).setFloor(1).setCeiling(365);
    static final AttributeDefinition PURGE_PINMAILERS_BATCH_SIZE = new AttributeDefinition(ATTR_purge_pinmailers_batchSize,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(5).setFloor(1).setCeiling(100);

    /**
     * Unlike the inactive-user rules, this converter does no null filtering. Whatever the
     * serializer produces is passed through unchanged in both directions.
     */
    static final AttributeDefinition PURGE_HARDWARE_TOKEN_RULES = new AttributeDefinition(ATTR_PurgeHardwareTokenRules,
            AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setJsonableTOConverter(
            new IJsonableTOConverter<PurgeHardwareTokenRules>() {
                @Override
                public JSONObject convertToJson(PurgeHardwareTokenRules to) {
                    // The rules object goes straight to the serializer, with no cleanup step.
                    return JSONSerializer.toJSONObject(to);
                }
                @Override
                public PurgeHardwareTokenRules convertToTransferObject(JSONObject json) {
                    // The parsed object is returned exactly as the serializer builds it.
                    return JSONSerializer
                            .toObject(json, PurgeHardwareTokenRules.class);
                }
            });
    //purge UCM completed certificate requests
    static final AttributeDefinition PURGE_UCM_COMPLETED_REQUESTS = new AttributeDefinition(ATTR_purge_UCMCompletedRequests,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
    /**
     * The default of 1 day equals the floor, so completed requests are eligible for purging after
     * a single day unless this is raised.
     */
    static final AttributeDefinition PURGE_UCM_COMPLETED_REQUESTS_MAX_DAYS = new AttributeDefinition(ATTR_purge_UCMCompletedRequests_maxDays,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(1).setFloor(1).setCeiling(365);
    //purge UCM approved never checked out certificate requests
    static final AttributeDefinition PURGE_UCM_APPROVED_NEVER_CHECKOUT_REQUESTS = new AttributeDefinition(ATTR_purge_UCMApprovedNeverCheckoutRequests,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
    /**
     * Declared range is 1 to 365 days, with a default of 30.
     */
    static final AttributeDefinition PURGE_UCM_APPROVED_NEVER_CHECKOUT_REQUESTS_MAX_DAYS = new AttributeDefinition(ATTR_purge_UCMApprovedNeverCheckoutRequest_maxDays,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30).setFloor(1).setCeiling(365);
    static final AttributeDefinition PURGE_UCM_WORKFLOW_REQUESTS_BATCH_SIZE = new AttributeDefinition(ATTR_purge_UCMWorkflowRequests_batchSize,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(5).setFloor(1).setCeiling(100);
    //purge bulk jobs
    static final AttributeDefinition PURGE_BULKJOBS = new AttributeDefinition(ATTR_purge_bulkjobs,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
    /**
     * The ceiling here is 60 days, far below the other retention settings. The default is 7.
     */
    static final AttributeDefinition PURGE_BULKJOBS_MAX_DAYS = new AttributeDefinition(ATTR_purge_bulkjobs_maxDays,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(7).setFloor(1).setCeiling(60);
    // archive video recordings
    static final AttributeDefinition VIDEO_ARCHIVING_FOLDER = new AttributeDefinition(ATTR_video_archiving_folder,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * No floor or ceiling is declared here, unlike the other day counts in this interface. The
     * default is 20 days.
     */
    static final AttributeDefinition ARCHIVE_VIDEO_OLDER_THAN_DAYS = new AttributeDefinition(ATTR_archive_video_older_than_days,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(20);
    /**
     * Purging UCM recorder data is on by default.
     */
    static final AttributeDefinition PURGE_UCM_RECORDER_DATA = new AttributeDefinition(ATTR_purge_UCMRecorderData,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(true);
    /**
     * Declared range is 7 to 10000 days, with a default of 30.
     */
    static final AttributeDefinition PURGE_UCM_RECORDER_DATA_MAX_DAYS = new AttributeDefinition(ATTR_purge_UCMRecorderData_max_days,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30).setFloor(7).setCeiling(10000);
    /**
     * Only the two listed strings are declared as choices, and "Database" is the default. Any
     * caller that compares the stored value against one of these names must use the exact
     * spelling, including case.
     */
    static final AttributeDefinition VIDEO_RECORDING_STORAGE = new AttributeDefinition(ATTR_video_recording_storage,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
            .setChoiceList(new String[] { "Database", "ArchiveFolder"})
            .setDefaultValue("Database");

    /**
     * Attribute definitions array.
     */
    static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        RECORDS_PER_TRANSACTION,
        SUSPEND_INACTIVE_USERS,
        SUSPEND_INACTIVE_USERS_RULES,
        SUSPEND_INACTIVE_USERS_MAX_DAYS,
        SUSPEND_INACTIVE_USERS_MAX_DAYS_AFTER_FIRST_LOGIN,
        DELETE_INACTIVE_USERS,
        DELETE_INACTIVE_USERS_RULES,
        DELETE_INACTIVE_USERS_MAX_DAYS,
        DELETE_INACTIVE_USERS_MAX_DAYS_AFTER_FIRST_LOGIN,
        USER_RECONCILIATION,
        USER_RECONCILIATION_LAST_LOGIN,
        USER_RECONCILIATION_BATCH,
        PURGE_AUDITS,
        PURGE_AUDITS_MAX_DAYS,
        PURGE_AUDITS_ORPHANED,
        PURGE_DELETED_OBJECTS,
        PURGE_DELETED_OBJECTS_MAX_DAYS,
        PURGE_EVENTS,
        PURGE_EVENTS_MAX_DAYS,
        PURGE_TOKENS,
        PURGE_TOKENS_MAX_DAYS,
        DERBY_BACKUP_DIRECTORY,
        DERBY_BACKUP_ENABLED,
        DELETED_TOKENS_PER_BATCH,
        NUM_OF_RETRIES,
        WAIT_TIME_FOR_RETRY_IN_SECONDS,
        PURGE_WORKFLOW_REQUESTS,
        PURGE_WORKFLOW_REQUESTS_MAX_DAYS,
        PURGE_WORKFLOW_REQUESTS_BATCH_SIZE,
        PURGE_PINMAILERS,
        PURGE_PINMAILERS_MAX_DAYS,
        PURGE_PINMAILERS_BATCH_SIZE,
        PURGE_HARDWARE_TOKEN_RULES,
        PURGE_UCM_COMPLETED_REQUESTS,
        PURGE_UCM_COMPLETED_REQUESTS_MAX_DAYS,
        PURGE_UCM_APPROVED_NEVER_CHECKOUT_REQUESTS,
        PURGE_UCM_APPROVED_NEVER_CHECKOUT_REQUESTS_MAX_DAYS,
        PURGE_UCM_WORKFLOW_REQUESTS_BATCH_SIZE,
        PURGE_BULKJOBS,
        PURGE_BULKJOBS_MAX_DAYS,
        VIDEO_ARCHIVING_FOLDER,
        ARCHIVE_VIDEO_OLDER_THAN_DAYS,
        PURGE_UCM_RECORDER_DATA,
        PURGE_UCM_RECORDER_DATA_MAX_DAYS,
        VIDEO_RECORDING_STORAGE
        };
    /**
     * Lookup map built from ATTRIBUTE_DEFINITIONS, so a definition that is declared but left out
     * of that array has no entry here. Static interface fields initialise in textual order, so the
     * array has to be declared above this line. Declaring it below would make it null when this
     * map is built.
     */
    static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
            AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Returns the records per transaction.
     * 
     * @return  Record per transaction count, or the default value if no value found.
     */
    public Integer getRecordsPerTransaction();

    /**
     * Set records per transaction.
     * 
     * @param recordsPerTransaction  Records per transaction.
     */
    public void setRecordsPerTransaction(Integer recordsPerTransaction);

    /**
     * Returns true if the suspend inactive user housekeeping task is enabled.
     * 
     * @return  True if enabled, false if not, or the default value if no value found.
     */
    public Boolean isSuspendInactiveUsersEnabled();

    /**
     * Set true to enable the suspend inactive user housekeeping task.
     * 
     * @param enabled  True to enable.
     */
    public void setSuspendInactiveUsersEnabled(Boolean enabled);

    /**
     * Returns the suspend inactive users max days.
     * 
     * @return  Suspend inactive users max days, or the default value if no value found.
     */
    public Integer getSuspendInactiveUsersMaxDays();

    /**
     * Sets the suspend inactive users max days.
     * 
     * @param maxDays  Max days.
     */
    public void setSuspendInactiveUsersMaxDays(Integer maxDays);

    /**
     * Returns the suspend inactive users max days after first login.
     * 
     * @return  Suspend inactive users max days after first login, or the default value if no value found.
     */
    public Integer getSuspendInactiveUsersMaxDaysAfterFirstLogin();

    /**
     * Sets the suspend inactive users max days after first login.
     * 
     * @param maxDaysAfterFirstLogin  Suspend inactive users max days after first login.
     */
    public void setSuspendInactiveUsersMaxDaysAfterFirstLogin(Integer maxDaysAfterFirstLogin);

    /**
     * Returns the HkInactiveUserBean to which the suspend inactive user housekeeping applies, or null.
     * 
     * @return  HkInactiveUserBean, or null.
     */
    public HkInactiveUserBean getSuspendInactiveUsersRules();

    /**
     * Returns true if the delete inactive user housekeeping task is enabled.
     * 
     * @return  True if enabled, false if not, or the default value if no value found.
     */
    public Boolean isDeleteInactiveUsersEnabled();

    /**
     * Set true to enable the delete inactive user housekeeping task.
     * 
     * @param enabled  True to enable.
     */
    public void setDeleteInactiveUsersEnabled(Boolean enabled);

    /**
     * Returns the HkInactiveUserBean to which the delete inactive user housekeeping applies, or null.
     * 
     * @return HkInactiveUserBean, or null.
     */
    public HkInactiveUserBean getDeleteInactiveUsersRules();

    /**
     * Returns the delete inactive users max days.
     * 
     * @return Delete inactive users max days, or the default value if no value found.
     */
    public Integer getDeleteInactiveUsersMaxDays();

    /**
     * Sets the delete inactive users max days.
     * 
     * @param maxDays  Max days.
     */
    public void setDeleteInactiveUsersMaxDays(Integer maxDays);

    /**
     * Returns the delete inactive users max days after first login.
     * 
     * @return  Delete inactive users max days after first login, or the default value if no value found.
     */
    public Integer getDeleteInactiveUsersMaxDaysAfterFirstLogin();

    /**
     * Sets the delete inactive users max days after first login.
     * 
     * @param maxDaysAfterFirstLogin  Delete inactive users max days after first login.
     */
    public void setDeleteInactiveUsersMaxDaysAfterFirstLogin(Integer maxDaysAfterFirstLogin);

    /**
     * Returns true if the purge audits housekeeping task is enabled.
     * 
     * @return  True if enabled, false if not, or the default value if no value found.
     */
    public Boolean isPurgeAuditsEnabled();

    /**
     * Set true to enable the purge audits housekeeping task.
     * 
     * @param enabled  True to enable.
     */
    public void setPurgeAuditsEnabled(Boolean enabled);

    /**
     * Returns the purge audits max days.
     * 
     * @return  Purge audits max days, or the default value if no value found.
     */
    public Integer getPurgeAuditsMaxDays();

    /**
     * Sets the purge audits max days.
     * 
     * @param maxDays  Max days.
     */
    public void setPurgeAuditsMaxDays(Integer maxDays);

    /**
     * Returns true if the purge deleted objects housekeeping task is enabled.
     * 
     * @return  True if enabled, false if not, or the default value if no value found.
     */
    public Boolean isPurgeDeletedObjectsEnabled();

    /**
     * Set true to enable the purge deleted objects housekeeping task.
     * 
     * @param enabled  True to enable.
     */
    public void setPurgeDeletedObjectsEnabled(Boolean enabled);

    /**
     * Returns the delete objects max days.
     * 
     * @return  Delete objects max days, or the default value if no value found.
     */
    public Integer getDeletedObjectsMaxDays();

    /**
     * Sets the delete objects max days.
     * 
     * @param maxDays  Max days.
     */
    public void setDeletedObjectsMaxDays(Integer maxDays);

    /**
     * Returns true if the user reconciliation housekeeping task is enabled.
     * 
     * @return  True if enabled, false if not, or the default value if no value found.
     */
    public Boolean isUserReconciliationEnabled();

    /**
     * Set true to enable the user reconciliation housekeeping task.
     * 
     * @param enabled  True to enable.
     */
    public void setUserReconciliationEnabled(Boolean enabled);

    /**
     * Returns the user reconciliation last login, which is a parameter for the filter of the reconciliation task, 
     * which is the last login date from the current date.
     * 
     * @return  User reconciliation last login, or the default value if no value found.
     */
    public Integer getUserReconciliationLastLogin();

    /**
     * Sets the user reconciliation "last login" value.
     * 
     * @param lastLogin  The last day value to include in the retrieve of data.
     */
    public void setUserReconciliationLastLogin(Integer lastLogin);

    /**
     * Returns the user reconciliation batch value.
     * 
     * @return  User reconciliation batch value, or the default value if no value found.
     */
    public Integer getUserReconciliationBatch();

    /**
     * Sets the user reconciliation batch value.
     * 
     * @param batch  The number of users to handle in each batch.
     */
    public void setUserReconciliationBatch(Integer batch);

    /**
     * Returns true if the purge events housekeeping task is enabled.
     * 
     * @return  True if enabled, false if not, or the default value if no value found.
     */
    public Boolean isPurgeEventsEnabled();

    /**
     * Set true to enable the purge events housekeeping task.
     * 
     * @param enabled  True to enable.
     */
    public void setPurgeEventsEnabled(Boolean enabled);

    /**
     * Returns the purge events max days.
     * 
     * @return  Purge events max days, or the default value if no value found.
     */
    public Integer getPurgeEventsMaxDays();

    /**
     * Sets the purge events max days.
     * 
     * @param maxDays  Purge events max days.
     */
    public void setPurgeEventsMaxDays(Integer maxDays);

    /**
     * Returns true if the purge tokens housekeeping task is enabled.
     * 
     * @return  True if enabled, false if not, or the default value if no value found.
     */
    public Boolean isPurgeTokenEnabled();

    /**
     * Set true to enable the purge tokens housekeeping task.
     * 
     * @param enabled  True to enable the purge tokens housekeeping task.
     */
    public void setPurgeTokenEnabled(Boolean enabled);

    /**
     * Returns the purge tokens max days.
     * 
     * @return  Purge tokens max days or the default value if no value found.
     */
    public Integer getPurgeTokensMaxDays();

    /**
     * Sets the purge tokens max days.
     * 
     * @param maxDays  Purge tokens max days.
     */
    public void setPurgeTokensMaxDays(Integer maxDays);

    /**
     * Returns the Derby backup directory.
     * 
     * @return  Derby backup directory, or the default value if no value found.
     */
    public String getDerbyBackupDirectory();

    /**
     * Sets the Derby backup directory.
     * 
     * @param directory  Derby backup directory.
     */
    public void setDerbyBackupDirectory(String directory);

    /**
     * Indicates enable or disable the Derby backup housekeeping task.
     * 
     * @return  Whether or not the Derby backup housekeeping task is enabled.
     */
    public boolean isDerbyBackupEnabled();

    /**
     * Set true to enable the Derby backup housekeeping task.
     * 
     * @param enabled  True if to enable.
     */
    public void setDerbyBackupEnabled(boolean enabled);

    /**
     * Returns the deleted tokens per batch.
     * 
     * @return  Deleted tokens per batch or the default value if no value found.
     */
    public Integer getDeletedTokensPerBatch();

    /**
     * Sets the deleted tokens per batch.
     * 
     * @param deletedTokensPerBatch  Deleted tokens per batch.
     */
    public void setDeletedTokensPerBatch(Integer deletedTokensPerBatch);

    /**
     * Return the number of retries.
     * 
     * @return  The value of the number of retries.
     */
    public int getNumOfRetries();

    /**
     * Sets the number of retries.
     * 
     * @param numOfRetries  Number of retries.
     */
    public void setNumOfRetries(Integer numOfRetries);

    /**
     * Returns the time in seconds for each retry iteration.
     * 
     * @return  Time in seconds for each retry iteration.
     */
    public int getWaitTimeForRetryInSeconds();

    /**
     * Sets the time in seconds for each retry iteration.
     * 
     * @param seconds  Seconds.
     */
    public void setWaitTimeForRetryInSeconds(Integer seconds);

    /**
     * Indicates whether or not the Purge of workflow requests is enabled.
     * 
     * @return  True if enabled.
     */
    public boolean isPurgeWorkflowRequestsEnabled();

    /**
     * Set true to enable the workflow requests housekeeping.
     * 
     * @param enabled  True if to enable.
     */
    public void setPurgeWorkflowRequestsEnabled(Boolean enabled);

    /**
     * Returns the workflow requests max days.
     * 
     * @return  Workflow requests max days.
     */
    public int getPurgeWorkflowRequestsMaxDays();

    /**
     * Sets the workflow requests max days.
     * 
     * @param maxDays  Workflow requests max days.
     */
    public void setPurgeWorkflowRequestsMaxDays(Integer maxDays);

    /**
     * Returns the workflow requests batch size.
     * 
     * @return  Workflow requests batch size.
     */
    public int getPurgeWorkflowRequestsBatchSize();

    /**
     * Sets the workflow request batch size.
     * 
     * @param batchSize  Workflow requests batch size.
     */
    public void setPurgeWorkflowRequestsBatchSize(Integer batchSize);

    /**
     * Returns true if the purge pin mailers task is enabled.
     * 
     * @return  True if enabled.
     */
    public boolean isPurgePinMailersEnabled();

    /**
     * Set true to enable the purge pin mailers task.
     * 
     * @param enabled  True if to enable.
     */
    public void setPurgePinMailersEnabled(Boolean enabled);

    /**
     * Returns the pin mailer max days.
     * 
     * @return  Pin mailer max days.
     */
    public int getPurgePinMailersMaxDays();

    /**
     * Sets the pin mailer max days.
     * 
     * @param maxDays  Pin mailer max days.
     */
    public void setPurgePinMailersMaxDays(Integer maxDays);

    /**
     * Returns the pin mailer batch size.
     * 
     * @return  Pin mailer batch size.
     */
    public int getPurgePinMailersBatchSize();

    /**
     * Sets the pin mailer batch size.
     * 
     * @param batchSize  Pin mailer batch size.
     */
    public void setPurgePinMailersBatchSize(Integer batchSize);

    /**
     * Returns the hardware token rules.
     * 
     * @return  Hardware token rules.
     */
    public PurgeHardwareTokenRules getPurgeHardwareTokenRules();

    /**
     * Sets the hardware token rules.
     * 
     * @param rule  PurgeHardwareTokenRules.
     */
    public void setPurgeHardwareTokenRules(PurgeHardwareTokenRules rule);

    /**
     * Returns true if the purge UCM completed requests task is enabled.
     * 
     * @return  True if enabled.
     */
    public boolean isPurgeUCMCompletedRequestsEnabled();

    /**
     * Set true to enable the purge UCM completed requests task.
     * 
     * @param enabled  True to enable.
     */
    public void setPurgeUCMCompletedRequestsEnabled(Boolean enabled);

    /**
     * Returns the completed requests max days.
     * 
     * @return  Completed requests max days.
     */
    public int getPurgeUCMCompletedRequestsMaxDays();

    /**
     * Sets the completed requests max days.
     * 
     * @param maxDays  Completed requests max days.
     */
    public void setPurgeUCMCompletedRequestsMaxDays(Integer maxDays);

    /**
     * Returns true if the purge UCM approved and never checked out requests task is enabled.
     * 
     * @return True if enabled.
     */
    public boolean isPurgeUCMApprovedNeverCheckoutRequestsEnabled();

    /**
     * Set true to enable the purge UCM approved and never checked out requests task.
     * 
     * @param enabled  True to enable.
     */
    public void setPurgeUCMApprovedNeverCheckoutRequestsEnabled(Boolean enabled);

    /**
     * Returns the approved and never checked out requests max days.
     * 
     * @return  Approved and never checked out requests max days.
     */
    public int getPurgeUCMApprovedNeverCheckoutRequestsMaxDays();

    /**
     * Sets the approved and never checked out requests max days.
     * 
     * @param maxDays  Approved and never checked out requests max days.
     */
    public void setPurgeUCMApprovedNeverCheckoutRequestsMaxDays(Integer maxDays);

    /**
     * Returns the UCM requests batch size.
     * 
     * @return  UCM requests batch size.
     */
    public int getPurgeUCMRequestsBatchSize();

    /**
     * Sets the UCM workflow batch size.
     * 
     * @param batchSize  UCM workflow batch size.
     */
    public void setPurgeUCMRequestsBatchSize(Integer batchSize);

    /**
     * Returns true if the purge bulk jobs task is enabled.
     * 
     * @return  True if enabled.
     */
    public boolean isPurgeBulkJobsEnabled();

    /**
     * Returns the purge bulk jobs max days.
     * 
     * @return  Purge bulk jobs max days.
     */
    public int getPurgeBulkJobsMaxDays();

    /**
     * Returns the video archiving folder path.
     * 
     * @return  Video archiving folder path.
     */
    public String getVideoArchivingFolder();

    /**
     * Returns the video archive value in days.
     * 
     * @return  Video archive value in days.
     */
    public int getArchiveVideoOlderThan();

    /**
     * Returns the purge UCM recorder data.
     * 
     * @return  the boolean value.
     */
    public Boolean isPurgeUCMRecorderDataEnabled();

    /**
     * Sets the purge UCM recorder data.
     * 
     * @param enabled  The value for enabling purge UCM recorder data or not.
     */
    public void setPurgeUCMRecorderDataEnabled(Boolean enabled);

    /**
     * Returns the ucm recorder data max days.
     * 
     * @return  UCM recorder data max days or the default value if no value found.
     */
    public Integer getPurgeUCMRecorderDataMaxDays();

    /**
     * Sets the UCM recorder max days.
     * 
     * @param maxDays  UCM recorder max days.
     */
    public void setPurgeUCMRecorderDataMaxDays(Integer maxDays);

    /**
     * Returns whether or not to store videos in an archive folder by the housekeeping task.
     * 
     * @return  Whether or not to store videos in an archive folder.
     */
    public boolean isStoreVideoInArchiveFolder();

    /**
     * Returns the video storage type.
     * 
     * @return  Video storage type, or the default value if no value found.
     */
    public String getVideoStorage();
}
