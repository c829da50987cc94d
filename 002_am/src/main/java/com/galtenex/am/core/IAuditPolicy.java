/*
 * Declares the audit policy's attribute keys and their AttributeDefinitions, with types, choice
 * lists and defaults, and accessors for some of them. Each definition is built by chaining
 * setChoiceList or setDefaultValue onto a new AttributeDefinition, and that chain yields the
 * AttributeDefinition that is assigned. The definitions are gathered into ATTRIBUTE_DEFINITIONS
 * and then into ATTRIBUTE_DEFINITIONS_MAP. Interface fields are initialised in textual order, so
 * each collection must stay below everything it reads.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

/**
 * Interface defining audit policy.
 *
 */
public interface IAuditPolicy extends IPolicy, IEditableBaseObject, IsSerializable {
	
	/**
	 * Unlike the ATTR_ keys, this constant has no AttributeDefinition.
	 */
	public static final String OBJECT_ID="DefaultAuditPolicy";

	/**
	 * Some string values differ from their constant names. For example,
	 * ATTR_audit_filter_category_events holds auditFilterEvents and
	 * ATTR_audit_filter_not_log_category holds auditNotLogFilterCategory, so stored attributes
	 * carry the values, not the constant names.
	 */
	public static final String ATTR_audit_filter_all="auditFilterAll";
	public static final String ATTR_audit_filter_category_events="auditFilterEvents";
	public static final String ATTR_audit_redirect_target="auditRedirectTarget";
	public static final String ATTR_audit_change_log_enabled="auditChangelogEnabled";
	public static final String ATTR_audit_change_log_objectClass="auditChangelogObjectClass";
	public static final String ATTR_audit_audit_Token_Digital_Signature_Trx_data="auditTokenDigitalSignatureTrxData";
	public static final String ATTR_audit_Right_Checking="auditRightChecking";
	public static final String ATTR_audit_Report_Query_Record_Limit="reportQueryRecordLimit";
	public static final String ATTR_audit_filter_not_log_category="auditNotLogFilterCategory";
	
	/**
	 * One of four right-checking levels, all offered by AUDIT_Right_Checking; the other three are
	 * declared further down.
	 */
	public static final String audit_Right_Checking_MediumHighSecurityWithoutMasking = "Medium_High_Security_Without_Masking";
	
	public static final String ATTR_audit_Report_Max_Query_Limit="reportMaxQueryLimit";

	/**
	 * No definition below uses the three deprecated keys, so they appear in neither
	 * ATTRIBUTE_DEFINITIONS nor the map.
	 */
	@Deprecated
    public static final String ATTR_audit_filter_enabled="auditFilterEnabled";
	@Deprecated
    public static final String ATTR_audit_filter_category="auditFilterCategory";
	@Deprecated
    public static final String ATTR_audit_redirect_to_file="auditRedirectToFile";
	
	public static final String audit_Right_Checking_HighSecurity = "High_Security";
	
	public static final String audit_Right_Checking_NormalSecurityWithoutMasking = "Normal_Security_Without_Masking";
	
	public static final String audit_Right_Checking_NormalSecurityWithMasking = "Normal_Security_With_Masking";

    /**
     * The default is a new Boolean instance, so a stored value must be compared with equals rather
     * than ==.
     */
    public static final AttributeDefinition AUDIT_FILTER_ALL = new AttributeDefinition(IAuditPolicy.ATTR_audit_filter_all,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(false));
	
	/**
	 * No default is set here, unlike the other two MULTISTRING definitions in this interface.
	 */
	public static final AttributeDefinition AUDIT_FILTER_CATEGORY = new AttributeDefinition(
			IAuditPolicy.ATTR_audit_filter_category_events,AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false); 
	
	/**
	 * Defaults to 10000, against 1000 for Audit_Report_Query_Record_Limit further down.
	 */
	public static final AttributeDefinition Audit_Report_Max_Query_Limit = new AttributeDefinition(
			IAuditPolicy.ATTR_audit_Report_Max_Query_Limit,AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Integer(10000));
	/**
	 * The default lists 18 category/type pairs, each joined into one string by
	 * EventCategoryTypePair.getJoinedValue. Persistence is given with EventTypeTO.All instead of
	 * single types. The rest name single types: three Server monitoring levels, Token Add and
	 * Modify, and twelve UCM task start and completion events.
	 */
	public static final AttributeDefinition AUDIT_NOT_LOG_FILTER_CATEGORY = new AttributeDefinition(
			IAuditPolicy.ATTR_audit_filter_not_log_category,AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(
			new String[] {
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventTypeTO.All),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.Server, EnumConstant.EventTypeTO.MonitoringInfo),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.Server,EnumConstant.EventTypeTO.MonitoringWarn),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.Server,EnumConstant.EventTypeTO.MonitoringCritical),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.Token,EnumConstant.EventTypeTO.Add),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.Token,EnumConstant.EventTypeTO.Modify),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CredVerifierStarted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CredVerifierCompleted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CredUpdaterPaswdExpStarted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CredUpdaterPaswdExpCompleted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CredUpdaterStarted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CredUpdaterCompleted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CheckoutOverdueTaskStarted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CheckoutOverdueTaskCompleted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CheckinOverdueTaskStarted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CheckinOverdueTaskCompleted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CsvImportTaskStarted),
			EventCategoryTypePair.getJoinedValue(EnumConstant.EventCategoryTO.UCM,EnumConstant.EventTypeTO.CsvImportTaskCompleted),
	});
	
	/**
	 * These two strings form the choice list of AUDIT_REDIRECT_TO_FILE, and File_only is its
	 * default.
	 */
	public static final String audit_Filter_To_File_True="File_only";
	public static final String audit_Filter_To_File_Copy="File_and_DB";
	/**
	 * Keyed by ATTR_audit_redirect_target, not by the deprecated ATTR_audit_redirect_to_file its
	 * name suggests.
	 */
	public static final AttributeDefinition AUDIT_REDIRECT_TO_FILE = new AttributeDefinition(IAuditPolicy.ATTR_audit_redirect_target,
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[]{
			IAuditPolicy.audit_Filter_To_File_True,IAuditPolicy.audit_Filter_To_File_Copy})
			.setDefaultValue(new String(IAuditPolicy.audit_Filter_To_File_True));
	
	public static final AttributeDefinition AUDIT_CHANGE_LOG_ENABLED = new AttributeDefinition(IAuditPolicy.ATTR_audit_change_log_enabled,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(false));
	
	/**
	 * The default holds the plain string "All", not a value built by getJoinedValue like the
	 * not-log pairs.
	 */
	public static final AttributeDefinition AUDIT_CHANGE_LOG_OBJECT_CLASS = new AttributeDefinition(
			IAuditPolicy.ATTR_audit_change_log_objectClass, AttributeTO.DataType.MULTISTRING,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new String[] {"All"});

    public static final AttributeDefinition AUDIT_AUDIT_TOKEN_DIGITAL_SIGNATURE_TRX_DATA =
            new AttributeDefinition(IAuditPolicy.ATTR_audit_audit_Token_Digital_Signature_Trx_data,
                    AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(false));
	
	/**
	 * The choice list order is normal without masking, normal with masking, medium-high, then
	 * high. The default is normal without masking.
	 */
	public static final AttributeDefinition AUDIT_Right_Checking = new AttributeDefinition(IAuditPolicy.ATTR_audit_Right_Checking,
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[]{
			IAuditPolicy.audit_Right_Checking_NormalSecurityWithoutMasking,IAuditPolicy.audit_Right_Checking_NormalSecurityWithMasking,
			IAuditPolicy.audit_Right_Checking_MediumHighSecurityWithoutMasking,IAuditPolicy.audit_Right_Checking_HighSecurity})
			.setDefaultValue(new String(IAuditPolicy.audit_Right_Checking_NormalSecurityWithoutMasking));
	
	public static final AttributeDefinition Audit_Report_Query_Record_Limit = new AttributeDefinition(
			IAuditPolicy.ATTR_audit_Report_Query_Record_Limit,AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(new Integer(1000));
	
	/**
	 * Ten definitions, each referenced in qualified form. A qualified forward reference compiles,
	 * so moving this array above any definition would silently store null for that entry instead
	 * of failing to build.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			IAuditPolicy.AUDIT_FILTER_ALL,
            IAuditPolicy.AUDIT_FILTER_CATEGORY,
			IAuditPolicy.AUDIT_NOT_LOG_FILTER_CATEGORY,
			IAuditPolicy.AUDIT_REDIRECT_TO_FILE,
            IAuditPolicy.AUDIT_CHANGE_LOG_ENABLED,
			IAuditPolicy.AUDIT_CHANGE_LOG_OBJECT_CLASS,
            IAuditPolicy.AUDIT_AUDIT_TOKEN_DIGITAL_SIGNATURE_TRX_DATA,
            IAuditPolicy.AUDIT_Right_Checking,
            IAuditPolicy.Audit_Report_Query_Record_Limit,
			IAuditPolicy.Audit_Report_Max_Query_Limit};

    /**
     * Built when the interface initialises, so it must stay below ATTRIBUTE_DEFINITIONS; placed
     * above it, arrayAsDefinitionMap would receive null.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
            AttributeDefinition.arrayAsDefinitionMap(IAuditPolicy.ATTRIBUTE_DEFINITIONS);

    /**
     * Takes a Boolean wrapper, so null is possible besides true and false.
     */
    void setFilterAll(Boolean filterAll);

    Boolean isFilterAll();

    /**
     * Holds one of audit_Filter_To_File_True or audit_Filter_To_File_Copy per the definition's
     * choice list.
     */
    void setRedirectToFile(String redirectToFile);

    String getRedirectToFile();
	
	public void setFilterCategory(String[] filterCategory);
	
	public String[] getFilterCategory();

    public void setChangelogEnabled(Boolean changelogEnabled);
	
	public Boolean getChangelogEnabled();
	
	public void setChangelogObjectClass(String[] changelogObjectClass);
	
	public String[] getChangelogObjectClass();
	
	public void setNotLogFilterCategory(String[] notLogFilterCategory);
	
	/**
	 * No accessor here covers the token signature, right-checking or report-limit attributes.
	 */
	public String[] getNotLogFilterCategory();
	
	
}
