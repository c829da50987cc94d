/*
 * Builds the data for a report of failed UAM authorization audit events, filtered by user, user
 * store, IP address, date range, application and client. setParameters copies the numbered request
 * parameters into fields and rewrites some map entries for display, so it must run before
 * getDataSource. getDataSource builds a query string and a positional argument list side by side,
 * fetches matching audit records through ReportService, and hands them to createAuditDataSource.
 * That method completes each record from its attributes, drops records outside the caller's
 * segments, and wraps the rest as FailedUAMAuthorizationByAppRes beans in a Jasper or CSV data
 * source.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

public class FailedUAMAuthorizationByAppResReport extends AbstractReport {
	
	/**
	 * Holds the raw store value used by the query, while the parameter map entry is replaced with
	 * a translated label for display.
	 */
	private String userStore;
	private List<String> userIdList; // userId is referred to the value of realActorId (multi select and with wildcard)
	private String actorIPAddress;
	private String eventStart;
	private String eventEnd;
	private List<String> applicationIdList; // multi select and with wildcard
	private String sortedOrder;
	/**
	 * Start and end dates must match this pattern exactly, or getDataSource throws a runtime
	 * exception wrapping the ParseException.
	 */
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String clientId;
	
	/**
	 * Set only when the format parameter equals "CSV" exactly, case included.
	 */
	private boolean isCSV = false;
	
	/**
	 * Per instance, so a report whose parameters carry no 8_QUERY_LIMIT uses the default limit.
	 */
	private Integer userQueryLimit ;
	
	/**
	 * Each fragment below begins with "and" and carries exactly one placeholder, so it can only
	 * follow the where clause and must be paired with one added argument.
	 */
	private static final String QUERY_BASE_findAudit = "from Audit aud ";
	private static final String QUERY_BASE_findAudit_realActorId = "and aud.realActorId like ? ";
	private static final String QUERY_BASE_findAudit_result = "and aud.result = ? ";
	private static final String QUERY_BASE_findAudit_realActorUserStore = "and aud.realActorUserStore = ? ";
	private static final String QUERY_BASE_findAudit_clientIPAddr = "and aud.actorIpAddress = ? ";
	private static final String QUERY_BASE_findAudit_clientID = "and aud.clientId like ? ";
	private static final String QUERY_BASE_findAudit_appId = "and aud.targetId like ? ";
	
	private static Logger logger = Logger.getLogger(FailedUAMAuthorizationByAppResReport.class);
	private StopWatch sw =  StopWatch.getInstance();
	
	@Override
	public String getName() {
		return "Failed UAM Authorization By Application Resource Report";
	}

	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		if(params.get("0_USER_STORE") != null && params.get("0_USER_STORE").length() > 0){
			userStore = params.get("0_USER_STORE");
			params.put("0_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(userStore, getLocale())));
		}
		
		if(params.get("1_USER_ID") != null){
			String userIds = params.get("1_USER_ID");
			// The comma-separated list is kept as given; getDataSource decides between LIKE and IN
			// based on its size.
			userIdList = ReportUtil.convertCommaStringToList(userIds);
		}
		
		// A blank value or the wildcard constant leaves the IP filter off, so "*" means any
		// address; a kept value is stored untrimmed.
		if(params.get("2_CLIENT_IP_ADDRESS") != null && !params.get("2_CLIENT_IP_ADDRESS").trim().equals("") && !params.get("2_CLIENT_IP_ADDRESS").trim().equals(AbstractReport.ASTERIC) && !params.get("2_CLIENT_IP_ADDRESS").trim().equals(AbstractReport.ASTERIC)){
			actorIPAddress = params.get("2_CLIENT_IP_ADDRESS");
		}
		
		if(params.get("3_START_DATE") != null){
			eventStart = params.get("3_START_DATE");
		}
		
		if(params.get("4_END_DATE") != null){
			eventEnd = params.get("4_END_DATE");
		}
		
		if(params.get("5_APPLICATION_ID") != null){
			String applicationIds = params.get("5_APPLICATION_ID");
			if(applicationIds!=null && applicationIds.length()>0)
				applicationIdList = ReportUtil.convertCommaStringToList(applicationIds);
		}
		
		if(params.get("6_CLIENT_ID") != null){
			clientId = params.get("6_CLIENT_ID");
		}
		
		if(params.get("7_SORTED_ORDER") != null){
			sortedOrder = params.get("7_SORTED_ORDER");
			// The raw option is replaced with the result of checkOptionValueIsLabel, and
			// getDataSource later compares that result with localized labels.
			sortedOrder = checkOptionValueIsLabel("7_SORTED_ORDER", params.get("7_SORTED_ORDER"), params);
		}
		// Always written back, so the entry becomes null when no sort order was supplied.
		params.put("7_SORTED_ORDER", sortedOrder);
	
		if(params.get("8_QUERY_LIMIT") != null && params.get("8_QUERY_LIMIT").length() > 0){
			// Integer.parseInt throws NumberFormatException on a non-numeric value; an empty
			// string is skipped, so the default limit applies.
			userQueryLimit = Integer.parseInt(params.get("8_QUERY_LIMIT"));
		}
		
		if(params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")){
			isCSV = true;
		}

	}
	
	@Override
	public String getDescription() {
		
		return "Failed UAM Authorization By Application Resource Report";
	}

	@Override
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		Map<String,String> params = new HashMap<String,String>();
		// Every "?" appended to queryString needs its argument added at the same position. With
		// only a start date set, the list begins [UAM category, Authz type, start date].
		List queryParams = new ArrayList(); // keep query arguement must in same order as query
		J2seServerContext.getInstance().getQueryService();
		StringBuilder queryString = new StringBuilder(QUERY_BASE_findAudit);
		
		queryString.append("where aud.category = ? ");
		queryParams.add(EnumConstant.EventCategoryTO.UAM); // UAM category
		
		queryString.append("and aud.type = ? ");
		queryParams.add(EnumConstant.EventType.UAM.Authz); // UAM authorization type
		
		// Each date bound is optional; an empty or null string adds no clause.
		try {
			if(eventStart != null && eventStart.length() > 0){
				queryString.append("and aud.reportedTime >= ? ");
				queryParams.add(calendarDateFormat.parse(eventStart));
			}
	
			if(eventEnd != null && eventEnd.length() > 0){
				queryString.append("and aud.reportedTime <= ? ");
				queryParams.add(calendarDateFormat.parse(eventEnd));
			}
		} catch (ParseException e) {			
			throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. " + e.getMessage(), e);
		}
		
		// The two reserved actor ids and null actors are always excluded.
		queryString.append("and aud.realActorId not in ('$ANONYMOUS-USER' ");
		queryString.append(", '$SYSTEM-USER') ");
		queryString.append("and aud.realActorId is not null ");
		
		// A single user id is matched with LIKE after '*' becomes '%'. Several ids use an exact IN
		// list without wildcard conversion, so "alice,bob" appends "in (?  , ?) " with arguments
		// alice and bob.
		if(userIdList != null && userIdList.size() > 0){
			if(userIdList.size() == 1){
				String user = ReportUtil.replaceAsterikWithPercentage(userIdList.get(0));
				if(user != null){
					queryString.append(QUERY_BASE_findAudit_realActorId);
					queryParams.add(user);
				}
			}
			else{
				queryString.append("and aud.realActorId in (?  ");
				queryParams.add(userIdList.get(0));
				for(int i=1; i < userIdList.size(); i++){
					queryString.append(", ?");
					queryParams.add(userIdList.get(i));
				}
				queryString.append(") ");
			}
		}
		
		// "All" means no user store restriction.
		if(userStore != null && userStore.length() > 0 && !userStore.equals("All")){
			queryString.append(QUERY_BASE_findAudit_realActorUserStore);
			queryParams.add(userStore);
		}
		
		// Only failed results are reported, whatever the other filters are.
		queryString.append(QUERY_BASE_findAudit_result);
		queryParams.add(EventResult.FAILED.getEnumValue());
		
		
		if(actorIPAddress != null && actorIPAddress.length() > 0){
			queryString.append(QUERY_BASE_findAudit_clientIPAddr);
			queryParams.add(actorIPAddress);
		}
		
		if(applicationIdList != null && applicationIdList.size() > 0){
			if(applicationIdList.size() == 1){
				String appId = applicationIdList.get(0);
				// A single entry is matched with LIKE after '*' becomes '%'; a null result adds
				// no application filter.
				if(ReportUtil.replaceAsterikWithPercentage(appId) != null){
					queryString.append(QUERY_BASE_findAudit_appId);
					queryParams.add(ReportUtil.replaceAsterikWithPercentage(appId));
				}
			}
			else{
				queryString.append("and aud.targetId in (?  ");
				queryParams.add(applicationIdList.get(0));
				for(int i=1; i < applicationIdList.size(); i++){
					queryString.append(", ?");
					queryParams.add(applicationIdList.get(i));
				}
				queryString.append(") ");
			}
		}
		
		if(clientId != null && clientId.length() > 0){
			queryString.append(QUERY_BASE_findAudit_clientID);
			queryParams.add(ReportUtil.replaceAsterikWithPercentage(clientId));
		}
		
		// restrict to audit records within the segments the user may see
		if(getAllowedSegUUIDs() != null && getAllowedSegUUIDs().size() > 0){
			// The helper returns a new query string and argument list, so both must be reassigned
			// together to keep the placeholders aligned.
			ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams q = ReportQueryRepository.filterByAuditSegmentAuthorizationChecking(queryString, queryParams, getAllowedSegUUIDs());
			queryString = q.getQueryString();
			queryParams = q.getQueryParams();
		}
		
		// If the sort value matches neither localized label, no order by clause is added and row
		// order is left to the query.
		if(sortedOrder != null && sortedOrder.length() > 0){
			String paramSortedByUserId = ServerLabelManager.getProperty(getLocale(), "Lbl_AuditRpt_ActorUserId");
			String paramSortedByAppId = ServerLabelManager.getProperty(getLocale(), "Lbl_TokenProperty.appId");
			if(sortedOrder.equals(paramSortedByUserId)){
				queryString.append("order by aud.targetId, aud.attr5Char64 , aud.realActorId, aud.reportedTime, aud.serverId, aud.id ");
			}
			else if(sortedOrder.equals(paramSortedByAppId)){
				queryString.append("order by aud.targetId, aud.attr5Char64, aud.reportedTime, aud.serverId, aud.id ");
			}
		}
		
		// Fix the query limit in find audit
		if(userQueryLimit != null){
			// The query asks for one row more than the limit, e.g. a limit of 100 requests 101.
			// createAuditDataSource builds beans only below the resolved limit and passes the full
			// returned count to isReturnRecordsExceedLimit.
			params.put("persistence.query.limit", new Integer(userQueryLimit.intValue()+1).toString());
		}
		else{
			// Default query limit 
			params.put("persistence.query.limit", new Integer(Integer.parseInt(ReportService.getQueryRecordLimit())+1).toString());
		}
		sw.lapse("findAuditRecords");		
		J2seServerContext.getInstance().getReportService();
		List<IAudit> listResult = ReportService.queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);
		sw.lapse("findAuditRecords.returned");
		// Every returned element must be an Audit, or toArray throws ArrayStoreException.
		Audit[] audit = listResult.toArray(new Audit[0]);		
		
		ReportDataSource rds = createAuditDataSource(audit, getLocale(), super.getAllowedSegUUIDs(), isCSV);
		callStopWatchToPrintLog(sw, logger);
		return rds;
	}
	
	/**
	 * Takes the records in query order and returns a data source that also carries the exceed flag
	 * for the non-CSV case.
	 */
	public ReportDataSource createAuditDataSource(Audit[] auditRecords, String locale, HashSet<String> segUUIDs, boolean isCSV){
		
		// Batch retrieve audit attributes corresponding to found audit records
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(auditRecords);
		
		// An unset limit is passed as 0 to resolveQueryRecordLimit.
		int resolvedQueryRecordLimit = resolveQueryRecordLimit(userQueryLimit != null ? userQueryLimit.intValue() : 0);
		List<FailedUAMAuthorizationByAppRes> beans = new ArrayList<FailedUAMAuthorizationByAppRes>();
	    for(int i=0; i<auditRecords.length; i++){
	    	// Records at or beyond the resolved limit are read but skipped.
	    	if(i < resolvedQueryRecordLimit){
		        /* get audit records */
		    	Audit auditRecord = auditRecords[i];	
		    	// complete the audit fields from the batch-retrieved attributes
		    	List<AuditAttribute> auditAttrList = auditAttrs.get(auditRecord.getId());
		    	auditRecord.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
				// check if user has right, otherwise not included
				if(ReportSegmentRepository.checkUserHasSegmentRight(segUUIDs, auditRecord) == true) {
			    	beans.add(new FailedUAMAuthorizationByAppRes(auditRecord, locale, isCSV));
				}
	    	}
	    }
	  
	    // Uses the raw returned count, not the number of beans kept after the segment filter.
	    boolean exceed = isReturnRecordsExceedLimit(auditRecords.length, resolvedQueryRecordLimit);	    
	    
		JRBeanArrayDataSource jds = new JRBeanArrayDataSource(beans.toArray());			
		ReportDataSource rds = new ReportDataSource(jds, exceed);
		
		// For CSV the bean data source is replaced by one built from the same beans, and the
		// exceed flag is then always false.
		if(isCSV){
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
			for(FailedUAMAuthorizationByAppRes bean : beans){
				csvBeans.add(bean);
			}
			// The nested class is named in binary form with '$', so this string must follow any
			// rename or move.
			JRDataSource jrds = createCSVDataSource(csvBeans, "com.galtenex.am.report.FailedUAMAuthorizationByAppResReport$FailedUAMAuthorizationByAppRes", FailedUAMAuthorizationByAppRes.FIELD_NAMES);
			rds = new ReportDataSource(jrds, false);
		}
		
		return rds;
	}

	
	/**
	 * Row bean exposing one audit record through SimpleReportModule.AuditObjectAdapter; its getter
	 * names match FIELD_NAMES.
	 */
	public static class FailedUAMAuthorizationByAppRes extends ReportDataObject implements IReportDataObject {
		
		private SimpleReportModule.AuditObjectAdapter audit;
		
		FailedUAMAuthorizationByAppRes(Audit auditRecord, String locale, boolean isCSV){
			this.audit = new SimpleReportModule.AuditObjectAdapter(auditRecord);
			
			// The line separator depends on whether the output is CSV.
			setLineSeparatorByReportFormat(isCSV);
		}
		
		/**
		 * The TreeSet keeps these names in alphabetical order, not in the order listed.
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(
				new TreeSet<String>(
						Arrays.asList(
								"id", 
								"reportedTime",
								"serverId",
								"ipAddress",
								"method",
								"resource",
								"targetId",
								"realActorId", 
								"message", 
								"clientId", 
								"clientType"
						)
				)
		);
		
		public String getId() { 
			return audit.getId();
		}
		 
		public String getServerId() {
			return this.audit.getServerId();
		}
	
		public String getRealActorId() { 
			return this.audit.getRealActorId();
		}
		 
		public String getReportedTime() {
			return this.audit.getReportedTime();  
		}
		
		public String getIpAddress() {
			return this.audit.getIpAddress();
		}
	
		public String getClientType() {
			return this.audit.getClientType() != null ? this.audit.getClientType() : null;
		}
	
		public String getClientId(){
			return this.audit.getClientId() != null ? this.audit.getClientId() : null;
		}
	
		/**
		 * The method column comes from attr7Char64 and may be null.
		 */
		public String getMethod() {
			return this.audit.getAttr7Char64() != null ? this.audit.getAttr7Char64() : null ;
		}
		
		/**
		 * Message, target id and resource show "-" when absent, while the other getters may return
		 * null.
		 */
		public String getMessage() {
			return (this.audit.getMessage() != null ? this.audit.getMessage() : "-");
		}
	
		public String getTargetId() {
			return (this.audit.getTargetId() != null ? this.audit.getTargetId() : "-");
		}
	
		/**
		 * The resource column comes from attr5Char64, the same field used in both sort orders.
		 */
		public String getResource() {
			return (this.audit.getAttr5Char64() != null ? this.audit.getAttr5Char64() : "-");
		}
	}
}
