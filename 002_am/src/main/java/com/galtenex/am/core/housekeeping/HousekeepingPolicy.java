package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.HkInactiveUserBean;
import com.galtenex.am.dto.bean.PurgeHardwareTokenRules;

import java.util.Map;

import org.json.JSONObject;

/**
 * Housekeeping settings are stored as named policy attributes; each getter reads an attribute by
 * key and each setter writes it under the same key.
 */
public class HousekeepingPolicy extends Policy implements IHousekeepingPolicy
{
	private static final long serialVersionUID = 1L;
	/**
	 * Returns the number of records to process per transaction.
	 * @return the number of records to process per transaction
	 */
	@Override
	public Integer getRecordsPerTransaction()
	{
		// The "WithDefault" getters fall back to the attribute definition's default when the value
		// is unset.
		return getAttributeIntegerValueWithDefault("recordsPerTransaction");
	}
	/**
	 * Sets the number of records to process per transaction.
	 * @param recordsPerTransaction the number of records to process per transaction
	 */
	@Override
	public void setRecordsPerTransaction( Integer recordsPerTransaction )
	{
		setAttribute("recordsPerTransaction", recordsPerTransaction );
	}
	/**
	 * Indicates whether suspend inactive users is enabled.
	 * @return true if suspending inactive users is enabled; false otherwise
	 */
	@Override
	public Boolean isSuspendInactiveUsersEnabled()
	{
		return getAttributeBooleanValueWithDefault("suspendInactiveUsers");
	}
	/**
	 * Determines whether suspend inactive users is enabled.
	 * @param suspendInactiveUsers if true, suspend inactive users is enabled
	 */
	@Override
	public void setSuspendInactiveUsersEnabled( Boolean suspendInactiveUsers )
	{
		setAttribute( "suspendInactiveUsers", suspendInactiveUsers );
	}
	/**
	 * Gets the value of the suspendInactiveUsersRules policy attribute.
	 * @return the HkInactiveUserBean.
	 */
	@Override
	public HkInactiveUserBean getSuspendInactiveUsersRules()
	{
		JSONObject json = getAttributeJSONValueWithDefault( "suspendInactiveUsersRules" );
		// The JSON rules attribute is turned into a transfer object by the converter of its
		// attribute definition.
		return (HkInactiveUserBean)SUSPEND_INACTIVE_USERS_RULES.getJsonableTOConverter().convertToTransferObject( json );
	}
	/**
	 * Returns the number of days since the user has last logged on
	 * @return the number of days
	 */
	@Override
	public Integer getSuspendInactiveUsersMaxDays()
	{
		return getAttributeIntegerValueWithDefault("suspendInactiveUsersMaxDays");
	}
	/**
	 * Sets the number of days since the user has last logged on
	 * @param suspendInactiveUsersMaxDays the number of days
	 */
	@Override
	public void setSuspendInactiveUsersMaxDays(Integer suspendInactiveUsersMaxDays)
	{
		setAttribute("suspendInactiveUsersMaxDays",suspendInactiveUsersMaxDays);
	}
	/**
	 * Returns the number of number of days since the user has first logged on if user has never logged on
	 * @return the number of days
	 */
	@Override
	public Integer getSuspendInactiveUsersMaxDaysAfterFirstLogin()
	{
		return getAttributeIntegerValueWithDefault("suspendInactiveUsersMaxDaysAfterFirstLogin");
	}
	/**
	 * Sets the number of number of days since the user has first logged on if user has never logged on
	 * @param suspendInactiveUsersMaxDaysAfterFirstLogin the number of days
	 */
	@Override
	public void setSuspendInactiveUsersMaxDaysAfterFirstLogin(Integer suspendInactiveUsersMaxDaysAfterFirstLogin)
	{
		setAttribute("suspendInactiveUsersMaxDaysAfterFirstLogin",suspendInactiveUsersMaxDaysAfterFirstLogin);
	}
	/**
	 * Indicates whether delete inactive users is enabled.
	 * @return true if deleting inactive users is enabled; false otherwise
	 */
	@Override
	public Boolean isDeleteInactiveUsersEnabled()
	{
		return getAttributeBooleanValueWithDefault("deleteInactiveUsers");
	}
	/**
	 * Determines whether delete inactive users is enabled.
	 * @param deleteInactiveUsers if true, delete inactive users is enabled
	 */
	@Override
	public void setDeleteInactiveUsersEnabled( Boolean deleteInactiveUsers )
	{
		setAttribute( "deleteInactiveUsers", deleteInactiveUsers );
	}
	/**
	 * Gets the value of the DeleteInactiveUsersRules policy attribute.
	 * @return the HkInactiveUserBean.
	 */
	@Override
	public HkInactiveUserBean getDeleteInactiveUsersRules()
	{
		JSONObject json = getAttributeJSONValueWithDefault( "deleteInactiveUsersRules" );
		return (HkInactiveUserBean)DELETE_INACTIVE_USERS_RULES.getJsonableTOConverter().convertToTransferObject( json );
	}
	/**
	 * Returns the number of days since the user has last logged on
	 * @return the number of days
	 */
	@Override
	public Integer getDeleteInactiveUsersMaxDays()
	{
		return getAttributeIntegerValueWithDefault("deleteInactiveUsersMaxDays");
	}
	/**
	 * Sets the number of days since the user has last logged on
	 * @param deleteInactiveUsersMaxDays the number of days
	 */
	@Override
	public void setDeleteInactiveUsersMaxDays(Integer deleteInactiveUsersMaxDays)
	{
		setAttribute("deleteInactiveUsersMaxDays",deleteInactiveUsersMaxDays);
	}
	/**
	 * Returns the number of number of days since the user has first logged on if user has never logged on
	 * @return the number of days
	 */
	@Override
	public Integer getDeleteInactiveUsersMaxDaysAfterFirstLogin()
	{
		return getAttributeIntegerValueWithDefault("deleteInactiveUsersMaxDaysAfterFirstLogin");
	}
	/**
	 * Sets the number of number of days since the user has first logged on if user has never logged on
	 * @param deleteInactiveUsersMaxDaysAfterFirstLogin the number of days
	 */
	@Override
	public void setDeleteInactiveUsersMaxDaysAfterFirstLogin(Integer deleteInactiveUsersMaxDaysAfterFirstLogin)
	{
		setAttribute("deleteInactiveUsersMaxDaysAfterFirstLogin", deleteInactiveUsersMaxDaysAfterFirstLogin);
	}
	/**
	 * Indicates whether purge audits is enabled.
	 * @return true if purge audits is enabled; false otherwise
	 */
	@Override
	public Boolean isPurgeAuditsEnabled()
	{
		return getAttributeBooleanValueWithDefault("purgeAudits");
	}
	/**
	 * Determines whether purge audits is enabled.
	 * @param purgeAudits if true, purge audits is enabled
	 */
	@Override
	public void setPurgeAuditsEnabled( Boolean purgeAudits )
	{
		setAttribute( "purgeAudits", purgeAudits );
	}
	/**
	 * Returns the maximum number of days of audits to retain.
	 * @return the maximum number of days of audits to retain
	 */
	@Override
	public Integer getPurgeAuditsMaxDays()
	{
		return getAttributeIntegerValueWithDefault( "purgeAuditsMaxDays" );
	}
	/**
	 * Sets the maximum number of days of audits to retain.
	 * @param purgeAuditsMaxDays the maximum number of days of audits to retain
	 */
	@Override
	public void setPurgeAuditsMaxDays( Integer purgeAuditsMaxDays )
	{
		setAttribute( "purgeAuditsMaxDays", purgeAuditsMaxDays );
	}
	/**
	 * Indicates whether purge deleted objects is enabled.
	 * @return true if purge deleted objects is enabled; false otherwise
	 */
	@Override
	public Boolean isPurgeDeletedObjectsEnabled()
	{
		return getAttributeBooleanValueWithDefault( "purgeDeletedObjects" );
	}
	/**
	 * Determines whether purge deleted objects is enabled.
	 * @param deletedObjects if true, purge deleted objects is enabled
	 */
	@Override
	public void setPurgeDeletedObjectsEnabled( Boolean deletedObjects )
	{
		setAttribute( "purgeDeletedObjects", deletedObjects );
	}
	/**
	 * Returns the maximum number of days of deleted objects to retain.
	 * @return the maximum number of days of deleted objects to retain
	 */
	@Override
	public Integer getDeletedObjectsMaxDays()
	{
		// The accessor name omits "purge", but the stored key is "purgeDeletedObjectsMaxDays";
		// callers must use this pair of methods, not the key.
		return getAttributeIntegerValueWithDefault( "purgeDeletedObjectsMaxDays" );
	}
	/**
	 * Sets the maximum number of days of deleted objects to retain.
	 * @param deletedObjectsMaxDays the maximum number of days of deleted objects to retain
	 */
	@Override
	public void setDeletedObjectsMaxDays( Integer deletedObjectsMaxDays )
	{
		setAttribute( "purgeDeletedObjectsMaxDays", deletedObjectsMaxDays );
	}

	/**
	 * Determines whether purge of event is enabled.
	 * @return true of purging of event is enabled; false otherwise
	 */
	@Override
	public Boolean isPurgeEventsEnabled()
	{
		return this.getAttributeBooleanValueWithDefault("purgeEvents");
	}

	/**
	 * Determines whether purge of event is enabled.
	 * @param value true of purging of event is enabled; false otherwise
	 */
	@Override
	public void setPurgeEventsEnabled(Boolean value)
	{
		this.setAttribute("purgeEvents",value);
	}

	/**
	 * Returns the maximum number of days of events to retain
	 * @return the maximum number of days of events to retain
	 */
	@Override
	public Integer getPurgeEventsMaxDays()
	{
		return this.getAttributeIntegerValueWithDefault("purgeEventsMaxDays");
	}

	/**
	 * Sets the maximum number of days of events to retain
	 * @param value the maximum number of days of events to retain
	 */
	@Override
	public void setPurgeEventsMaxDays(Integer value)
	{
		this.setAttribute("purgeEventsMaxDays",value);
	}

	/**
	 * Determines whether purge of token is enabled.
	 * @return true of purging of token is enabled; false otherwise
	 */
	@Override
	public Boolean isPurgeTokenEnabled()
	{
		return this.getAttributeBooleanValueWithDefault("purgeTokens");
	}

	/**
	 * Returns the maximum number of days of tokens to retain
	 * @return the maximum number of days of tokens to retain
	 */
	@Override
	public Integer getPurgeTokensMaxDays()
	{
		return this.getAttributeIntegerValueWithDefault("purgeTokensMaxDays");
	}

	/**
	 * Determines whether purge of token is enabled.
	 * @param value true of purging of token is enabled; false otherwise
	 */
	@Override
	public void setPurgeTokenEnabled(Boolean value)
	{
		this.setAttribute("purgeTokens",value);
	}

	/**
	 * Sets the maximum number of days of tokens to retain
	 * @param value the maximum number of days of tokens to retain
	 */
	@Override
	public void setPurgeTokensMaxDays(Integer value)
	{
		this.setAttribute("purgeTokensMaxDays",value);
	}

	/**
	 * Gets the Attribute Definitions
	 * @return the Attribute Definitions
	 */
	@Override
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		// A shared static array is returned, so every policy instance exposes the same
		// definitions.
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Gets the Attribute Definitions Map
	 * @return the attribute definitions
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass()
	{
		return EnumConstant.ObjectClass.HousekeepingPolicy;
	}

	/**
	 * Returns the Derby backup directory.
	 * This is the directory to which the Derby database will be backed up.
	 * @return the Derby backup directory
	 */
	@Override
	public String getDerbyBackupDirectory() {
		// DerbyBackup appends a separator and the day of month to this value to build the actual
		// target folder.
		return getAttributeStringValueWithDefault("derbyBackupDirectory");
	}

	/**
	 * Sets the Derby backup directory.
	 */
	@Override
	public void setDerbyBackupDirectory(String value) {
		this.setAttribute("derbyBackupDirectory", value);
	}

	/**
	 * Determines whether the Derby backup is enabled.
	 * @return true if the Derby backup is enabled; false otherwise.
	 */
	@Override
	public boolean isDerbyBackupEnabled() {
		// The backup in DerbyBackup runs only when this returns true.
		return this.getAttributeBooleanValueWithDefault("derbyBackupEnabled");
	}

	/**
	 * Sets the Derby back up enabled flag
	 * @param value the Derby back up enabled flag
	 */
	@Override
	public void setDerbyBackupEnabled(boolean value) {
		this.setAttribute("derbyBackupEnabled", value);
	}

	/**
	 * Returns the number of deleted tokens to be removed per batch.
	 * @return the number deleted token per batch
	 */
	@Override
	public Integer getDeletedTokensPerBatch() {
		return getAttributeIntegerValueWithDefault("deletedTokensPerBatch");
	}

	/**
	 * Returns the number of retries
	 */
	@Override
	public int getNumOfRetries() {
		// Unboxed to int, so a null result from the attribute lookup would throw
		// NullPointerException.
		return getAttributeIntegerValueWithDefault("numOfRetries");
	}

	/**
	 * Sets the number of retries
	 */
	@Override
	public void setNumOfRetries(Integer value) {
		setAttribute("numOfRetries", value);
	}

	/**
	 * Returns the wait time in seconds between retries
	 */
	@Override
	public int getWaitTimeForRetryInSeconds() {
		// The value is in seconds, as the name says; callers convert it if they sleep in
		// milliseconds.
		return getAttributeIntegerValueWithDefault("waitTimeForRetryInSeconds");
	}

	/**
	 * Sets the wait time in seconds between retries
	 */
	@Override
	public void setWaitTimeForRetryInSeconds(Integer value) {
		setAttribute("waitTimeForRetryInSeconds", value);
	}


	/**
	 * Sets the number of deleted tokens to be removed per batch
	 */
	@Override
	public void setDeletedTokensPerBatch(Integer value) {
		setAttribute("deletedTokensPerBatch", value);
	}

	/**
	 * Returns the batch size of Workflow requests purging
	 * @return the batch size of requests
	 */
	@Override
	public int getPurgeWorkflowRequestsBatchSize() {
		// The stored key ends in "PerBatch" while the accessors say "BatchSize"; both refer to the
		// same attribute.
		return getAttributeIntegerValueWithDefault("purgeWorkflowRequestsPerBatch");
	}

	/**
	 * Returns then the number of days to preserve completed requests
	 * @return the number of days
	 */
	@Override
	public int getPurgeWorkflowRequestsMaxDays() {
		return getAttributeIntegerValueWithDefault("purgeWorkflowRequestsMaxDays");
	}

	/**
	 * Determine whether the service will remove old requests
	 * @return <code>true</code> if requests removal is enabled,
	 * otherwise <code>false</code>
	 */
	@Override
	public boolean isPurgeWorkflowRequestsEnabled() {
		return getAttributeBooleanValueWithDefault("purgeWorkflowRequests");
	}

	/**
	 * Sets the number of processed requests which should be removed per transaction
	 * @param bacthSize the number of requests
	 */
	@Override
	public void setPurgeWorkflowRequestsBatchSize(Integer bacthSize) {
		setAttribute("purgeWorkflowRequestsPerBatch",bacthSize);
	}

	/**
	 * Sets whether old requests are removed
	 */
	@Override
	public void setPurgeWorkflowRequestsEnabled(Boolean isEnabled) {
		setAttribute("purgeWorkflowRequests",isEnabled);
	}

	/**
	 * Sets the number of days to holds completed requests
	 */
	@Override
	public  void setPurgeWorkflowRequestsMaxDays(Integer maxDays) {
		setAttribute("purgeWorkflowRequestsMaxDays",maxDays);
	}

	/**
	 * Returns the batch size of Pin mailers purging
	 * @return the batch size of purged requests
	 */
	@Override
	public int getPurgePinMailersBatchSize() {
		return getAttributeIntegerValueWithDefault("purgePinMailersPerBatch");
	}

	/**
	 * Returns the number of days to preserve completed pin mailers
	 * @return the number of days
	 */
	@Override
	public int getPurgePinMailersMaxDays() {
		return getAttributeIntegerValueWithDefault("purgePinMailersMaxDays");
	}

	/**
	 * Determine whether the service will remove old Pin Mailers
	 * @return <code>true</code> if requests removal is enabled,
	 * otherwise <code>false</code>
	 */
	@Override
	public boolean isPurgePinMailersEnabled() {
		return getAttributeBooleanValueWithDefault("purgePinMailers");
	}

	/**
	 * Sets the number of processed requests which should be removed per transaction
	 * @param bacthSize the number of requests
	 */
	@Override
	public void setPurgePinMailersBatchSize(Integer bacthSize) {
		setAttribute("purgePinMailersPerBatch",bacthSize);
	}

	/**
	 * Sets whether old pin mailers are removed
	 */
	@Override
	public void setPurgePinMailersEnabled(Boolean isEnabled) {
		setAttribute("purgePinMailers",isEnabled);
	}

	/**
	 * Sets the number of days to holds completed pin mailers
	 */
	@Override
	public  void setPurgePinMailersMaxDays(Integer maxDays) {
		setAttribute("purgePinMailersMaxDays",maxDays);
	}

	/**
	 * Returns the PurgeHardwareTokenRules object
	 * @return the PurgeHardwareTokenRules object
	 */
	@Override
	public PurgeHardwareTokenRules getPurgeHardwareTokenRules()
	{
		// Unlike the other getters, this one has no default fallback, so an unset attribute is
		// passed to the converter as it is.
		JSONObject json = getAttributeJSONValue("PurgeHardwareTokenRules");
		return (PurgeHardwareTokenRules)PURGE_HARDWARE_TOKEN_RULES.getJsonableTOConverter().convertToTransferObject( json );
	}

	/**
	 * Sets the PurgeHardwareTokenRules object
	 * @param rules the PurgeHardwareTokenRules object
	 */
	@Override
	public void setPurgeHardwareTokenRules(PurgeHardwareTokenRules rules)
	{
		JSONObject json = PURGE_HARDWARE_TOKEN_RULES.getJsonableTOConverter().convertToJson(rules);
		// Stored explicitly as a JSON type without encryption, matching what the getter reads
		// back.
		setAttribute("PurgeHardwareTokenRules", json, AttributeTO.DataType.JSON,
				AttributeTO.EncryptionFlag.NO);
	}

	/**
	 * Returns the batch size of UCM Completed Requests purging
	 * @return the batch size of purged requests
	 */
	@Override
	public int getPurgeUCMRequestsBatchSize() {
		// The key carries "Workflow" even though the accessors do not; the setter below writes the
		// same key.
		return this.getAttributeIntegerValueWithDefault("purgeUCMWorkflowRequestsPerBatch");
	}

	/**
	 * Determine whether the service will remove old UCM Completed Requests
	 * @return <code>true</code> if requests removal is enabled, otherwise <code>false</code>
	 */
	@Override
	public boolean isPurgeUCMCompletedRequestsEnabled() {
		return getAttributeBooleanValueWithDefault("purgeUCMCompletedRequests");
	}

	/**
	 * Sets the number of processed requests which should be removed per transaction
	 * @param bacthSize the number of requests
	 */
	@Override
	public void setPurgeUCMRequestsBatchSize(Integer bacthSize) {
		setAttribute("purgeUCMWorkflowRequestsPerBatch",bacthSize);
	}

	/**
	 * Sets whether old UCM Completed Requests are removed
	 */
	@Override
	public void setPurgeUCMCompletedRequestsEnabled(Boolean isEnabled) {
		this.setAttribute("purgeUCMCompletedRequests", isEnabled);
	}

	/**
	 * Returns then the number of days to preserve completed requests
	 * @return the number of days
	 */
	@Override
	public int getPurgeUCMCompletedRequestsMaxDays() {
		return this.getAttributeIntegerValueWithDefault("purgeUCMCompletedRequestsMaxDays");
	}

	/**
	 * Sets the number of days to holds completed UCM requests
	 */
	@Override
	public void setPurgeUCMCompletedRequestsMaxDays(Integer maxDays) {
		this.setAttribute("purgeUCMCompletedRequestsMaxDays", maxDays);
	}

	/**
	 * Returns then the number of days to preserve approved requests (Use Never Check-out) which are never checked out
	 * @return the number of days
	 */
	@Override
	public int getPurgeUCMApprovedNeverCheckoutRequestsMaxDays() {
		return this.getAttributeIntegerValueWithDefault("purgeUCMApprovedNeverCheckoutRequestsMaxDays");
	}

	/**
	 * Determine whether the service will remove approved requests (Use Never Check-out) which
	 * are never checked out
	 * @return <code>true</code> if requests removal is enabled, otherwise <code>false</code>
	 */
	@Override
	public boolean isPurgeUCMApprovedNeverCheckoutRequestsEnabled() {
		return this.getAttributeBooleanValueWithDefault("purgeUCMApprovedNeverCheckoutRequests");
	}

	/**
	 * Sets whether old approved requests are removed
	 */
	@Override
	public  void setPurgeUCMApprovedNeverCheckoutRequestsEnabled(Boolean isEnabled) {
		this.setAttribute("purgeUCMApprovedNeverCheckoutRequests", isEnabled);
	}

	/**
	 * Sets the number of days to holds approved requests
	 */
	@Override
	public void setPurgeUCMApprovedNeverCheckoutRequestsMaxDays(Integer maxDays) {
		this.setAttribute("purgeUCMApprovedNeverCheckoutRequestsMaxDays", maxDays);
	}



	/**
	 * Determines if the user reconciliation is enabled
	 */
	@Override
	public Boolean isUserReconciliationEnabled() {
		return getAttributeBooleanValueWithDefault("userReconciliation");
	}

	/**
	 * Sets if the user reconciliation is to be enabled
	 * @param userReconciliationEnabled boolean value to enable the user reconciliation
	 */
	@Override
	public void setUserReconciliationEnabled(Boolean userReconciliationEnabled) {
		setAttribute("userReconciliation", userReconciliationEnabled);
	}

	/**
	 * Returns the last login for user reconciliation if any
	 */
	@Override
	public Integer getUserReconciliationLastLogin() {
		return getAttributeIntegerValueWithDefault("userReconciliationLastLogin");
	}

	/**
	 * Sets the last login for user reconciliation
	 *
	 * @param userReconciliationLastLogin number of days since no logins
	 */
	@Override
	public void setUserReconciliationLastLogin(Integer userReconciliationLastLogin) {
		setAttribute("userReconciliationLastLogin", userReconciliationLastLogin);
	}

	/**
	 * Returns the batch size for user reconciliation if any
	 */
	@Override
	public Integer getUserReconciliationBatch() {
		return getAttributeIntegerValueWithDefault("userReconciliationBatch");
	}

	/**
	 * Sets the batch size for user reconciliation
	 *
	 * @param userReconciliationBatch number of records as a batch
	 */
	@Override
	public void setUserReconciliationBatch(Integer userReconciliationBatch) {
		setAttribute("userReconciliationBatch", userReconciliationBatch);

	}

	/**
	 * Determines whether bulk jobs should be purged.
	 * @return true of purging is enabled, otherwise false.
	 */
	@Override
	public boolean isPurgeBulkJobsEnabled() {
		return getAttributeBooleanValueWithDefault("purgeBulkJobs");
	}

	/**
	 * Returns the number of days to hold the bulk jobs
	 * @return the of days to hold the bulk jobs
	 */
	@Override
	public int getPurgeBulkJobsMaxDays() {
		return this.getAttributeIntegerValueWithDefault("purgeBulkJobsMaxDays");
	}

	/**
	 * Returns the video archiving folder
	 */
	@Override
	public String getVideoArchivingFolder() {
		// No default is applied, so an unset folder comes back as whatever the plain getter gives
		// for a missing value.
		return getAttributeStringValue("videoArchivingFolder");
	}

	/**
	 * Returns the days used to archive videos
	 */
	@Override
	public int getArchiveVideoOlderThan() {
		return getAttributeIntegerValueWithDefault("archiveVideoOlderThanDays");
	}

	/**
	 * Determines whether the recorder data should be removed
	 * @return true if purging is enabled, otherwise false.
	 */
	@Override
	public Boolean isPurgeUCMRecorderDataEnabled() {
		return this.getAttributeBooleanValueWithDefault("purgeUCMRecorderData");
	}

	/**
	 * Sets whether the recorder data should be removed
	 */
	@Override
	public void setPurgeUCMRecorderDataEnabled(Boolean purgeUCMRecorderData) {
		this.setAttribute("purgeUCMRecorderData", purgeUCMRecorderData);
	}

	/**
	 * Returns then the number of days to preserve recorder data
	 * @return the number of days
	 */
	@Override
	public Integer getPurgeUCMRecorderDataMaxDays() {
		return this.getAttributeIntegerValueWithDefault("purgeUCMRecorderDataMaxDays");
	}

	/**
	 * Sets the number of days to preserve recorder data
	 */
	@Override
	public void setPurgeUCMRecorderDataMaxDays(Integer purgeUCMRecorderDataMaxDays) {
		this.setAttribute("purgeUCMRecorderDataMaxDays", purgeUCMRecorderDataMaxDays);
	}

	@Override
	public boolean isStoreVideoInArchiveFolder()
	{
		String videoRecordingStorage = getAttributeStringValueWithDefault("videoRecordingStorage");
		// Only the exact, case-sensitive value "ArchiveFolder" counts; a null or any other storage
		// value gives false.
		return "ArchiveFolder".equals(videoRecordingStorage);
	}

	@Override
	public String getVideoStorage() {
		// Returns the raw storage setting that isStoreVideoInArchiveFolder compares against.
		return getAttributeStringValueWithDefault("videoRecordingStorage");
	}

}
