/*
 * Turns report-viewer parameters into filter fields, builds a positional-parameter query over
 * admin-request audit records from them, and wraps the matching audits in beans for a
 * JasperReports data source. setParameters fills the filter fields and getDataSource reads them,
 * so it must run first; otherwise only the fixed category and anonymous-user filters apply.
 * Results are fetched one row past the record limit, trimmed to that limit, and dropped when the
 * user lacks segment rights. The data source is a bean array, or a CSV source built from
 * FIELD_NAMES when the format is CSV.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.ModifiedFieldEntryUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

/**
 * SCAS_AdminWorkflowRequestReport<br>
 * Generates report based on user criteria. This report displays the Records of workflow requests that meet the user defined criteria.
 */
@SuppressWarnings("unchecked")
public class AdminWorkflowRequestReport extends AbstractReport
{
    // properties of events
    private List<String> userIdList;	// user ID
    /**
     * Both bounds are strings in calendarDateFormat's pattern, parsed only in getDataSource; null
     * or empty means that bound is not applied.
     */
    private String eventStart;			// Event Start date
    private String eventEnd;			// Event End date
    /**
     * Expanded into an "in" list over aud.type when it has at least one entry.
     */
    private List<EnumConstant.EventTypeTO> eventType;		// Event type
    private String userStore;
    /**
     * Set from the first code character of the result parameter; null means results are not
     * filtered.
     */
    private EventResult eventResult;
    /**
     * User-chosen record cap; when null, getDataSource falls back to
     * ReportService.getQueryRecordLimit().
     */
    private Integer userQueryLimit;
    /**
     * Matched against aud.targetId with "like" after asterisk conversion.
     */
    private String requestID;
    /**
     * The three lists come from comma-separated parameters and filter attr1Char16, attr3Char32 and
     * attr5Char64 respectively.
     */
    private List<String> requestActions;
    private List<String> requestStatuses;
    private List<String> requestContentTypes;
    
    /**
     * Both date parameters must match this pattern, or getDataSource fails with a wrapped
     * ParseException.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    // Query base for audit
    private static final String QUERY_BASE_findAudit = "from Audit aud ";
    /**
     * The category clause is the only fragment starting with "where", so it must be appended
     * first; every fragment ends in a space so the next one joins cleanly.
     */
    private static final String QUERY_BASE_findAudit_category = "where aud.category = ? ";
    private static final String QUERY_BASE_findAudit_realActorId = "and aud.realActorId like ? ";
    private static final String QUERY_BASE_findAudit_targetId = "and aud.targetId like ? ";
    private static final String QUERY_BASE_findAudit_result = "and aud.result = ? ";
    private static final String QUERY_BASE_findAudit_realActorUserStore     = "and aud.realActorUserStore = ? ";
    /**
     * True only when the "format" parameter equals "CSV" exactly; it drives line separators and
     * the CSV data source.
     */
    private boolean isCSV = false;
    /**
     * Static, so it is resolved once from the server context when the class is initialized.
     */
    private static IQueryService queryService = J2seServerContext.getInstance().getQueryService();
  
    static Logger logger = Logger.getLogger(AdminWorkflowRequestReport.class);
    private StopWatch sw = StopWatch.getInstance();
    
    /**
     * Returns the report name
     * @return report name
     */
    public String getName()
    {
        return "Admin Workflow Request Report";
    }
    
    /**
     * Retrieves parameters from report viewer and creates the report query
     * @param params - parameters from the report viewer
     */
    public void setParameters(Map<String,String> params)
    {
    	super.setParameters(params);
    	    	
        // Keeps the raw store value for the query, then replaces the map entry with translated
        // label text so the viewer shows the readable form.
        if(params.get("00_USER_STORE") != null && params.get("00_USER_STORE").length() > 0){
        	this.userStore = params.get("00_USER_STORE");
        	params.put("00_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(userStore, this.getLocale()))); // Implement server side label translation
        }
        
        // User ID
        if (params.get("01_USER_ID") != null)
        {
        	String userIds = params.get("01_USER_ID");
        	// Nothing here rejects an empty string; getDataSource only adds a filter when the
        	// resulting list is non-empty.
        	userIdList = ReportUtil.convertCommaStringToList(userIds);
        }
        
        // Start Date and End Date
        if (params.get("02_START_DATE") != null)
        	this.eventStart = params.get("02_START_DATE");
        if (params.get("03_END_DATE") != null)
        	this.eventEnd = params.get("03_END_DATE");
        
        // Event type
        if (params.get("04_EVENT_TYPE") != null)
        {
            this.eventType = ReportUtil.convertEventsToQryList(params.get("04_EVENT_TYPE"));
        }
        
    	// Result
        if (params.get("05_EVENT_RESULT") != null && params.get("05_EVENT_RESULT").length() > 0)
        {
        	// A value containing "Lbl_" is a label key: the code is the one character after the
        	// first underscore, so "Lbl_X..." yields "X", and the map entry becomes the localized
        	// label text.
        	String lblResult = params.get("05_EVENT_RESULT");
        	if(lblResult.indexOf("Lbl_") != -1){
        		String result = lblResult.substring(lblResult.indexOf("_")+1, lblResult.indexOf("_")+2);
            	eventResult = EventResult.valueOf(result);
        		String resultValue = ServerLabelManager.getProperty(this.getLocale(), lblResult);
        		params.put("05_EVENT_RESULT", resultValue);
        	}else
        		eventResult = EventResult.valueOf(lblResult.trim().substring(0,1));
        }
        
        // Query Limit
        if (params.get("06_QUERY_LIMIT") != null && params.get("06_QUERY_LIMIT").length() > 0){
        	// Integer.parseInt throws NumberFormatException on a non-numeric limit.
        	userQueryLimit = Integer.parseInt(params.get("06_QUERY_LIMIT"));
        }
        
    	// Request ID
        if (params.get("07_REQUEST_ID") != null && params.get("07_REQUEST_ID").length() > 0)
        {
        	requestID = params.get("07_REQUEST_ID");
        }
        
        // Request Action
        if (params.get("08_REQUEST_ACTION") != null && params.get("08_REQUEST_ACTION").length() > 0)
        {
        	String requestAction = params.get("08_REQUEST_ACTION");
        	requestActions = ReportUtil.convertCommaStringToList(requestAction);
        }
        
        // Request Status
        if (params.get("09_REQUEST_STATUS") != null && params.get("09_REQUEST_STATUS").length() > 0)
        {
        	String requestStatus = params.get("09_REQUEST_STATUS");
        	requestStatuses = ReportUtil.convertCommaStringToList(requestStatus);
        }
        
        // Request Object Class
        if (params.get("10_REQUEST_CONTENT_TYPE") != null && params.get("10_REQUEST_CONTENT_TYPE").length() > 0)
        {
        	String requestContentType = params.get("10_REQUEST_CONTENT_TYPE");
        	requestContentTypes = ReportUtil.convertCommaStringToList(requestContentType);
        }
        
        if (params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")){
        		isCSV = true;
        }
    }
    
    /**
     * Returns the report description
     * @return description
     */
    public String getDescription()
    {
        return "Admin Workflow Request Report";
    }
    
    /**
     * Retrieves audits from database and returns a ReportDataSource object
     * @return ReportDataSource
     */
    public ReportDataSource getDataSource()
    {
    	// Timing spans query and bean building and is logged just before the return.
    	callStopWatchToStartTracking(sw);
    	
		// Carries query options such as the row limit, not filter values.
		Map<String,String> params = new HashMap<String,String>();
		// Each value is added right after its "?" is appended, so list order matches placeholder
		// order; every branch below keeps that pairing.
		List<Object> queryParams = new ArrayList<Object>();

		StringBuilder queryString = new StringBuilder(QUERY_BASE_findAudit);
		queryString.append(QUERY_BASE_findAudit_category);		
		// Always the AdminRequest category, which restricts the report to admin request audits.
		queryParams.add(EnumConstant.EventCategoryTO.valueOf(EnumConstant.EventCategoryTO.AdminRequest.toString()));

		if (this.eventType != null && this.eventType.size() > 0)
		{
			// With two event types this emits "and aud.type in (?  ,?) " and adds both types in
			// order.
			queryString.append(" and aud.type in (?  ");
	    	queryParams.add(eventType.get(0));
			for (int i = 1; i < eventType.size(); i++)
			{
				queryString.append(",?");
		    	queryParams.add(eventType.get(i));
			}
			queryString.append(") ");
		}
		
		try
		{
			if (this.eventStart != null && this.eventStart.length() > 0)
			{
				queryString.append("and aud.reportedTime >= ? ");
				queryParams.add(calendarDateFormat.parse(eventStart));
			}
			if (this.eventEnd != null && this.eventEnd.length() > 0)
			{
				queryString.append("and aud.reportedTime <= ? ");
				queryParams.add(calendarDateFormat.parse(eventEnd));
			}
		}
		catch (ParseException ex)
		{
			// Wrapped in an unchecked exception, so a bad date aborts the report instead of
			// silently dropping the bound.
			throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. " + ex.getMessage(), ex);
		}

		// "All" means no store filter.
		if (this.userStore != null && this.userStore.length() > 0 && !(this.userStore.equals("All"))){
			queryString.append(QUERY_BASE_findAudit_realActorUserStore);
			queryParams.add(this.userStore);
		}
		
		// Always applied, with the anonymous id inlined rather than bound.
		queryString.append ("and aud.realActorId not in ('$ANONYMOUS-USER') ");

		if (userIdList != null && userIdList.size() > 0){
			// One id goes through "like" after asterisk conversion, so wildcards work only for a
			// single id; several ids are matched exactly with "in". A null result from the
			// conversion adds no filter.
			if (userIdList.size() == 1){
				String user = ReportUtil.replaceAsterikWithPercentage(userIdList.get(0));
				if (user != null){
					queryString.append(QUERY_BASE_findAudit_realActorId);
					queryParams.add(user);
				}
			} else {
				queryString.append("and aud.realActorId in (?  ");
				queryParams.add(userIdList.get(0));
				for (int i = 1; i < userIdList.size(); i++){
					queryString.append(", ?");
					queryParams.add(userIdList.get(i));
				}
				
				queryString.append(") ");				
			}
		}
		
		if (this.requestID != null && this.requestID.length() > 0)
		{
			// The same conversion as a single user id; a null result skips the filter.
			String targetId = ReportUtil.replaceAsterikWithPercentage(this.requestID);
			if (targetId != null)
			{
				queryString.append(QUERY_BASE_findAudit_targetId);
				queryParams.add(targetId);
			}
		}
		
		// The content type, action and status filters share one pattern: a single value uses "=",
		// several use "in (?, ?...)" with each value bound in order.
		if (requestContentTypes != null && requestContentTypes.size() > 0){
			if (requestContentTypes.size() == 1){	
				String objectCls = null;
				objectCls = (requestContentTypes.get(0) != null)? requestContentTypes.get(0):null;				
				if (objectCls != null){
					queryString.append("and aud.attr5Char64 = ?  ");
					queryParams.add(objectCls);
				}
			} else {
				queryString.append("and aud.attr5Char64 in (?  ");
				queryParams.add(requestContentTypes.get(0));
				for (int i = 1; i < requestContentTypes.size(); i++){
					queryString.append(", ?");
					queryParams.add(requestContentTypes.get(i));
				}
				
				queryString.append(") ");				
			}
		}	
		
		if (requestActions != null && requestActions.size() > 0){
			if (requestActions.size() == 1){	
				String action = null;
				action = (requestActions.get(0) != null)? requestActions.get(0):null;				
				if (action != null){
					queryString.append("and aud.attr1Char16 = ?  ");
					queryParams.add(action);
				}
			} else {
				queryString.append("and aud.attr1Char16 in (?  ");
				queryParams.add(requestActions.get(0));
				for (int i = 1; i < requestActions.size(); i++){
					queryString.append(", ?");
					queryParams.add(requestActions.get(i));
				}
				
				queryString.append(") ");				
			}
		}		
		
		if (requestStatuses != null && requestStatuses.size() > 0){
			if (requestStatuses.size() == 1){		
				String status = null;
				status = (requestStatuses.get(0) != null)? requestStatuses.get(0):null;
				if (status != null){
					queryString.append("and aud.attr3Char32 = ?  ");
					queryParams.add(status);
				}
			} else {
				queryString.append("and aud.attr3Char32 in (?  ");
				queryParams.add(requestStatuses.get(0));
				for (int i = 1; i < requestStatuses.size(); i++){
					queryString.append(", ?");
					queryParams.add(requestStatuses.get(i));
				}
				
				queryString.append(") ");				
			}
		}
		
		if (getAllowedSegUUIDs()!=null && getAllowedSegUUIDs().size()>0){
			// The repository returns a possibly new query and parameter list, so both local
			// references are replaced; clauses appended afterward go onto the returned builder.
			ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams q = ReportQueryRepository.filterByAuditSegmentAuthorizationChecking(queryString, queryParams, getAllowedSegUUIDs());
			queryString = q.getQueryString();
			queryParams = q.getQueryParams();
		}
		
		if (this.eventResult != null)
		{
			queryString.append(QUERY_BASE_findAudit_result);	
			// The bound value is the enum's stored value, not its name.
			queryParams.add(eventResult.getEnumValue());
		}
		
		queryString.append("order by aud.reportedTime, aud.serverId, aud.id, aud.realActorId, aud.type asc");
		
		if (userQueryLimit != null){
			// Fetching one row over the limit lets createAuditDataSource detect overflow: with
			// limit 500, up to 501 rows return, and 501 marks the report as exceeding.
			params.put("persistence.query.limit", new Integer(userQueryLimit.intValue()+1).toString());
		} else {
			params.put("persistence.query.limit", new Integer(Integer.parseInt(ReportService.getQueryRecordLimit())+1).toString());
		}
		
		sw.lapse("queryAudit");
		J2seServerContext.getInstance().getReportService();
		List<Audit> listResult = ReportService.queryAuditAndAuditAttribute(queryString.toString(),queryParams,params);
		sw.lapse("queryAudit.returned");
		
		// An empty result gives an empty array, which still yields a valid, empty data source.
		Audit [] audit = listResult.toArray(new Audit[0]);
		ReportDataSource rds = createAuditDataSource(audit, this.getLocale(), isCSV);
		
		callStopWatchToPrintLog(sw, logger);
		return rds;
	}
    
	/**
	 * Builds a bean for each audit within the record limit that the user may see, and sets the
	 * exceed flag from the raw row count.
	 */
	private ReportDataSource createAuditDataSource(Audit [] au, String locale, boolean isCSV)
	{
		JRDataSource jds;
		
		List<AdminWorkflowRequest> beans = new ArrayList<AdminWorkflowRequest>();
		
		// Passes 0 when the user set no limit, leaving the effective cap to
		// resolveQueryRecordLimit.
		int resolvedQueryRecordLimit = resolveQueryRecordLimit(userQueryLimit != null ? userQueryLimit.intValue() : 0);
		// Attributes for all audits are loaded at once and looked up per audit by id; an audit
		// without attributes gets null from the map.
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(au);
			
		for (int i = 0; i < au.length; i++)
		{
			if (i < resolvedQueryRecordLimit)
			{
				Audit a = au[i];
				final List<AuditAttribute> auditAttrList =  auditAttrs.get(a.getId());
				// Fills the audit's fields from its attributes before the segment check and bean
				// creation read them.
				a.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
				// checking user has the report segment right to see the audit detail
				if (ReportSegmentRepository.checkUserHasSegmentRight(getAllowedSegUUIDs(), a)){
					AdminWorkflowRequest bean = new AdminWorkflowRequest(a, locale, isCSV);
					
					beans.add(bean);
				}
			}
		}
		
		// Uses au.length rather than the bean count, so rows removed by limit or segment checks do
		// not change the flag.
		boolean exceed = isReturnRecordsExceedLimit(au.length,resolvedQueryRecordLimit);
		
		jds = new JRBeanArrayDataSource(beans.toArray());
		
		if (isCSV){
			List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
			Iterator beanIterator = beans.iterator();
			while (beanIterator.hasNext()){
				IReportDataObject bean = (AdminWorkflowRequest) beanIterator.next();
				lBeans.add(bean);
			}
			// The class name uses the "$" binary form of the nested class and must follow any
			// rename; FIELD_NAMES sets the columns.
			jds =  createCSVDataSource(lBeans,"com.galtenex.am.report.AdminWorkflowRequestReport$AdminWorkflowRequest",AdminWorkflowRequest.FIELD_NAMES);
		}
		
		ReportDataSource rds = new ReportDataSource(jds,exceed);
		
		return rds;
	}
	
 	/**
     * Inner class to create a bean object with audit properties to be returned as JRDataSource
     */
    public static class AdminWorkflowRequest extends ReportDataObject implements IReportDataObject
    {
        /**
         * The adapter supplies formatted string values; the raw audit is kept alongside.
         */
        private SimpleReportModule.AuditObjectAdapter audit;
    	private Audit au;
    	private boolean isCSV;
    	
        AdminWorkflowRequest(Audit a, String locale, boolean isCSV) {
        	au = a;
            audit = new SimpleReportModule.AuditObjectAdapter(a);
            
            // Chooses the separator getMessage inserts before the result code name.
            setLineSeparatorByReportFormat(isCSV);
            this.isCSV = isCSV;
        }
        
        /**
         * A TreeSet keeps the names in alphabetical order; each name matches a getter below, such
         * as "reqId" and getReqId.
         */
        public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[]{
    			"id",
    			"serverId",
    			"realActorId",
    			"ipAddress",
    			"realActorSegmentId",
    			"actorSegmentId",
    			"reportedTime",
    			"type",
    			"reqId",
    			"reqContentType",
    			"contentSummary",
    			"workflowType",
    			"reqAction",
    			"reqStatus",
    			"changesIndex",
    			"modifiedFieldsEntry",
    			"result",
    			"message",
    		})));
        
        public String getId() { return audit.getId(); }
        public String getServerId() { return audit.getServerId(); }
        public String getRealActorId() { return audit.getRealActorId(); }
        public String getIpAddress() { return audit.getIpAddress(); }
        public String getRealActorSegmentId() { return audit.getRealActorSegmentId(); }
        public String getActorSegmentId() { return audit.getActorSegmentId(); }
        public String getReportedTime() { return audit.getReportedTime(); }
        public String getType() { return audit.getType(); }
        
        /**
         * The request getters read the same audit columns the query filters on: targetId,
         * attr5Char64, attr1Char16, attr3Char32.
         */
        public String getReqId() {return audit.getTargetId();}
        public String getReqContentType() { return audit.getAttr5Char64();}
        public String getContentSummary() { return audit.getAuditAttributeStringArrayByName("contentSummary"); }
        public String getWorkflowType() {return audit.getAuditAttributeByName("workflowType");}
        public String getReqAction() { return audit.getAttr1Char16(); }
        public String getReqStatus() { return audit.getAttr3Char32(); }
        public String getChangesIndex() { return audit.getAttr2Char16(); }
        
        public String getModifiedFieldsEntry() {
        	String modifiedFieldsEntry = audit.getAuditAttributeByName("modifiedFieldsEntry");
        	// The CSV flag selects the formatting of the modified-field entries.
        	ModifiedFieldEntryUtil m =  new ModifiedFieldEntryUtil(modifiedFieldsEntry, isCSV);
        	return m.getModifiedFieldsEntryInFormattedString();
        }

        public String getResult() { return audit.getResult(); }
        public String getMessage() {
        	// Gives "message/ " + separator + result code name; with both values null the output
        	// is "-/ -".
        	final StringBuilder message = new StringBuilder((audit.getMessage() != null ? audit.getMessage() : "-") + "/ "); 
        	final String resultCodeName = audit.getResultCodeName();
        	if (audit.getResultCodeName() != null) {
        		message.append(getLineSeparator()).append(resultCodeName);
        	} else {
        		message.append("-");
        	}
	    	return message.toString(); 
        }
    }
}
