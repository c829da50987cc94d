/*
 * Builds the User Modification History report from audit records whose target is a user.
 * setParameters copies the request parameters into instance fields. getDataSource turns those
 * fields into a query with positional parameters and asks the report service for matching Audit
 * rows, capped at one more than the record limit. createAuditDataSource completes each audit from
 * its attributes and drops rows the caller's segments do not allow. It wraps the rest in
 * PrincipalModificationHist beans for a Jasper bean data source, or a CSV data source when the
 * format is CSV, so setParameters must run before getDataSource.
 */
package com.galtenex.am.report;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

/**
 * This is the report class for the report type
 * <b>User Modification History Report</b>.
 */
public class UserModificationHistoryReport extends AbstractReport {

	//Selected options param.
	private String targetUserId;
    private String eventStart;
    private String eventEnd;
    private EventResult eventResult;
    
    /**
     * Empty means no event filter was chosen, and getDataSource then fills this list with the user
     * object class events so the query still limits event types.
     */
    private List<EnumConstant.EventTypeTO> eventList = new ArrayList<EnumConstant.EventTypeTO>();
    
    /**
     * Parses the start and end date parameters; a value not in this pattern makes getDataSource
     * throw a JavaRuntimeException. SimpleDateFormat keeps parse state, so each report instance
     * holds its own copy.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String QUERY_BASE_findAudit = "from Audit aud ";
    private static final String QUERY_BASE_findAudit_targetId = "and aud.targetId like ? ";
    private static final String QUERY_BASE_findAudit_result = "and aud.result = ? ";
    
    /**
     * Set only when the format parameter is exactly CSV; it selects the CSV data source and is
     * passed to each bean to pick its line separator.
     */
    private boolean isCSV = false;
    
    private Logger logger = Logger.getLogger(UserModificationHistoryReport.class);
    
    private StopWatch sw = StopWatch.getInstance();
    /**
     * Held per report instance, so a run that passes no 6_QUERY_LIMIT uses the default limit.
     */
    private Integer userQueryLimit = null;
    /**
     * @return the name of this report
     */
    public String getName() {
		return "User Modification History Report";
    }
    
    /**
     * Sorts by target, then time, server and id, so each user's changes are grouped in time order;
     * getDataSource appends it last, after every condition.
     */
    public String getOrderByQuery() {
    	return "order by aud.targetId, aud.reportedTime, aud.serverId, aud.id  asc";
	}
    
    /**
     * Each field changes only when its parameter is present, so a missing parameter leaves the
     * field's earlier value in place.
     */
    public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		if (params.get("1_TARGET_PRINCIPAL_ID") != null) {
            this.targetUserId = params.get("1_TARGET_PRINCIPAL_ID") ;
        }
        if (params.get("2_EVENT_RESULT") != null
                && params.get("2_EVENT_RESULT").length() > 0) {
        	String lblResult = params.get("2_EVENT_RESULT");
            // A label key of the form Lbl_X... yields the single character after the first
            // underscore as the EventResult name. The parameter is then overwritten with the
            // localized label so the report shows readable text, and any other value uses its
            // first non-blank character.
            if(lblResult.indexOf("Lbl_") != -1){
            	String result = lblResult.substring(lblResult.indexOf("_")+1, (lblResult.indexOf("_")+2));            	        	
            	this.eventResult = EventResult.valueOf(result);
            	String resultValue = ServerLabelManager.getProperty(getLocale(), lblResult);
            	params.put("2_EVENT_RESULT", resultValue);
            }else{
            	 this.eventResult = EventResult.valueOf(
            			 lblResult.trim().substring(0, 1));
            }        	
        }
        if (params.get("3_START_DATE") != null ) {
            this.eventStart = params.get("3_START_DATE");
        }
        if (params.get("4_END_DATE") != null) {
            this.eventEnd = params.get("4_END_DATE") ;
        }

        if (params.get("5_USER_EVENT") != null) {
            this.eventList = ReportUtil.convertEventsToQryList(
                    params.get("5_USER_EVENT"));
        }
        
        // Integer.parseInt throws NumberFormatException for a non-numeric limit.
        if (params.get("6_QUERY_LIMIT") != null
        		&& params.get("6_QUERY_LIMIT").length() > 0) {  // query limit
        	this.userQueryLimit =  Integer.parseInt(params.get("6_QUERY_LIMIT"));
        }        
        if (params.get("format") != null
               	&& params.get("format").length() > 0
               	&& params.get("format").equals("CSV")) {
        	
        	this.isCSV = true;
        }
	}
	
	/**
     * @return description of the report
     */
    public String getDescription() {
        return "User Modification History Report";
    }
  
    /**
     * Retrieves the <code>JRDataSource</code> that contains the data to render
     * for the report.
     */
    public ReportDataSource getDataSource() {

    	Map<String, String> params = new HashMap<String, String>();
    	List queryParams = new ArrayList();
		J2seServerContext.getInstance().getQueryService();

		// Positional ? markers and queryParams grow in step: each condition adds its values in the
		// same order as its markers, and the two must stay aligned for the query to bind
		// correctly.
		StringBuilder queryString = new StringBuilder(QUERY_BASE_findAudit);
		// add where condition -- EventCategory
		queryString.append("where aud.category in (?, ?, ?, ?, ?) ");
		queryParams.add(EnumConstant.EventCategoryTO.Principal);
		queryParams.add(EnumConstant.EventCategoryTO.Password);
		queryParams.add(EnumConstant.EventCategoryTO.ESSO);
		queryParams.add(EnumConstant.EventCategoryTO.Privilege);
		queryParams.add(EnumConstant.EventCategoryTO.Token);
		

		// add where condition -- all EventTypes related with Users

		if (eventList.size() == 0) {
			eventList.addAll(ReportUtil
					.getEventsByObjectClass("ObjectClassUser"));
		}
		// With three events the clause reads "and aud.type in (?  , ?, ?) " with three matching
		// values.
		if (eventList.size() > 0) {
			queryString.append("and aud.type in (?  ");
			queryParams.add(eventList.get(0));
			for (int i = 1; i < eventList.size(); i++) {
				queryString.append(", ?");
				queryParams.add(eventList.get(i));
			}
			queryString.append(") ");
		}

		queryString.append("and aud.targetId is not null and aud.targetClass = 'User' ");

		// add where condition -- target user

		if (targetUserId != null && targetUserId.length() > 0) {
			// Apart from the ASTERIC value, each * becomes % for the like match, so a*b matches
			// any id starting with a and ending with b.
			if (!targetUserId.equals(ASTERIC)) {
				queryString.append(QUERY_BASE_findAudit_targetId);
				targetUserId = targetUserId.replace('*', '%');
				queryParams.add(targetUserId);
			}
		}

		try {
			if (eventStart != null && eventStart.length() > 0) {
				queryString.append("and aud.reportedTime >= ? ");
				queryParams.add(calendarDateFormat.parse(eventStart));
			}

			if (eventEnd != null && eventEnd.length() > 0) {
				queryString.append("and aud.reportedTime <= ? ");
				queryParams.add(calendarDateFormat.parse(eventEnd));
			}
		} catch (ParseException e) {
			throw new SystemException.JavaRuntimeException(
					"Exception while parse report calendar date. "
							+ e.getMessage(), e);
		}

		if (eventResult != null) {
			queryString.append("and aud.result = ? ");
			queryParams.add(eventResult.getEnumValue());
		}

		//Segment AuthorizationChecking if allowed segment UUID set is not null or no empty.
		if (getAllowedSegUUIDs() != null && getAllowedSegUUIDs().size() > 0 ) {
			ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams q= ReportQueryRepository.filterByAuditSegmentAuthorizationChecking(queryString, queryParams, getAllowedSegUUIDs());
			queryString = q.getQueryString();
			queryParams = q.getQueryParams();
		}
		queryString.append(getOrderByQuery());
		
		//Query one record more than the limit so that exceeding the limit can be detected.
		if(userQueryLimit != null){
			params.put("persistence.query.limit", new Integer(userQueryLimit.intValue() + 1).toString());
		}else{
			params.put("persistence.query.limit", new Integer(Integer.parseInt(ReportService.getQueryRecordLimit()) + 1).toString());
		}
		sw.lapse("queryAudit");
		List<Audit> listResult = J2seServerContext.getInstance().getReportService().queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);
		sw.lapse("queryAudit.returned");
		Audit[] audit = listResult.toArray(new Audit[0]);
		
		// The limit itself, not the one-higher fetch size, is passed on, so createAuditDataSource
		// can tell when more rows came back than the limit.
		ReportDataSource rds = createAuditDataSource(audit, getLocale(), getAllowedSegUUIDs(),isCSV,
				userQueryLimit != null ? userQueryLimit.intValue() : Integer.parseInt(ReportService.getQueryRecordLimit()));
		
		callStopWatchToPrintLog(sw,logger);

		return rds;
    }
   
    
    /**
     * Rows are turned into beans only while their index is below the resolved limit; the full
     * array length goes to isReturnRecordsExceedLimit to set the exceed flag. Attributes for all
     * audits are fetched in one call and looked up by audit id.
     */
    public ReportDataSource createAuditDataSource(Audit[] au, String locale, HashSet<String> segUUIDs, boolean isCSV, int userQueryLimit){
    	Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(au);

		List<PrincipalModificationHist> beans = new ArrayList<PrincipalModificationHist>();
		int resolvedQueryRecordLimit = resolveQueryRecordLimit(userQueryLimit);
		for(int i = 0; i < au.length; i++){
			if(i < (resolvedQueryRecordLimit)){
				Audit audit = au[i];
				List<AuditAttribute> auditAttrList = auditAttrs.get(audit.getId());

				// Completion happens before the segment check and the bean are built, so both see
				// the filled-in fields.
				audit.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);

				if (ReportSegmentRepository.checkUserHasSegmentRight(segUUIDs, audit)) {
					if (audit.getType().equals(EnumConstant.EventTypeTO.ModifyUser) || audit.getType().equals(EnumConstant.EventTypeTO.ModifyGroup)) {
						beans.add(new PrincipalModificationHist(audit, locale, isCSV));
					} else {
						beans.add(new PrincipalModificationHist(audit, locale, isCSV));
					}
				}
			}
		}
		boolean exceed = isReturnRecordsExceedLimit(au.length, resolvedQueryRecordLimit);
		JRBeanArrayDataSource jds = new JRBeanArrayDataSource(beans.toArray());
		ReportDataSource rds = new ReportDataSource(jds, exceed);
		// The CSV source is built from the same beans, names the nested class by its binary name
		// with $, and carries an exceed flag of false.
		if(isCSV){
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
			for (Iterator iterator = beans.iterator(); iterator.hasNext();) {
				PrincipalModificationHist bean = (PrincipalModificationHist)iterator.next();
				csvBeans.add(bean);
			}
			JRDataSource jrds = this.createCSVDataSource(csvBeans, "com.galtenex.am.report.UserModificationHistoryReport$PrincipalModificationHist", PrincipalModificationHist.FIELD_NAMES);
			rds = new ReportDataSource(jrds, false);
		}
		return rds;
    }
	/**
	 * One report row per audit: most getters read the locale-formatted EventsReport.Events view,
	 * while getTargetId and getMessage read the raw Audit.
	 */
	public static class PrincipalModificationHist extends ReportDataObject implements IReportDataObject {

		private EventsReport.Events audit;
		private Audit a;

		PrincipalModificationHist(Audit a, String locale, boolean isCSV) {
			this.audit = new EventsReport.Events(a, locale, isCSV);
			this.a = a;
			setLineSeparatorByReportFormat(isCSV);
		}
		
		/**
		 * Sorted, unmodifiable names of the bean properties handed to the CSV source; getClientId
		 * and getAttr3Char32 are not listed.
		 */
		public static final Set<String> FIELD_NAMES = Collections
			.unmodifiableSet(new TreeSet(Arrays.asList(new String[] { "id", "type",
				"reportedTime", "serverId", "result", "ipAddress",
				"attr1Char16", "attr2Char16", "attr5Char64", "attr6Char64",
				"realActorId", "targetId", "message", "modifiedFields",
				"targetIdCumTargetClass" })));

		public String getId() {
			return audit.getId();
		}

		public String getReportedTime() {
			return audit.getReportedTime();
		}

		public String getRealActorId() {
			return audit.getRealActorId();
		}

		public String getServerId() {
			return audit.getServerId();
		}

		public String getIpAddress() {
			return audit.getIpAddress();
		}

		public String getTargetId() {
			return a.getTargetId();
		}
		
		/**
		 * Returns the Events view's target id, whereas getTargetId returns the raw Audit's.
		 */
		public String getTargetIdCumTargetClass() {
			return audit.getTargetId();
		}
		
		public String getType() {
			return audit.getType();
		}

		public String getResult() {
			return audit.getResult();
		}

		public String getClientId() {
			return audit.getClientId().length() > 0 ? audit.getClientId() : "-";
		}

		/**
		 * Null or empty attribute values are shown as "-".
		 */
		public String getAttr1Char16() {
			return audit.getAttr1Char16() != null && audit.getAttr1Char16().length() > 0 ? audit.getAttr1Char16() : "-";
		}

		public String getAttr2Char16() {
			return audit.getAttr2Char16() != null && audit.getAttr2Char16().length() > 0 ? audit.getAttr2Char16() : "-";
		}

		public String getAttr3Char32() {
			return audit.getAttr3Char32() != null && audit.getAttr3Char32().length() > 0 ? audit.getAttr3Char32() : "-";
		}

		public String getAttr5Char64() {
			return audit.getAttr5Char64() != null && audit.getAttr5Char64().length() > 0 ? audit.getAttr5Char64() : "-";
		}

		public String getAttr6Char64() {
			return audit.getAttr6Char64() != null && audit.getAttr6Char64().length() > 0 ? audit.getAttr6Char64() : "-";
		}

		public String getMessage() {
			return a.getMessage();
		}
		
		/**
		 * Reads the Events view's modified fields together with their old values.
		 */
		public String getModifiedFields() {
			return audit.getModifiedFieldsWithOldValues();
		}
	}

}
