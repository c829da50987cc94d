/*
 * Holds the settings of one report parameter: its name, the widget kind and label used to show it,
 * flags for mandatory, numeric, IP address, start or end date and widget enabled, numeric limits,
 * user-store and category filters, and a map of option values. Public string constants supply the
 * fixed keys and values that go with these settings, such as widget kinds, lookup-source names and
 * option prefixes. ReportTO collects instances in a map keyed by paramName, so each name must be
 * unique within one report. Setters only store their argument and nothing cross-checks fields;
 * optionValues is the one collection the class fills itself.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.HashMap;
import java.util.Map;

/**
 * No constructor is declared, so a new instance has every boolean flag false, every String,
 * Integer and enum field null, and optionValues an empty HashMap. Nothing is validated when a
 * field is set, so callers must keep combinations such as isStartDate and isEndDate consistent
 * themselves.
 */
public class ReportParamTO implements ITransferObject {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The leading dollar sign is part of each constant's name, so name() returns strings such as
     * "$EventsReportListing" and valueOf() needs that exact text, throwing
     * IllegalArgumentException for a name written without the dollar. Entries that share a stem
     * but differ after an underscore are separate constants.
     */
    public enum ReportListingClass {$UserEntitlementsReportListing, $EventsReportListing, $UserActivitiesReportListing,
                                    $TokenGroupReportListing, $TokenBatchReportListing, $TokenActivitiesReportListing, $TokenAssignmentReportListing, $LoginViolationReportListing,
                                    $FailedUAMAuthorizationByAppResReportListing, $PinMailerActivitiesReportListing_CreatorId, $PinMailerActivitiesReportListing_ContentId, $PinMailerActivitiesReportListing_UserSegmentId, $USOSessionAppLoginReportListing, $UserUAMAppPrivReportListing,
                                    $TokenExpiryReportListing_TokenGroupId, $TokenExpiryReportListing_TokenBatchId, $UCMUserCredentialReportListing, $UCMDiagnosticsReportListing, $UCMCredentialUserReportListing,
                                    $AdminPrivilegeReportListing, $UserLoginReportListing_groupId, $UserLoginReportListing_userId, $UserBadLoginReportListing}
    /**
     * Values stored in the flexibleWidget field; that field can hold only these two constants or
     * null.
     */
    public enum FlexibleWidgets{ListWidgetEx, TextWidget} /* For dropdown list*/
    
    public enum PinMailerStatus{EndedPinMailers, Statuses, AllStatus} /*For PinMailer Status dropdown list*/

    /* They are charactors that must be displayed on the form.  */
    @Property
    public static final String FIELD_TYPE = "fieldType";
    /**
     * FIELD_TYPE above spells the name of the fieldType field; from here to
     * EVENT_TYPES_DISCLOSURE_PANEL the strings name widget kinds. Matching is by exact,
     * case-sensitive text, so "PinMailerStatusWidget" must be compared with its capitals.
     */
    @Property
    public static final String TEXT = "text";
    @Property
    public static final String QUERY_LIMIT_TEXT = "queryLimitText";
    @Property
    public static final String DATE = "date";
    @Property
    public static final String LIST_BOX = "listBox";
    @Property
    public static final String SEACH_ID_DLG = "searchIdDlg"; //search group and battch
    @Property
    public static final String PIN_MAILER_STATUS_WIDGET = "PinMailerStatusWidget";
    @Property
    public static final String RANGE_DATES = "rangeDates"; //select start date and end date with one widget
    @Property
    public static final String CATEGORY_EVENT_DISCLOSURE_PANEL = "catEventsDisclosurePanel";
    @Property
    public static final String EVENT_TYPES_DISCLOSURE_PANEL = "eventTypesDisclosurePanel";
    
    /* They are charactors that are labels */
    @Property
    public static final String LABEL = "label";
    /**
     * Like LABEL above, this key spells the name of the matching instance field exactly, here
     * userInput.
     */
    @Property
    public static final String USER_INPUT = "userInput";
    @Property
    public static final String DESCRIPTION = "description";    
    //Only one of these values is possible, because they are used on the same field.
    @Property
    public static final String INTEGER_RANGE_LIMIT = "integerRangeLimit";
    @Property
    public static final String INTEGER_LOWER_LIMIT = "integerLowerLimit";
    
    /**
     * The key equals the isNumeric field name, while the accessors are setIsNumeric and
     * getIsNumeric.
     */
    @Property
    public static final String IS_NUMERIC = "isNumeric";  
    
    /**
     * The field is isWidgetEnabled, but its accessors are isWidgetEnabled() and
     * setWidgetEnabled(Boolean), not the setIs/getIs pair used by the other flags.
     */
    @Property
    public static final String IS_WIDGET_ENABLED = "isWidgetEnabled";

    @Property
    public static final String IS_IP_ADDRESS = "isIPAddress";  
    
    @Property
    public static final String INCLUDE_ALL_USER_STORE = "includeAllUserStore";
    /**
     * Despite the IS_ prefix the key is "startDate", which equals neither the isStartDate field
     * nor its accessor names; any string comparison sees only that value.
     */
    @Property
    public static final String IS_START_DATE = "startDate";
    @Property
    public static final String IS_END_DATE = "endDate";
    
    /**
     * Upper-case, unlike most keys here, so it equals its own constant name and a lower-case
     * lookup will not match it.
     */
    @Property
    public static final String START_DATE_OFFSET = "START_DATE_OFFSET";
    @Property
    public static final String END_DATE_OFFSET = "END_DATE_OFFSET";
    
    /**
     * Pairs with the selectionLimit field, which is a boxed Integer and so may be null.
     */
    @Property
    public static final String SELECTION_LIMIT = "selectionLimit";
    
    /**
     * The key is "mandatory" while the field and accessors use isMandatory, so this key does not
     * equal the field name.
     */
    @Property
    public static final String MANDATORY = "mandatory";
    
    @Property
    public static final String INCLUDE_DUMMY_STORE = "includeDummyStore";
    
    @Property
	public static final String NO_USER_STORE = "noUserStore";   

    @Property
    public static final String USER_STORE_HANDLERCLASSES = "userStoreHandlerClasses";
    
    @Property
    public static final String REPORT_LISTING = "reportListing";  
    
    @Property
    public static final String USER_STORE_WIDGET_NAME = "userStoreWidgetName";  
    
    @Property
    public static final String FLEXIBLE_WIDGET = "flexibleWidget";  
    
    /** Values in listbox can be got from action or db lookup. */
    @Property
    public static final String LISTBOX_DATA_SOURCE = "listBoxDataSource";   
    
    @Property
    public static final String TARGET_RESOURCE_HANDLERCLASSES = "targetResourceHandlerClasses";
    
    @Property
    public static final String GROUPED_CRITERIA_NOTNULL = "groupCriteriaNotNull";
    
    /** Static values for widget - LISTBOX_DATA_SOURCE */
    @Property
    public static final String DB_LOOKUP_USER_STORES = "DBLookupUserStores";
	
	@Property
	public static final String DB_LOOKUP_UAM_APPLICATIONS = "DBLookupUAMApplications";

    @Property
    public static final String DB_LOOKUP_PIN_MAILER_WORK_FLOW_TYPE = "DBLookupPinMailerWorkFlowType";

    @Property
    public static final String DB_LOOKUP_PIN_MAILER_CONTENT_TYPE = "DBLookupPinMailerContentType";
	
    @Property
    public static final String DB_LOOKUP_PIN_MAILER_MODULE_ID = "DBLookupPinMailerModuleId";

    /**
     * Unlike its neighbours this one is declared Object and is not final; equals against a String
     * still compares the text, but passing it where a String is required needs a cast.
     */
    @Property
    public static Object DB_LOOKUP_AUTHN_REALM = "DBLookupAuthRealmId"; 

    @Property
    public static final String EVENT_CAT_OPTIONS = "EventCategory";

    @Property
    public static final String EVENT_RESULT_OPTIONS = "EventResult";

    @Property
    public static final String TOKEN_EVENT_OPTIONS = "TokenEvent";

    @Property
    public static final String ADMIN_REQUEST_EVENT_OPTIONS = "AdminRequestEvent";

    @Property
    public static final String WORKFLOW_REQUEST_ACTION_OPTIONS = "WorkflowRequestAction";

    @Property
    public static final String WORKFLOW_REQUEST_STATUS_OPTIONS = "WorkflowRequestStatus";

    @Property
    public static final String WORKFLOW_REQUEST_CONTENT_TYPE_OPTIONS = "WorkflowRequestContentType";

    @Property
    public static final String LOGIN_VIOLATION_EVENT_OPTIONS = "LoginViolationEvents";

    /**
     * Has no trailing separator, so appending a suffix such as "User" yields "ObjectClassUser";
     * OBJECT_STATUS_PREFIX below behaves the same way.
     */
    @Property
    public static final String OBJECT_CLASS_PREFIX = "ObjectClass";

    @Property
    public static final String OBJECT_STATUS_PREFIX = "ObjectStatus";

    @Property
    public static final String TOKEN_INVENTORY_RPT = "TokenInventoryReportList";

    @Property
    public static final String TOKEN_STATUS = "TokenStatus";

    /**
     * Ends with a dot, so OPTION + TOKEN_STATUS gives "option.TokenStatus".
     */
    @Property
    public static final String OPTION = "option.";

    /**
     * Boolean.parseBoolean(TRUE) gives true and Boolean.parseBoolean(FALSE) gives false; any other
     * text, null included, also parses as false.
     */
    @Property
    public static final String TRUE = "true";

    @Property
    public static final String FALSE = "false";

    @Property
    public static final String VALUE = "value";

    @Property
    public static final String RESULT_TYPE = "ListResult";

    @Property
    public static final String USER_STATUS = "UserStatus";

    /**
     * Same text as the ucmTROutputType field name.
     */
    @Property
    public static final String UCM_TR_OUTPUT_TYPE_ID = "ucmTROutputType";

    @Property
    public static final String IS_UCM_AUDIT = "isUcmAudit";
	
	/*  They are properties.  */

    @Property
    private String reportListing;
    
    /**  Both of these two values are possible, because paramName keys cannot be replicated in the hash map, we need give unique names to them.     */
    @Property
    private String paramName;
    
    /** userInput is TRUE, we need display the input field */
    @Property
    private boolean userInput;
    
    /**
     * A free String rather than an enum, so any value is accepted; compare it with equals against
     * constants such as TEXT or LIST_BOX.
     */
    @Property
    private String fieldType;
    
    /**
     * Held separately from label; neither setter fills the other, so each is null until set on its
     * own.
     */
    @Property
    private String labelKey;
    
    @Property
    private String label;
    
    @Property
    private String description;
    /**
     * Primitive, so an unset parameter reads as not mandatory.
     */
    @Property
    private boolean isMandatory;
    @Property
    private boolean isNumeric;
    /**
     * Primitive, so it is never null even though its accessors use Boolean; it starts false.
     */
    @Property
    private boolean isWidgetEnabled;
    /**
     * isStartDate and isEndDate are independent flags; both can be true at once.
     */
    @Property
    private boolean isStartDate;
    @Property
    private boolean isEndDate;
    @Property
    private String listBoxDataSource;
    @Property
    private boolean includeAllUserStore;
    
    /**  The hash key stands for filed type value stands for its DB lookup map name.
       *   */
    @Property
    private Map<String, String> optionValues = new HashMap<String, String>();
    
    @Property
    private boolean isIPAddress;
    
    /**
     * Boxed Integer, null until set, so unboxing it to int without a null check throws
     * NullPointerException.
     */
    @Property
    private Integer selectionLimit;
    
    /**
     * Null until set; otherwise one of the two FlexibleWidgets constants.
     */
    @Property
    private FlexibleWidgets flexibleWidget;
    
    @Property
    private String userStoreWidgetName;
    @Property
    private String userStoreCriteriaName;
    
    /**
     * Kept as String, not a number, so parsing the limit, and any failure on non-numeric text,
     * happens wherever the value is read; null until set.
     */
    @Property
    private String integerRangeLimit;
    
    @Property
    private String integerLowerLimit;
    
    @Property
    private boolean includeDummyStore;
    
    @Property
    private boolean noUserStore;

    @Property
    private String userStoreHandlerClasses;
    
    /**
     * Limited and excluded lists are stored side by side; this class does not resolve a category
     * that appears in both.
     */
    @Property
    private String limitedCategories;
    
    @Property
    private String excludedCategories;
    
    @Property
    private String selectedCategory;
    
    /**
     * Same arrangement as the category lists above, applied to event types.
     */
    @Property
    private String limitedEventTypes;
    
    @Property
    private String excludedEventTypes;
    
    @Property
    private String labelWidgetValue;
    
    @Property
    private String functionNameUsedForExclude;
    
    /**
     * Static constants declared after the instance fields are still compile-time constants, so
     * their position in the class has no effect on initialization.
     */
    @Property
    public static final String LABELWIDGET = "labelWidget";
    
    @Property
    public static final String LABELWIDGETVALUE = "labelWidgetValue";
    
    /**
     * The value starts with a capital F, so it does not equal the field name
     * functionNameUsedForExclude.
     */
    @Property
	public static final String FUNCTION_NAME_OF_EXCLUDE = "FunctionNameUsedForExclude";

    @Property
    public static final String LIMITED_CATEGORIES = "limitedCategories";
    
    @Property
    public static final String EXCLUDED_CATEGORIES = "excludedCategories";
    
    @Property
    public static final String SELECTED_CATEGORY = "selectedCategory";
    
    @Property
    public static final String LIMITED_EVENT_TYPES = "limitedEventTypes";
    
    @Property
    public static final String EXCLUDED_EVENT_TYPES = "excludedEventTypes";   

    /*//////////////
     *  UCM report
     */
    @Property
    public static final Object SEARCH_CRED_TYPE = "searchCredType";
	
	/**
	 * Several UCM keys in this block are typed Object rather than String; code that needs a String
	 * must cast or call toString(), while equals still matches by text.
	 */
	@Property
    public static final Object SEARCH_TARGET_RESOURCE = "searchTargetResource";
	
	@Property
    public static final Object SEARCH_UCM_CREDENTIAL = "searchUCMCredential";
	
	/**
	 * Starts with a capital S, unlike most keys, so matching must respect that case.
	 */
	@Property
    public static final String SEARCH_UCM_EVENTTYPE = "SearchUCMEventType";
	
	@Property
    public static final String CHECKBOX = "checkbox";
	
	@Property
    private String ucmTROutputType;
	
	@Property
    public static final String SEARCH_USER_ROLE = "SearchUserRole";
	
	@Property
    public static final Object SEARCH_CREDENTIAL_TAG = "searchCredentialTag";
	
	@Property
    public static final Object SEGMENT_ID_WITH_RECURSIVE_PANEL = "segmentWithRecursiveCheckingPanel";
	
	@Property
    public static final Object TOKEN_VENDOR_LIST_WIDGET = "tokenVendorListWidget";
	
	@Property
    private boolean isUcmAudit;
	
	@Property
	private String targetResourceHandlerClasses;
	
	/**
	 * Its key constant GROUPED_CRITERIA_NOTNULL holds "groupCriteriaNotNull", which differs from
	 * this field name by "grouped" against "group".
	 */
	@Property
	private String groupedCriteriaNotNull;
	
	
	public void setReportListing(String reportListing) {
        this.reportListing = reportListing;
    }

    public String getReportListing() {
        return reportListing;
    }
 
    /**
     * This value is the key under which ReportTO.addReportParam files the parameter; set it before
     * adding, because changing it afterwards leaves the map entry under the old key.
     */
    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public void setUserInput(boolean userInput) {
        this.userInput = userInput;
    }

    public boolean getUserInput() {
        return userInput;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }
    
    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getLabelKey() {
        return labelKey;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * With getIsMandatory and setIsMandatory, JavaBeans introspection exposes the property as
     * isMandatory, not mandatory.
     */
    public void setIsMandatory(boolean isMandatory) {
        this.isMandatory = isMandatory;
    }

    public boolean getIsMandatory() {
        return isMandatory;
    }
    
    public void setIsNumeric(boolean isNumeric) {
        this.isNumeric = isNumeric;
    }

    public boolean getIsNumeric() {
        return isNumeric;
    }
   
    public void setIsStartDate(boolean isStartDate) {
        this.isStartDate = isStartDate;
    }

    public boolean getIsStartDate() {
        return isStartDate;
    }
    
    /**
	 * @param isEndDate isEndDate to set
	 */
	public void setIsEndDate(boolean isEndDate) {
		this.isEndDate = isEndDate;
	}

	/**
	 * @return is endDate
	 */
	public boolean getIsEndDate() {
		return isEndDate;
	}
	
	public void setIsIPAddress(boolean isIPAddress) {
        this.isIPAddress = isIPAddress;
    }

    public boolean getIsIPAddress() {
        return isIPAddress;
    }
    
    public void setListBoxDataSource(String listBoxDataSource) {
        this.listBoxDataSource = listBoxDataSource;
    }

    public String getListBoxDataSource() {
        return listBoxDataSource;
    }
    
    public void setIncludeAllUserStore(boolean includeAllUserStore) {
        this.includeAllUserStore = includeAllUserStore;
    }

    public boolean getIncludeAllUserStore() {
        return includeAllUserStore;
    }
    
    /**
     * Stores the given map itself, not a copy, so later addOptionValues calls write into the
     * caller's map. Passing null makes addOptionValues throw NullPointerException; an unmodifiable
     * map makes it throw UnsupportedOperationException.
     */
    public void setOptionValues(Map<String, String> optionValues) {
        this.optionValues = optionValues;
    }

    /**
     * Returns the live map, so changes made through it show up in this object.
     */
    public Map<String, String> getOptionValues() {
        return optionValues;
    }
    
    /**
     * A repeated key replaces the earlier value: adding ("A","1") then ("A","2") leaves one entry,
     * A=2. The first argument is only the map key and is not this bean's paramName field.
     */
    public void addOptionValues(String paramName, String value) {
        this.optionValues.put(paramName, value);
    }

    public void setIncludeDummyStore(boolean includeDummyStore)
	{
		this.includeDummyStore = includeDummyStore;
	}

	public boolean getIncludeDummyStore()
	{
		return includeDummyStore;
	}
	
	public void setNoUserStore(boolean noUserStore)
	{
		this.noUserStore = noUserStore;
	}

	public boolean getNoUserStore()
	{
		return noUserStore;
	}
	
	public String getUserStoreHandlerClasses()
	{
		return userStoreHandlerClasses;
	}

	public void setUserStoreHandlerClasses(String userStoreHandlerClasses)
	{
		this.userStoreHandlerClasses = userStoreHandlerClasses;
	}

	public String getIntegerRangeLimit()
	{
		return integerRangeLimit;
	}

	public void setIntegerRangeLimit(String integerRangeLimit)
	{
		this.integerRangeLimit = integerRangeLimit;
	}

	public String getIntegerLowerLimit()
	{
		return integerLowerLimit;
	}

	public void setIntegerLowerLimit(String integerLowerLimit)
	{
		this.integerLowerLimit = integerLowerLimit;
	}

	public String getLimitedCategories()
	{
		return limitedCategories;
	}

	public void setLimitedCategories(String limitedCategories)
	{
		this.limitedCategories = limitedCategories;
	}

	public String getExcludedCategories()
	{
		return excludedCategories;
	}

	public void setExcludedCategories(String excludedCategories)
	{
		this.excludedCategories = excludedCategories;
	}

	public String getSelectedCategory()
	{
		return selectedCategory;
	}

	public void setSelectedCategory(String selectedCategory)
	{
		this.selectedCategory = selectedCategory;
	}

	public String getLimitedEventTypes()
	{
		return limitedEventTypes;
	}

	public void setLimitedEventTypes(String limitedEventTypes)
	{
		this.limitedEventTypes = limitedEventTypes;
	}

	public String getExcludedEventTypes()
	{
		return excludedEventTypes;
	}

	public void setExcludedEventTypes(String excludedEventTypes)
	{
		this.excludedEventTypes = excludedEventTypes;
	}

	/**
	 * Null is accepted and clears the limit back to its unset state.
	 */
	public void setSelectionLimit(Integer selectionLimit) {
		this.selectionLimit = selectionLimit;
	}

	public Integer getSelectionLimit() {
		return selectionLimit;
	}

	public void setFlexibleWidget(FlexibleWidgets flexibleWidget) {
		this.flexibleWidget = flexibleWidget;
	}

	public FlexibleWidgets getFlexibleWidget() {
		return flexibleWidget;
	}

	public void setUserStoreWidgetName(String userStoreWidgetName) {
		this.userStoreWidgetName = userStoreWidgetName;
	}

	public String getUserStoreWidgetName() {
		return userStoreWidgetName;
	}

	public String getLabelWidgetValue()
	{
		return labelWidgetValue;
	}

	public void setLabelWidgetValue(String labelWidgetValue)
	{
		this.labelWidgetValue = labelWidgetValue;
	}
	
	public void setFunctionNameUsedForExclude(String functionNameUsedForExclude)
	{
		this.functionNameUsedForExclude = functionNameUsedForExclude;
	}

	public String getFunctionNameUsedForExclude()
	{
		return functionNameUsedForExclude;
	}

	/**
	 * Autoboxes the primitive field, so the result is never null.
	 */
	public Boolean isWidgetEnabled()
	{
		return isWidgetEnabled;
	}

	/**
	 * Unboxes its argument into the primitive field, so passing null throws NullPointerException.
	 */
	public void setWidgetEnabled(Boolean isWidgetEnabled) {
		this.isWidgetEnabled = isWidgetEnabled;
	}

	public String getUcmTROutputType() {
		return ucmTROutputType;
	}

	public void setUcmTROutputType(String ucmTROutputType) {
		this.ucmTROutputType = ucmTROutputType;
	}

	public boolean getIsUcmAudit() {
		return isUcmAudit;
	}

	public void setIsUcmAudit(boolean isAudit) {
		this.isUcmAudit = isAudit;
	}
	
	public void setTargetResourceHandlerClasses(String targetResourceHandlerClasses) {
		this.targetResourceHandlerClasses = targetResourceHandlerClasses;
	}

	public String getTargetResourceHandlerClasses() {
		return targetResourceHandlerClasses;
	}

	public String getGroupedCriteriaNotNull() {
		return groupedCriteriaNotNull;
	}

	/**
	 * Stored as a String; the class gives it no meaning beyond holding it.
	 */
	public void setGroupedCriteriaNotNull(String groupedCriteriaNotNull) {
		this.groupedCriteriaNotNull = groupedCriteriaNotNull;
	}
	
}
