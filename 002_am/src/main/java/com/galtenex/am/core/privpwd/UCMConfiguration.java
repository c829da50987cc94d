/*
 * Gives typed read access to the settings of a stored configuration object: credential verifier,
 * updater and backup tasks, checkout and checkin overdue tasks, CSV import, account discovery,
 * index reconciliation, approval, notification, session recording and gateway settings. Two static
 * blocks run in textual order: the first loads localized checkout reason labels, and the second
 * builds one AttributeDefinition per setting (data type, default, bounds, choice lists). It then
 * gathers the definitions into a shared array and a map derived from that array. initialize must
 * run before the settings getters, because it stores the IConfiguration they all read by
 * definition name. It also resolves the workflow XML resource that getDefaultWorkflowConfig
 * parses. One method builds a fixed Quartz trigger instead of reading configuration.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.UCMEmergencyPeriod;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.csv.IUCMCsvImport;
import com.galtenex.am.util.i18n.ServerLabelManager;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.config.DefaultConfiguration;

import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Only the configuration and workflow URL fields are per-instance state; the definitions, the
 * array, the map and the reason labels are static and shared by all instances.
 */
public class UCMConfiguration implements IModuleHandler, IModuleFeature, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IUniqueInstance
{
    public static final String OBJECT_ID = "UCMConfiguration";
    /**
     * Classpath location of the workflow XML, set by initialize; it stays null before initialize,
     * and also when the class loader cannot find the resource, since ClassLoader.getResource
     * returns null in that case.
     */
    private URL wfurl;
    /**
     * The configuration object that the settings getters read; it is null until initialize runs,
     * so calling a getter earlier throws NullPointerException.
     */
    private IConfiguration configuration;

    /**
     * Localized checkout reason labels filled by the static block below; they must be set before
     * the definition block runs, because DEF_CheckoutReason copies them into its default array,
     * and Java runs static initializers in textual order.
     */
    private static String ucmReason1 = null;
    private static String ucmReason2 = null;
    private static String ucmReason3 = null;
    private static String ucmReason4 = null;
    private static String ucmReason5 = null;
    private static String ucmReason6 = null;
    private static String ucmReason7 = null;
    
    static {
        // A failed label lookup is printed and rethrown, so class initialization fails and callers
        // see ExceptionInInitializerError instead of a class with null labels.
        try
        {
            ucmReason1 = ServerLabelManager.getProperty("Lbl_Cko_Reason_StartStopSystemMaintenance");
            ucmReason2 = ServerLabelManager.getProperty("Lbl_Cko_Reason_ChangeConfigurations");
            ucmReason3 = ServerLabelManager.getProperty("Lbl_Cko_Reason_ApplySecurityUpdate");
            ucmReason4 = ServerLabelManager.getProperty("Lbl_Cko_Reason_RestoreSystem");
            ucmReason5 = ServerLabelManager.getProperty("Lbl_Cko_Reason_DeployApplication");
            ucmReason6 = ServerLabelManager.getProperty("Lbl_Cko_Reason_FixOperationProblems");
            ucmReason7 = ServerLabelManager.getProperty("Lbl_Cko_Reason_Others");
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
        catch (Throwable th) {
            th.printStackTrace();
            throw new RuntimeException(th);
        }
    }

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj)
    {
        // The cast fails with ClassCastException if the handler is given a base object that is not
        // an IConfiguration; the workflow resource is only located here, and nothing is parsed
        // until getDefaultWorkflowConfig.
        configuration = (IConfiguration) baseObj;
        wfurl = getClass().getClassLoader().getResource("ucm/ucm-config.xml");
    }

    public URL getWorkfowURL()
    {
        // Returns the URL resolved in initialize, which is null before initialize or when the
        // resource is missing.
        return wfurl;
    }

    public DefaultConfiguration getDefaultWorkflowConfig() throws FactoryException
    {
        // A new OSWorkflow DefaultConfiguration is created and loaded on each call, so each caller
        // gets its own parsed instance; parse or load failures surface as FactoryException.
        DefaultConfiguration wfcfg = new DefaultConfiguration();

        wfcfg.load(this.getWorkfowURL());
        return wfcfg;
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
    {
        // Returns the shared static map built at the end of the definition block, so all instances
        // hand out the same object.
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        // Returns the shared static array itself, in the order it is listed at the end of the
        // definition block.
        return ATTRIBUTE_DEFINITIONS;
    }

    // ========================================== Related APIs ==========================================
    public  int getPasswordDisplayTimeout()
    {
        // The getters below share one pattern: take the storage key from the definition's
        // getName() and read it with the accessor that matches the definition's DataType. Here the
        // key is "PwdDisplay.timeoutInMS", an INTEGER declared with default 30 and bounds 0 to 60.
        return configuration.getAttributeIntegerValueWithDefault(DEF_PasswordDisplayTimeout.getName());
    }

    public boolean isCredentialVerifierEnabled()
    {
        // Boolean setting; its definition declares default true.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableCredentialVerifierTask.getName());
    }

    public long getCredentialVerifierPeriod()
    {
        // LONG with default 24 and floor 1; the definition states no unit.
        return configuration.getAttributeLongValueWithDefault(DEF_CredentialVerifierPeriod.getName());
    }

    public Date getCredentialVerifierFirstTime()
    {
        // TIMESTAMP definition with no declared default value.
        return configuration.getAttributeDateValueWithDefault(DEF_CredentialVerifierFirstTime.getName());
    }

    public int getCredentialVerifierMaxThreadPool()
    {
        // Declared default 8, kept between floor 1 and ceiling 25.
        return configuration.getAttributeIntegerValueWithDefault(DEF_CredentialVerifierMaxThreadPool.getName());
    }

    public long getCredentialVerifierThreadPoolTimeout()
    {
        // Declared default 30 with floor 1 and no ceiling.
        return configuration.getAttributeLongValueWithDefault(DEF_CredentialVerifierThreadPoolTimeout.getName());
    }

    public int getCredentialVerifierMaximumVerifying()
    {
        // The stored key is "CredentialVerifierMaximumVerifying", which differs from the field
        // name; the declared default is 3, with bounds 2 to 10.
        return configuration.getAttributeIntegerValueWithDefault(DEF_CredentialVerifierMaxVerifying.getName());
    }

    public boolean isCredentialUpdaterEnabled()
    {
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableCredentialUpdater.getName());
    }

    public long getCredentialUpdaterPeriod()
    {
        // Declared default 30 with floor 15, so the lowest accepted value is 15.
        return configuration.getAttributeLongValueWithDefault(DEF_CredentialUpdaterPeriod.getName());
    }

    public Date getCredentialUpdaterFirstTime()
    {
        return configuration.getAttributeDateValueWithDefault(DEF_CredentialUpdaterFirstTime.getName());
    }

    public int getCredentialUpdaterMaximumUpdating()
    {
        // Declared default 3, with bounds 2 to 10.
        return configuration.getAttributeIntegerValueWithDefault(DEF_CredentialUpdaterMaximumUpdating.getName());
    }

    public IServer getBackgroundTaskServer()
    {
        // Unlike its neighbours, this uses the plain accessor, and the definition declares no
        // default; it is limited to Server-class objects, and the result is cast to IServer, so a
        // stored object of another class throws ClassCastException.
        return (IServer) configuration.getAttributeBaseObjectValue(DEF_BackgroundTaskServer.getName());
    }

    public boolean isCredentialBackupEnabled()
    {
        // Reads the "EnableCredentialBackup" key, declared with default true.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableCredentialBackup.getName());
    }

    public Date getCheckoutOverdueFirstTime()
    {
        // TIMESTAMP stored under "CheckoutOverdueTaskFirstTime", with no declared default.
        return configuration.getAttributeDateValueWithDefault(DEF_CheckoutOverdueFirstTime.getName());
    }

    public long getCheckoutOverdueTaskPeriod()
    {
        return configuration.getAttributeLongValueWithDefault(DEF_CheckoutOverduePeriod.getName());
    }

    public boolean isCheckoutOverdueTaskEnabled()
    {
        // The stored key is "CheckoutOverdueTask", without the Enable prefix that the field name
        // carries.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableCheckoutOverdueTask.getName());
    }

    public boolean isCheckinOverdueTaskEnabled()
    {
        // The stored key is "CheckinOverdueTask"; its declared default is true.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableCheckinOverdueTask.getName());
    }

    public long getCheckinOverdueTaskPeriod()
    {
        // Declared default 15 with floor 1.
        return configuration.getAttributeLongValueWithDefault(DEF_CheckinOverduePeriod.getName());
    }

    public Date getCheckinOverdueFirstTime()
    {
        return configuration.getAttributeDateValueWithDefault(DEF_CheckinOverdueFirstTime.getName());
    }

    public boolean isUCMCsvImportTaskEnabled()
    {
        // The stored key is "UCMCsvImportTask"; its declared default is true.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableUCMCsvImportTask.getName());
    }

    public long getUCMCsvImportTaskPeriod()
    {
        return configuration.getAttributeLongValueWithDefault(DEF_UCMCsvImportTaskPeriod.getName());
    }

    public Date getUCMCsvImportTaskFirstTime()
    {
        // Reads "UCMCsvImportTaskFirstTime" through the definition held in
        // DEF_UCMCsvImportTaskTime.
        return configuration.getAttributeDateValueWithDefault(DEF_UCMCsvImportTaskTime.getName());
    }

    public boolean isAccountDiscoveryTaskEnabled()
    {
        // The stored key is "AccountDiscoveryTask"; its declared default is true.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableAccountDiscoveryTask.getName());
    }

    public long getAccountDiscoveryTaskPeriod()
    {
        // Declared default 24 with floor 1, in hours according to the definition.
        return configuration.getAttributeLongValueWithDefault(DEF_AccountDiscoveryTaskPeriod.getName());
    }

    public Date getAccountDiscoveryTaskFirstTime()
    {
        return configuration.getAttributeDateValueWithDefault(DEF_AccountDiscoveryTaskFirstTime.getName());
    }

    public boolean isSelfServiceApprovalDuringOffBizHoursEnabled() {
        // Reads the string attribute "ApprovalActionDuringOffBizHours", not the boolean
        // SelfServiceApprovalDuringOffBizHours definition. The constant's name is the receiver of
        // equals, so a null or non-matching value returns false; for example, a stored
        // CUSTODIAN_APPROVE name gives false here and true in the next method.
        return IUCMConstant.WorkflowAction.SELF_SERVICE_APPROVE.getName().equals(configuration.getAttributeStringValueWithDefault(DEF_ApprovalActionDuringOffBizHour.getName()));
    }
    
    public boolean isCustodianApprovalDuringOffBizHoursEnabled() {
        // Compares the same attribute with the CUSTODIAN_APPROVE name; because one string cannot
        // equal both action names, at most one of these two methods returns true, and both return
        // false for any other value.
        return IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName().equals(configuration.getAttributeStringValueWithDefault(DEF_ApprovalActionDuringOffBizHour.getName()));
    }

    public String getAllowedCharsetForCredentialId()
    {
        return configuration.getAttributeStringValueWithDefault(DEF_AllowedCharsetForCredentialId.getName());
    }
    
    public boolean isCheckoutableCheckinOverdue()
    {
        // Declared default false.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableCheckoutableCheckinOverdue.getName());
    }
    
    public boolean isEnableNestedGroupWorkflow()
    {
        // Declared default false.
        return configuration.getAttributeBooleanValueWithDefault(DEF_EnableNestedGroupWorkflow.getName());
    }

    public String getDefaultRequestTitle() { 
        // The declared default comes from IUCMConstant.RequestTitleMacro.getDefaultValue(), which
        // is evaluated once when the class initializes.
        return configuration.getAttributeStringValueWithDefault(DEF_DefaultRequestTitle.getName()); 
    }

    public int getCredentialUpdaterToleranceTime() { 
        // INTEGER with declared default 1 and bounds 1 to 24.
        return configuration.getAttributeIntegerValueWithDefault(DEF_CredentialUpdaterToleranceTime.getName()); 
    }

    public boolean isCredentialUpdaterPasswordExpiredEnabled()
    {
    	// Boolean with declared default true.
    	return configuration.getAttributeBooleanValueWithDefault(DEF_EnableCredentialUpdaterPasswordExpired.getName()); 
    }

    public long getCredentialUpdaterPasswordExpiredPeriod()
    {
    	// Declared default 24 with floor 1.
    	return configuration.getAttributeLongValueWithDefault(DEF_CredentialUpdaterPasswordExpiredPeriod.getName());
    }

    public Date getCredentialUpdaterPasswordExpiredFirstTime()
    {
        // TIMESTAMP with no declared default.
        return configuration.getAttributeDateValueWithDefault(DEF_CredentialUpdaterPasswordExpiredFirstTime.getName());
    }

    public int getCredentialUpdaterPasswordExpiredMaxThreadPool()
    {
        // Declared default 1, kept between floor 1 and ceiling 25.
        return configuration.getAttributeIntegerValueWithDefault(DEF_CredentialUpdaterPasswordExpiredMaxThreadPool.getName());
    }

    public long getCredentialUpdaterPasswordExpiredThreadPoolTimeout()
    {
        // Declared default 12, kept between floor 1 and ceiling 22.
        return configuration.getAttributeLongValueWithDefault(DEF_CredentialUpdaterPasswordExpiredThreadPoolTimeout.getName());
    }

    public boolean isHideVerifyLoginInCreatingRequest() {
        // Declared default false.
        return configuration.getAttributeBooleanValueWithDefault(DEF_HideVerifyLoginInCreatingRequest.getName()); 
    }

    public boolean isPanskyEnabled() {
        // Declared default true.
        return configuration.getAttributeBooleanValueWithDefault(DEF_PanskyEnabled.getName()); 
    }

    public String getApproversEventNotification(){
        // The definition's choice list is built from
        // IUCMConstant.EventNotificationType.getNames(), and its default is set from
        // BROADCAST_TO_ALL.
        return configuration.getAttributeStringValueWithDefault(DEF_ApproversEventNotification.getName());
    }
    
    public boolean isDefCreateRequestCommentMandatory(){
        // Declared default true, as is the approve/reject counterpart below.
        return configuration.getAttributeBooleanValueWithDefault(DEF_IsCreateRequestCommentMandatory.getName());
    }
    
    public boolean isApproveRejectRequestCommentMandatory(){
        return configuration.getAttributeBooleanValueWithDefault(DEF_IsApproveRejectRequestCommentMandatory.getName());
    }
    
    public String getUcmCsvSourceToImport() {
    	// The choice list comes from IUCMCsvImport.SourceToImport.getNames(), and the default is
    	// the name of the Credential constant, which is one of those choices.
    	return configuration.getAttributeStringValueWithDefault(DEF_UCMCsvImportTaskSource.getName());
    }
    
    public int getMaxRecordOfMultipleSubmission() {
        // Declared default 20, kept between floor 2 and ceiling 100.
        return configuration.getAttributeIntegerValueWithDefault(DEF_MaxRecordOfMultipleSubmission.getName());
    }

    public IBaseObject getHmacKey() {
        // Returned uncast as IBaseObject; the definition limits choices to KeyInfo objects whose
        // attr_Purpose equals the DataIntegrity purpose name.
        return configuration.getAttributeBaseObjectValueWithDefault(DEF_HmacKey.getName());
    }
    
    public String getManualConversionFolder() {
    	// STRING with no declared default.
    	return configuration.getAttributeStringValueWithDefault(DEF_ManualConversionFolder.getName());
    }
    
    public boolean isSessionRecordingEnabled() {
    	return configuration.getAttributeBooleanValueWithDefault(DEF_EnableSessionRecording.getName()); 
    }
    
    public String getUCMConnectorGatewayIP() {
    	// Declared default "localhost"; the port getter below has declared default 8002.
    	return configuration.getAttributeStringValueWithDefault(DEF_UCMConnectorGatewayIP.getName());
    }
    
    public int getUCMConnectorGatewayPort() {
    	return configuration.getAttributeIntegerValueWithDefault(DEF_UCMConnectorGatewayPort.getName());
    }
    
    public boolean isIndexReconciliationTaskEnabled() {
    	return configuration.getAttributeBooleanValueWithDefault(DEF_EnableIndexReconciliationTask.getName()); 
    }
    
    public long getIndexReconciliationTaskPeriod() {
        // Declared default 1 with floor 1.
        return configuration.getAttributeLongValueWithDefault(DEF_IndexReconciliationTaskPeriod.getName());
    }
    
    public Date getIndexReconciliationTaskFirstTime()
    {
        // Reads the "IndexReconciliationTaskFirstTime" key, which has no declared default.
        return configuration.getAttributeDateValueWithDefault(DEF_IndexReconciliationTaskTime.getName());
    }
    
    public Trigger getJobTriggerUCMVideoConverter() {
        // A new trigger object is built on each call, and nothing here schedules it. Its identity
        // joins the two simple class names with a dash, and it fires at once and then every 15
        // seconds with no end; the interval is not read from configuration. Every call produces
        // the same identity, so scheduling two of these triggers in one Quartz scheduler would
        // collide on the trigger key.
        SimpleTrigger videoTrigger = TriggerBuilder.newTrigger()
                .withIdentity(UCMBackgroundTask.class.getSimpleName() + "-" + UCMVideoUpdater.class.getSimpleName())
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(15))
                .startNow()
                .build();
        return videoTrigger;
    }

    // ==================================================================================================
    public final static AttributeDefinition DEF_PasswordDisplayTimeout;
    /**
     * The DEF_ fields are blank static finals, so the static block must assign each exactly once;
     * their getName() values are the storage keys that the getters use.
     */
    public final static AttributeDefinition DEF_UCMEmergencyPeriod;
    public final static AttributeDefinition DEF_EnableCredentialVerifierTask;
    public final static AttributeDefinition DEF_CredentialVerifierPeriod;
    public final static AttributeDefinition DEF_CredentialVerifierFirstTime;
    public final static AttributeDefinition DEF_CredentialVerifierMaxThreadPool;
    public final static AttributeDefinition DEF_CredentialVerifierThreadPoolTimeout;
    public final static AttributeDefinition DEF_CredentialVerifierMaxVerifying;

    public final static AttributeDefinition DEF_EnableCredentialUpdater;
    public final static AttributeDefinition DEF_CredentialUpdaterPeriod;
    public final static AttributeDefinition DEF_CredentialUpdaterFirstTime;
    public final static AttributeDefinition DEF_CredentialUpdaterMaximumUpdating;
    public final static AttributeDefinition DEF_EnableCredentialBackup;
    public final static AttributeDefinition DEF_EnableCheckoutOverdueTask;
    public final static AttributeDefinition DEF_CheckoutOverduePeriod;
    public final static AttributeDefinition DEF_CheckoutOverdueFirstTime;
    public final static AttributeDefinition DEF_EnableCheckinOverdueTask;
    public final static AttributeDefinition DEF_CheckinOverduePeriod;
    public final static AttributeDefinition DEF_CheckinOverdueFirstTime;
    public final static AttributeDefinition DEF_BackgroundTaskServer;
    public final static AttributeDefinition DEF_EnableUCMCsvImportTask;
    public final static AttributeDefinition DEF_EnableAccountDiscoveryTask;
    public final static AttributeDefinition DEF_AccountDiscoveryTaskFirstTime;
    public final static AttributeDefinition DEF_AccountDiscoveryTaskPeriod;
    public final static AttributeDefinition DEF_UCMCsvImportTaskPeriod;
    public final static AttributeDefinition DEF_UCMCsvImportTaskTime;
    public final static AttributeDefinition DEF_UCMCsvImportTaskSource;
    public final static AttributeDefinition DEF_EnableIndexReconciliationTask;
    public final static AttributeDefinition DEF_IndexReconciliationTaskPeriod;
    public final static AttributeDefinition DEF_IndexReconciliationTaskTime;
    public final static AttributeDefinition DEF_EnableSelfServiceApprovalDuringOffBizHours;
    public final static AttributeDefinition DEF_ApprovalActionDuringOffBizHour;

    public final static AttributeDefinition DEF_AllowedCharsetForCredentialId;
    public final static AttributeDefinition DEF_EnableCheckoutableCheckinOverdue;
    public final static AttributeDefinition DEF_EnableNestedGroupWorkflow;
    public final static AttributeDefinition DEF_DefaultRequestTitle;
    public final static AttributeDefinition DEF_CredentialUpdaterToleranceTime;
    public final static AttributeDefinition DEF_EnableCredentialUpdaterPasswordExpired;
    public final static AttributeDefinition DEF_CredentialUpdaterPasswordExpiredPeriod;
    public final static AttributeDefinition DEF_CredentialUpdaterPasswordExpiredFirstTime;
    public final static AttributeDefinition DEF_CredentialUpdaterPasswordExpiredMaxThreadPool;
    public final static AttributeDefinition DEF_CredentialUpdaterPasswordExpiredThreadPoolTimeout;
    public final static AttributeDefinition DEF_HideVerifyLoginInCreatingRequest;
    public final static AttributeDefinition DEF_ApproversEventNotification;
    public final static AttributeDefinition DEF_PanskyEnabled;
    public final static AttributeDefinition DEF_IsCreateRequestCommentMandatory;
    public final static AttributeDefinition DEF_IsApproveRejectRequestCommentMandatory;
    public final static AttributeDefinition DEF_DeviceVendor;
    public final static AttributeDefinition DEF_DeviceType;
    public final static AttributeDefinition DEF_EnableDisplayPasswordForCredentialWithoutApproval;
    public final static AttributeDefinition DEF_CheckoutReason;
    public final static AttributeDefinition DEF_MaxRecordOfMultipleSubmission;
    public final static AttributeDefinition DEF_HmacKey;
    public final static AttributeDefinition DEF_AutoLoginAppCheckInOverdueAction;
    public final static AttributeDefinition DEF_EnableSessionRecording;
    public final static AttributeDefinition DEF_ManualConversionFolder;
    public static final AttributeDefinition DEF_EnableUpdateNewCredential;
    public static final AttributeDefinition DEF_UCMConnectorGatewayIP;
    public static final AttributeDefinition DEF_UCMConnectorGatewayPort;

    /**
     * STRING setting whose definition limits choices to "Standard" and "Mini", with default
     * "Standard".
     */
    public static final AttributeDefinition DEF_UCMManagerMode;

    /**
     * Both stay null until the definition block finishes; the map is derived from the array, so
     * the two describe the same set of definitions.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS;
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP;
    
    /**
     * Each definition is built by chaining: the setters return the definition, so the value
     * assigned is the fully configured object.
     */
    static
    {
        // primary
        DEF_UCMEmergencyPeriod = new AttributeDefinition("UCMEmergencyPeriod", DataType.JSON, EncryptionFlag.NO, false).setJsonableTOConverter(new IJsonableTOConverter<UCMEmergencyPeriod>() {
            @Override
            public JSONObject convertToJson(UCMEmergencyPeriod to)
            {
                return JSONSerializer.toJSONObject(to);
            }

            @Override
            public UCMEmergencyPeriod convertToTransferObject(JSONObject json)
            {
                return JSONSerializer.toObject(json, UCMEmergencyPeriod.class);
            }
        });

        DEF_EnableCredentialVerifierTask = new AttributeDefinition("EnableCredentialVerifierTask", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_CredentialVerifierPeriod = new AttributeDefinition("CredentialVerifierPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(24).setFloor(1);
        // Both catch branches must end in throw: DEF_PasswordDisplayTimeout is a blank final, and
        // Java accepts it as definitely assigned after the try only because no catch completes
        // normally.
        try {
        DEF_PasswordDisplayTimeout   = new AttributeDefinition("PwdDisplay.timeoutInMS", DataType.INTEGER, EncryptionFlag.NO, false).setFloor(0).setCeiling(60).setDefaultValue(30); // seconds
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
        catch (Throwable th) {
            th.printStackTrace();
            throw new RuntimeException(th);
        }
        DEF_CredentialVerifierFirstTime = new AttributeDefinition("CredentialVerifierFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);
        // Worked example: the default of 8 lies inside the declared range of 1 to 25.
        DEF_CredentialVerifierMaxThreadPool = new AttributeDefinition("CredentialVerifierMaxThreadPool", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(8).setFloor(1).setCeiling(25);
        DEF_CredentialVerifierThreadPoolTimeout = new AttributeDefinition("CredentialVerifierThreadPoolTimeout", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(30).setFloor(1); // minutes

        // The floor of 2 means the smallest declared value is 2, not 1, and the default of 3 is
        // just above it.
        DEF_CredentialVerifierMaxVerifying = new AttributeDefinition("CredentialVerifierMaximumVerifying", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(3).setFloor(2).setCeiling(10);

        DEF_EnableCredentialUpdater = new AttributeDefinition("EnableCredentialUpdater", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_CredentialUpdaterPeriod = new AttributeDefinition("CredentialUpdaterPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(30).setFloor(15); // minutes
        DEF_CredentialUpdaterFirstTime = new AttributeDefinition("CredentialUpdaterFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);
        DEF_CredentialUpdaterMaximumUpdating = new AttributeDefinition("CredentialUpdaterMaximumUpdating", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(3).setFloor(2).setCeiling(10);

        // Unlike most definitions here, the fourth constructor argument is true.
        DEF_EnableCredentialBackup = new AttributeDefinition("EnableCredentialBackup", DataType.BOOLEAN, EncryptionFlag.NO, true).setDefaultValue(true);

        DEF_EnableCheckoutOverdueTask = new AttributeDefinition("CheckoutOverdueTask", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_CheckoutOverduePeriod = new AttributeDefinition("CheckoutOverdueTaskPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(5).setFloor(1); // minutes
        DEF_CheckoutOverdueFirstTime = new AttributeDefinition("CheckoutOverdueTaskFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);

        DEF_EnableCheckinOverdueTask = new AttributeDefinition("CheckinOverdueTask", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_CheckinOverduePeriod = new AttributeDefinition("CheckinOverdueTaskPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(15).setFloor(1); // minutes
        DEF_CheckinOverdueFirstTime = new AttributeDefinition("CheckinOverdueTaskFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);

        // A BASEOBJECT definition restricted to the Server object class, with no default declared.
        DEF_BackgroundTaskServer = new AttributeDefinition("BackgroundTaskServer", DataType.BASEOBJECT, EncryptionFlag.NO, true).setObjectClassChoiceList(EnumConstant.ObjectClass.Server);

        DEF_EnableUCMCsvImportTask = new AttributeDefinition("UCMCsvImportTask", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);

        DEF_EnableAccountDiscoveryTask = new AttributeDefinition("AccountDiscoveryTask", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_AccountDiscoveryTaskFirstTime = new AttributeDefinition("AccountDiscoveryTaskFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);
        DEF_AccountDiscoveryTaskPeriod = new AttributeDefinition("AccountDiscoveryTaskPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(24).setFloor(1); // hours.

        DEF_UCMCsvImportTaskPeriod = new AttributeDefinition("UCMCsvImportTaskPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(15).setFloor(1); // minutes
        DEF_UCMCsvImportTaskTime = new AttributeDefinition("UCMCsvImportTaskFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);
        // The default is taken from the same enum that supplies the choice list, so it matches one
        // of the choices.
        DEF_UCMCsvImportTaskSource = new AttributeDefinition("UCMCsvImportTaskSource", DataType.STRING, EncryptionFlag.NO, false).setChoiceList(IUCMCsvImport.SourceToImport.getNames()).setDefaultValue(IUCMCsvImport.SourceToImport.Credential.name());

        DEF_EnableIndexReconciliationTask = new AttributeDefinition("IndexReconciliationTask", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_IndexReconciliationTaskPeriod = new AttributeDefinition("IndexReconciliationTaskPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(1).setFloor(1); // minutes
        DEF_IndexReconciliationTaskTime = new AttributeDefinition("IndexReconciliationTaskFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);
        DEF_EnableSelfServiceApprovalDuringOffBizHours = new AttributeDefinition("SelfServiceApprovalDuringOffBizHours", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
        // The choice list holds exactly the two workflow action names that the off-hours approval
        // getters compare against; no default is declared.
        DEF_ApprovalActionDuringOffBizHour = new AttributeDefinition("ApprovalActionDuringOffBizHours", DataType.STRING, EncryptionFlag.NO, false).setChoiceList(new String[]{IUCMConstant.WorkflowAction.SELF_SERVICE_APPROVE.getName(), IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName()});

        DEF_AllowedCharsetForCredentialId = new AttributeDefinition("AllowedCharsetForCredentialId", DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("[\\w-@\\.]*");
        DEF_EnableCheckoutableCheckinOverdue = new AttributeDefinition("EnableCheckoutableCheckinOverdue", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
        DEF_EnableNestedGroupWorkflow = new AttributeDefinition("EnableNestedGroupWorkflow", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
        // The default is computed once, when the class initializes, from the request-title macro's
        // default.
        DEF_DefaultRequestTitle = new AttributeDefinition("DefaultRequestTitle", DataType.STRING, EncryptionFlag.NO, false).setDefaultValue(IUCMConstant.RequestTitleMacro.getDefaultValue());
        
        DEF_CredentialUpdaterToleranceTime= new AttributeDefinition("CredentialUpdaterToleranceTime", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(1).setFloor(1).setCeiling(24);
        
        DEF_EnableCredentialUpdaterPasswordExpired = new AttributeDefinition("EnableCredentialUpdaterPasswordExpired", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_CredentialUpdaterPasswordExpiredPeriod = new AttributeDefinition("CredentialUpdaterPasswordExpiredPeriod", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(24).setFloor(1); // 24 hours
        DEF_CredentialUpdaterPasswordExpiredFirstTime = new AttributeDefinition("CredentialUpdaterPasswordExpiredFirstTime", DataType.TIMESTAMP, EncryptionFlag.NO, false);
        DEF_CredentialUpdaterPasswordExpiredMaxThreadPool = new AttributeDefinition("CredentialUpdaterPasswordExpiredMaxThreadPool", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(1).setFloor(1).setCeiling(25);
        // Declared default 12 within a ceiling of 22, the only thread-pool timeout here that has a
        // ceiling.
        DEF_CredentialUpdaterPasswordExpiredThreadPoolTimeout = new AttributeDefinition("CredentialUpdaterPasswordExpiredThreadPoolTimeout", DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(12).setFloor(1).setCeiling(22);
        
        DEF_HideVerifyLoginInCreatingRequest = new AttributeDefinition("HideVerifyLoginInCreatingRequest", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
        // The choice list is derived from the notification type names; the fourth constructor
        // argument is true.
        DEF_ApproversEventNotification = new AttributeDefinition("ApproversEventNotification", DataType.STRING, EncryptionFlag.NO, true).setChoiceList(IUCMConstant.EventNotificationType.getNames()).setDefaultValue(IUCMConstant.EventNotificationType.BROADCAST_TO_ALL);
        DEF_PanskyEnabled = new AttributeDefinition("PanskyEnabled", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_IsCreateRequestCommentMandatory = new AttributeDefinition("IsCreateRequestCommentMandatory", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_IsApproveRejectRequestCommentMandatory = new AttributeDefinition("IsApproveRejectRequestCommentMandatory", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_DeviceVendor = new AttributeDefinition("DeviceVendor", DataType.MULTISTRING, EncryptionFlag.NO, false);
        DEF_DeviceType = new AttributeDefinition("DeviceType", DataType.MULTISTRING, EncryptionFlag.NO, false);
        DEF_EnableDisplayPasswordForCredentialWithoutApproval = new AttributeDefinition("EnableDisplayPasswordForCredentialWithoutApproval", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        // The default array holds the seven labels read by the first static block, in order; the
        // labels are looked up once per class load, so this default text stays fixed afterwards.
        DEF_CheckoutReason = new AttributeDefinition("CheckoutReason", DataType.MULTISTRING, EncryptionFlag.NO, false).setDefaultValue(new String[] { ucmReason1, ucmReason2, ucmReason3, ucmReason4, ucmReason5, ucmReason6, ucmReason7 });
        DEF_MaxRecordOfMultipleSubmission = new AttributeDefinition("MaxRecordOfMultipleSubmission", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(20).setCeiling(100).setFloor(2);
        // The choice list is narrowed twice: first to KeyInfo objects, then by the criterion that
        // attr_Purpose equals the DataIntegrity name.
        DEF_HmacKey = new AttributeDefinition("HmacKey", DataType.BASEOBJECT, EncryptionFlag.NO, true).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.DataIntegrity.name()));
        // Only "Terminate" and "Leave" are accepted; "Terminate" is the default.
        DEF_AutoLoginAppCheckInOverdueAction = new AttributeDefinition("AutoLoginAppCheckInOverdueAction", DataType.STRING, EncryptionFlag.NO, false).setChoiceList(new String[] { "Terminate", "Leave" }).setDefaultValue("Terminate");
        DEF_EnableSessionRecording = new AttributeDefinition("EnableSessionRecording", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(true);
        DEF_ManualConversionFolder = new AttributeDefinition("ManualConversionFolder", DataType.STRING, EncryptionFlag.NO, false);
        DEF_EnableUpdateNewCredential = new AttributeDefinition("EnableUpdateNewCredential", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
        DEF_UCMConnectorGatewayIP = new AttributeDefinition("UCMConnectorGatewayIP", DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("localhost");
        DEF_UCMConnectorGatewayPort = new AttributeDefinition("UCMConnectorGatewayPort", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(8002);
        // Choices "Standard" and "Mini", defaulting to "Standard".
        DEF_UCMManagerMode = new AttributeDefinition("UCMManagerMode", DataType.STRING, EncryptionFlag.NO, false).setChoiceList(new String[] { "Standard", "Mini" }).setDefaultValue("Standard");

        // This array decides what getAttributeDefinitions reports, and it feeds the map; declaring
        // a new DEF_ field is not enough, because it must also be listed here to appear in either
        // the array or the map.
        ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]
        {
            DEF_PasswordDisplayTimeout,
            DEF_UCMEmergencyPeriod,
            DEF_EnableCredentialVerifierTask,
            DEF_CredentialVerifierPeriod,
            DEF_CredentialVerifierFirstTime,
            DEF_CredentialVerifierMaxThreadPool,
            DEF_CredentialVerifierThreadPoolTimeout,
            DEF_CredentialVerifierMaxVerifying,
            DEF_BackgroundTaskServer,

            // Credential Updater related
            DEF_EnableCredentialUpdater,
            DEF_CredentialUpdaterFirstTime,
            DEF_CredentialUpdaterPeriod,
            DEF_CredentialUpdaterMaximumUpdating,

            // check out overdue task related
            DEF_EnableCheckoutOverdueTask,
            DEF_CheckoutOverdueFirstTime,
            DEF_CheckoutOverduePeriod,

            // check in overdue task related
            DEF_EnableCheckinOverdueTask,
            DEF_CheckinOverdueFirstTime,
            DEF_CheckinOverduePeriod,

            DEF_EnableUCMCsvImportTask,
            DEF_UCMCsvImportTaskTime,
            DEF_UCMCsvImportTaskPeriod,

            // self service approval during off business hours related
            DEF_EnableSelfServiceApprovalDuringOffBizHours,

            DEF_AllowedCharsetForCredentialId,
            DEF_EnableCheckoutableCheckinOverdue,
            DEF_EnableNestedGroupWorkflow,
            DEF_DefaultRequestTitle,
            DEF_CredentialUpdaterToleranceTime,
            
            DEF_EnableCredentialUpdaterPasswordExpired,
            DEF_CredentialUpdaterPasswordExpiredPeriod,
    		DEF_CredentialUpdaterPasswordExpiredFirstTime,
    		DEF_CredentialUpdaterPasswordExpiredMaxThreadPool,
    		DEF_CredentialUpdaterPasswordExpiredThreadPoolTimeout,
            
    		DEF_HideVerifyLoginInCreatingRequest,
    		DEF_PanskyEnabled,
    		DEF_ApprovalActionDuringOffBizHour,
    		DEF_ApproversEventNotification,
    		DEF_IsCreateRequestCommentMandatory,
    		DEF_IsApproveRejectRequestCommentMandatory,
    		DEF_DeviceVendor,
            DEF_DeviceType,
            DEF_EnableDisplayPasswordForCredentialWithoutApproval,
            DEF_CheckoutReason,
            DEF_EnableAccountDiscoveryTask,
            DEF_AccountDiscoveryTaskFirstTime,
            DEF_AccountDiscoveryTaskPeriod,
            DEF_MaxRecordOfMultipleSubmission,
            DEF_HmacKey,
            DEF_AutoLoginAppCheckInOverdueAction,
            DEF_EnableSessionRecording,
            DEF_ManualConversionFolder,
            DEF_EnableUpdateNewCredential,
            DEF_UCMConnectorGatewayIP,
            DEF_UCMConnectorGatewayPort,
            DEF_EnableIndexReconciliationTask,
            DEF_IndexReconciliationTaskPeriod,
            DEF_IndexReconciliationTaskTime,
            
            DEF_UCMManagerMode
        };
        // Built only after the array is complete, because the map is derived from its final
        // contents.
        ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
    }

}
