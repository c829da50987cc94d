/*
 * Builds the Token Activities report from audit records in the Token category. setParameters must
 * run first: it copies the "NN_"-prefixed request parameters into fields and rewrites several map
 * entries into localized display text. getDataSource then builds an object query over Audit, with
 * "?" placeholders and a parallel list of bind values, and runs it through the report service with
 * a row limit one above the configured limit. createAuditDataSource merges audit attributes into
 * each row, drops rows outside the caller's segments and wraps the rest in TokenActivities beans.
 * Jasper, or the CSV writer, reads the formatted columns from those beans' getters.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><strong>Module: AuthMachine Report Framework</strong></p>
 * <p>Class: TokenActivitiesReport</p>
 * <p>This report has the details about the Token events.</p>
 */
public class TokenActivitiesReport extends AbstractReport {

	// report parameters

	private List<String> userIdList;

	/**
	 * When false, getDataSource also excludes the system user; it stays false unless
	 * 04_INCLUDE_SYSTEM_USER contains "Yes".
	 */
	private boolean includeSystemUser;

	private String agentUserId;

	/**
	 * Raw text in the "yyyy-MM-dd HH:mm:ss" pattern of calendarDateFormat, parsed only when the
	 * query is built; eventEnd uses the same pattern.
	 */
	private String eventStart;

	private String eventEnd;

	/**
	 * Event types bound one by one into an "in" list; null or empty means all Token event types.
	 */
	private List<EnumConstant.EventTypeTO> eventTokens;

	private String userStore;

	private String agentUserStore;

	private EventResult eventResult;

	/**
	 * The serial range filter applies only when both this and toTokenSerialNum are non-empty;
	 * equal values select the single-serial form of the filter.
	 */
	private String fromTokenSerialNum;

	private String toTokenSerialNum;

	private List<String> targetIdList;

	/**
	 * Null means the default limit from ReportService.getQueryRecordLimit() is used instead.
	 */
	private Integer userQueryLimit;

	/**
	 * Prefixed with "-" to the serial numbers when comparing against aud.targetId.
	 */
	private String tokenVendor;

	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Every fragment ends with a space so fragments can be appended back to back, and each "?"
	 * must be matched by exactly one queryParams entry added in the same order.
	 */
	private static final String QUERY_BASE_findAudit = "from Audit aud ";
	
	private static final String QUERY_BASE_findAudit_category = "where aud.category = ? ";
	
	private static final String QUERY_BASE_findAudit_realActorId = "and aud.realActorId like ? ";
	
	private static final String QUERY_BASE_findAudit_targetId = "and aud.targetId like ? ";
	
	private static final String QUERY_BASE_findAudit_result = "and aud.result = ? ";
	
	private static final String QUERY_BASE_findAudit_realActorUserStore = "and aud.realActorUserStore = ? ";
	
	private static final String QUERY_BASE_findAudit_actorId = "and aud.actorId = ? ";
	
	private static final String QUERY_BASE_findAudit_actorUserStore = "and aud.actorUserStore = ? ";

	// Data Source Specific Parameters

	private boolean isCSV = false;

	
	// Static Instance

	/**
	 * The Query Service retrieving data for this report.
	 */
	private static IQueryService queryService = J2seServerContext.getInstance().getQueryService();

	/**
	 * <code>Logger</code> object for Report log&trace.
	 */
	static Logger logger = Logger.getLogger(TokenActivitiesReport.class);
	
	// Performance Monitoring
	
	/**
	 * <code>StopWatch</code> to collect time elapsed value
	 * for profiling.
	 */
	private StopWatch sw = StopWatch.getInstance();

	/**
	 * Returns name of this Report.
	 * @return name of this Report.
	 */
	public String getName() {
		return "Token Activities Report";
	}

	/**
	 * Set parameters of this Report.
	 * @param params The parameters of this Report.
	 */
	public void setParameters(Map<String, String> params) {
		// The map is read and also modified: several entries are replaced with localized display
		// text, while the fields keep the raw values used for querying.
		super.setParameters(params);
		
		// Set UserId
		if (params.get("01_USER_ID") != null) {
			String userIds = params.get("01_USER_ID");
			// A single resulting entry becomes a LIKE filter in getDataSource and several become
			// an exact "in" list.
			this.userIdList = ReportUtil.convertCommaStringToList(userIds);
		}
		// Set FromTokenSerialNum
		if (params.get("02_FROM_TOKEN_SERIAL_NUM") != null  && params.get("02_FROM_TOKEN_SERIAL_NUM").length() > 0) {
			this.fromTokenSerialNum = params.get("02_FROM_TOKEN_SERIAL_NUM");
		}
		// Set ToTokenSerialNum
		if (params.get("03_TO_TOKEN_SERIAL_NUM") != null  && params.get("03_TO_TOKEN_SERIAL_NUM").length() > 0) {
			this.toTokenSerialNum = params.get("03_TO_TOKEN_SERIAL_NUM");
		}
		// Set EventStart
		if (params.get("05_START_DATE") != null) {
			// Unlike the serial numbers, dates, users, events and targets are accepted even when
			// empty; getDataSource checks their length before using them.
			this.eventStart = params.get("05_START_DATE");
		}
		// Set EventEnd
		if (params.get("06_END_DATE") != null) {
			this.eventEnd = params.get("06_END_DATE");
		}
		// Set EventTokens
		if (params.get("07_TOKEN_EVENT") != null) {
			this.eventTokens = ReportUtil.convertEventsToQryList(params.get("07_TOKEN_EVENT"));
		}
		// Set UserStore
		if (params.get("00_USER_STORE") != null && params.get("00_USER_STORE").length() > 0) {
			this.userStore = params.get("00_USER_STORE");
			// The raw store name is kept for the query, then the map entry is overwritten with its
			// translated label for display.
			params.put("00_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(this.userStore, this.getLocale())));
		}
		// Set EventResult
		if (params.get("08_EVENT_RESULT") != null && params.get("08_EVENT_RESULT").length() > 0) {
			String lblResult = params.get("08_EVENT_RESULT");
			// Label form: the single character after the first underscore names the enum constant,
			// so "Lbl_F" gives substring(4, 5) = "F" and EventResult.valueOf("F"); an unknown
			// letter makes valueOf throw IllegalArgumentException.
			if (lblResult.indexOf("Lbl_") != -1) {
				String result = lblResult.substring(lblResult.indexOf("_") + 1, lblResult.indexOf("_") + 2);
				this.eventResult = com.galtenex.am.core.event.EventResult.valueOf(result);// "_S" or "_F"
				String resultValue = ServerLabelManager.getProperty(this.getLocale(), lblResult);
				params.put("08_EVENT_RESULT", resultValue);
			}  else {
				// For Old Audit Properties Search Criteria
				this.eventResult = com.galtenex.am.core.event.EventResult.valueOf(lblResult.trim().substring(0, 1));
			}
		}
		
		// Set Query Record Per Return Size
		if (params.get("10_QUERY_LIMIT") != null && params.get("10_QUERY_LIMIT").length() > 0) {
			// Non-numeric text makes Integer.parseInt throw NumberFormatException.
			this.userQueryLimit = Integer.parseInt(params.get("10_QUERY_LIMIT"));
		}
		
		if (params.get("11_TOKEN_VENDOR") != null && params.get("11_TOKEN_VENDOR").length() > 0) {
			this.tokenVendor = params.get("11_TOKEN_VENDOR");
		}
		
		// Data Source Specific Parameters
		// Set CSV Report Property
		if (params.get("format") != null  && params.get("format").length() > 0 && params.get("format").equals("CSV")) {
			// Only the exact, case-sensitive value "CSV" switches to CSV output.
			this.isCSV = true;
		}
		
		// Additional Parameters
		// Set IncludeSystemUser
		if (params.get("04_INCLUDE_SYSTEM_USER") != null && params.get("04_INCLUDE_SYSTEM_USER").length() > 0) {
			String includeSystemUser = params.get("04_INCLUDE_SYSTEM_USER");
			// A substring match, so any value containing "Yes", such as a label key, turns the
			// flag on; the map entry is then replaced by that value's localized label.
			if (includeSystemUser.indexOf("Yes") != -1) {
				this.includeSystemUser = true;
			}
			else {
				this.includeSystemUser = false;
			}
			params.put("04_INCLUDE_SYSTEM_USER", ServerLabelManager.getProperty(this.getLocale(), includeSystemUser));
		}
		
		// Set Agent User
		if (params.get("98_AGENT_USER_ID") != null && params.get("98_AGENT_USER_ID").length() > 0) {
			this.agentUserId = params.get("98_AGENT_USER_ID");
		}
		
		// Set Agent Userstore
		if (params.get("99_AGENT_USER_STORE") != null && params.get("99_AGENT_USER_STORE").length() > 0) {
			this.agentUserStore = params.get("99_AGENT_USER_STORE");
			params.put("99_AGENT_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(this.agentUserStore, this.getLocale())));
		}
		
		// Set Target IDs
		if (params.get("09_TARGET_ID") != null) {
			String targetIds = params.get("09_TARGET_ID");
			targetIdList = ReportUtil.convertCommaStringToList(targetIds);
		}
		
	}

	/**
	 * Returns description of this Report.
	 * @return description of this Report.
	 */
	public String getDescription() { 
		return "Token Activities Report";
	}

	/**
	 * Retrieving Data for this Report and setup to DataSource.
	 * @return datasource of the Report retrieved from database.
	 */
	public ReportDataSource getDataSource() {

		// Starts timing; callStopWatchToPrintLog at the end writes the collected lapses.
		callStopWatchToStartTracking(sw);
		
		// Options for the report service's query call, not report parameters.
		Map<String, String> params = new HashMap<String, String>();
		
		List<Object> queryParams = new ArrayList<Object>();
		/* Add Default Condition */
		StringBuilder queryString = new StringBuilder(QUERY_BASE_findAudit);
		queryString.append(QUERY_BASE_findAudit_category);
		// The Token category is always the first bind value, matching the "where aud.category = ?"
		// fragment.
		queryParams.add(EnumConstant.EventCategoryTO.valueOf(EnumConstant.EventCategoryTO.Token.toString()));
		// Add Token Events
		if (this.eventTokens != null && this.eventTokens.size() > 0) {
			// For three event types this appends " and aud.type in (?  ,?,?) " and adds three bind
			// values in list order.
			queryString.append(" and aud.type in (?  ");
			queryParams.add(this.eventTokens.get(0));
			for (int i = 1; i < this.eventTokens.size(); i++) {
				queryString.append(",?");
				queryParams.add(this.eventTokens.get(i));
			}
			queryString.append(") ");
		}
		// Add Date Range
		try {
			if (this.eventStart != null && this.eventStart.length() > 0) {
				queryString.append("and aud.reportedTime >= ? ");
				// A value that does not match the full date-time pattern, such as a date alone,
				// raises ParseException, which is rethrown below as an unchecked SystemException.
				queryParams.add(calendarDateFormat.parse(this.eventStart));
			}
			if (this.eventEnd != null && this.eventEnd.length() > 0) {
				queryString.append("and aud.reportedTime <= ? ");
				queryParams.add(calendarDateFormat.parse(this.eventEnd));
			}
		} catch (ParseException e) {
			throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. " + e.getMessage(), e);
		}
		// Add UserStore
		if (this.userStore != null && this.userStore.length() > 0 && !this.userStore.equals("All")) {
			queryString.append(QUERY_BASE_findAudit_realActorUserStore);
			queryParams.add(this.userStore);
		}
		// Anonymous actors are always excluded through quoted literals rather than bind values, so
		// queryParams gains nothing here.
		queryString.append("and aud.realActorId not in ('$ANONYMOUS-USER' ");
		// Add IncludeSystemUser
		if (!this.includeSystemUser) {
			queryString.append(", '$SYSTEM-USER') ");
		} else {
			queryString.append(") ");
		}
		// Add Agent User
		if (this.agentUserId != null && this.agentUserId.length() > 0 && !this.agentUserId.equals(ASTERIC)) {
			queryString.append(QUERY_BASE_findAudit_actorId);
			queryParams.add(this.agentUserId);
		}
		// Add Agent Userstore
		if (this.agentUserStore != null && this.agentUserStore.length() > 0 && !this.agentUserStore.equals("All")) {
			queryString.append(QUERY_BASE_findAudit_actorUserStore);
			queryParams.add(this.agentUserStore);
		}
		// Add User Id List
		if (this.userIdList != null && this.userIdList.size() > 0) {
			// Only a single id goes through replaceAsterikWithPercentage for LIKE matching, and a
			// null result adds no filter; several ids are matched exactly, with no wildcard
			// conversion.
			if (userIdList.size() == 1) {
				String user = ReportUtil.replaceAsterikWithPercentage(this.userIdList.get(0));
				if (user != null) {
					queryString.append(QUERY_BASE_findAudit_realActorId);
					queryParams.add(user);
				}
			} else {
				queryString.append("and aud.realActorId in (?  ");
				queryParams.add(this.userIdList.get(0));
				for (int i = 1; i < this.userIdList.size(); i++) {
					queryString.append(", ?");
					queryParams.add(this.userIdList.get(i));
				}
				queryString.append(") ");
			}
		}
		// Add Target Id List
		if (this.targetIdList != null && this.targetIdList.size() > 0) {
			// Same single-versus-list handling as the user ids, applied to aud.targetId.
			if (this.targetIdList.size() == 1) {
				String targetId = ReportUtil.replaceAsterikWithPercentage(targetIdList.get(0));
				if (targetId != null) {
					queryString.append(QUERY_BASE_findAudit_targetId);
					queryParams.add(targetId);
				}
			} else {
				queryString.append("and aud.targetId in (?  ");
				queryParams.add(this.targetIdList.get(0));
				for (int i = 1; i < this.targetIdList.size(); i++) {
					queryString.append(", ?");
					queryParams.add(this.targetIdList.get(i));
				}
				queryString.append(") ");
			}
		}
		// Add Serial Number Range
		StringBuilder subQry = new StringBuilder();
		if (this.fromTokenSerialNum != null && this.fromTokenSerialNum.length() > 0 && this.toTokenSerialNum != null && this.toTokenSerialNum.length() > 0) {
			if (!this.fromTokenSerialNum.equals(this.toTokenSerialNum)) {
				// Bind Variables to avoid SQL Injection.
				// General Range-Compare Serial Number
				//When UserID not equal targetId  and type is assignXXX/unAssignXXX/reassignXXXGroup 
				subQry.append("and (( aud.number1 is not null and aud.attr3Char32<= ?  and  aud.attr8Char128 >= ? ) ");
				queryParams.add(fromTokenSerialNum);
				queryParams.add(fromTokenSerialNum);

				// Audit range containing the To Token Serial Number
				subQry.append(" or ( aud.number1 is not null and aud.attr3Char32<= ?  and  aud.attr8Char128 >= ? ) ");
				queryParams.add(toTokenSerialNum);
				queryParams.add(toTokenSerialNum);
				
				// Audit range lying within the requested serial numbers
				subQry.append(" or ( aud.number1 is not null and aud.attr3Char32>= ?  and  aud.attr8Char128 <= ? ) ");
				queryParams.add(fromTokenSerialNum);
				queryParams.add(toTokenSerialNum);
				
				// Compare Serial Number Range of Audit For UserID compare
				subQry.append("or ( aud.attr3Char32 between ? and ? and  aud.attr8Char128 is null ) ");
				queryParams.add(fromTokenSerialNum);
				queryParams.add(toTokenSerialNum);
				
				// When UserID equals targetId  and type is BatchGroup/unBatchGroup and deleteByRange
				subQry.append("or ( aud.targetId between ? and ?)) ");
				queryParams.add(tokenVendor + "-" + fromTokenSerialNum);
				queryParams.add(tokenVendor + "-" + toTokenSerialNum);

			} else {
				// General Single Serial Number
				subQry.append("and (( aud.number1 is not null and aud.attr3Char32 <= ?  and  aud.attr8Char128 >= ? ) ");
				queryParams.add(fromTokenSerialNum);
				queryParams.add(toTokenSerialNum);

				// When UserID Equals TargetId and Serial Number is entered
				subQry.append("or ( aud.attr3Char32 = ? and  aud.attr8Char128 is null ) ");
				queryParams.add(fromTokenSerialNum);
				subQry.append("or ( aud.targetId = ?)) ");
				queryParams.add(tokenVendor + "-" + fromTokenSerialNum);
			}
		}
		if (subQry.length() > 0) { 
			queryString.append(subQry.toString());
		}
		// Segment Authorization Checking
		if (getAllowedSegUUIDs() != null && getAllowedSegUUIDs().size() > 0) {
			ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams q = ReportQueryRepository.filterByAuditSegmentAuthorizationChecking(queryString, queryParams, getAllowedSegUUIDs());
			queryString = q.getQueryString();
			queryParams = q.getQueryParams();
		}
		// Add Event Result
		if (this.eventResult != null) {
			// Appended after the segment filter as another "and" condition, so its bind value is
			// last in the list.
			queryString.append(QUERY_BASE_findAudit_result);
			queryParams.add(this.eventResult.getEnumValue());
		}
		// Order by reported time, then by Audit's Id and others to keep a stable order.
		queryString.append("order by aud.reportedTime, aud.serverId, aud.id, aud.realActorId, aud.type asc");
		
		// Setting Query Record Limit
		if (this.userQueryLimit != null) {
			// One row more than the limit is requested so the returned count can show that more
			// rows matched; a limit of 500 fetches up to 501.
			params.put("persistence.query.limit", new Integer(this.userQueryLimit + 1).toString());
		} else {
			params.put("persistence.query.limit", new Integer(Integer.parseInt(ReportService.getQueryRecordLimit()) + 1).toString());
		}

		// Lapses before and after the call measure only the query time.
		sw.lapse("queryAudit");
		List<Audit> listResult = J2seServerContext.getInstance().getReportService().queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);
		sw.lapse("queryAudit.returned");
		Audit[] audit = listResult.toArray(new Audit[0]);
		
		// Rows beyond the limit are still passed in, because their count decides the exceed flag.
		ReportDataSource rds = createAuditDataSource(audit, this.getLocale(), this.isCSV);

		callStopWatchToPrintLog(sw, logger);
		
		return rds;
	}

	/**
	 * Builds beans for rows below the resolved limit and returns them with a flag set from the raw
	 * row count. Rows dropped by the segment check still count toward that flag.
	 */
	private ReportDataSource createAuditDataSource(Audit[] au, String locale, boolean isCSV) {
		List<TokenActivities> beans = new ArrayList<TokenActivities>();
		// A null user limit is passed as 0, leaving resolveQueryRecordLimit to pick the value.
		int resolvedQueryRecordLimit = resolveQueryRecordLimit(this.userQueryLimit != null ? this.userQueryLimit.intValue() : 0);
		// Attributes for all fetched audits are loaded in one call and keyed by audit id.
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(au);
		for (int i = 0; i < au.length; i++) {
			if (i < resolvedQueryRecordLimit) {
				Audit a = au[i];
				List<AuditAttribute> auditAttrList = auditAttrs.get(a.getId());
				// Attributes are merged before the segment check and the bean are built, so both
				// receive the merged audit.
				a.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
				if (ReportSegmentRepository.checkUserHasSegmentRight(getAllowedSegUUIDs(), a)) {
					beans.add(new TokenActivities(a, locale, isCSV));
				}
			}
		}
		
		boolean exceed = isReturnRecordsExceedLimit(au.length, resolvedQueryRecordLimit);
		
		// Default Jasper source over the beans; for CSV it is replaced by one limited to
		// FIELD_NAMES.
		JRDataSource jds = new JRBeanArrayDataSource(beans.toArray());
		if (isCSV) {
			List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
			for (TokenActivities bean : beans) {
				lBeans.add(bean);
			}
			// The "$" form is the runtime name of the nested TokenActivities class.
			jds = createCSVDataSource(lBeans, "com.galtenex.am.report.TokenActivitiesReport$TokenActivities", 
					TokenActivities.FIELD_NAMES);
		}

		return new ReportDataSource(jds, exceed);
	}

	/**
	 * This object is used to present audit information of this Report.
	 */
	public static class TokenActivities extends ReportDataObject implements IReportDataObject {

		/**
		 * The adapter supplies formatted field values, while the raw Audit is used for number1,
		 * getField and attribute loading.
		 */
		private SimpleReportModule.AuditObjectAdapter audit;
		private Audit au;
		private String groupLabel;
		private String batchLabel;
		private String tokenLabel;
		private String unknownLabel;
		private String userLabel;
		private String appIdLabel;
		private String clearDataLabel;
		private String rangeOfTerminatedTokensLabel;
		private String rangeOfOverwrittenTokensLabel;
		private String failedTokensLabel;
		private String errorLabel;
		private String failedDeletedTokenCountLabel;
		private String failedTokenSerialRangeLabel;
		private String deletedTokenSerialRangeLabel;
		private String deletedTokenCountLabel;
		TokenActivities(Audit a, String locale, boolean isCSV) {
			this.au = a;
			this.audit = new SimpleReportModule.AuditObjectAdapter(a);
			this.groupLabel = ServerLabelManager.getProperty(locale, "Lbl_Group");			// Group
			this.batchLabel = ServerLabelManager.getProperty(locale, "Lbl_Batch");			// Batch
			this.tokenLabel = ServerLabelManager.getProperty(locale, "Lbl_Token");			// Token
			this.unknownLabel = ServerLabelManager.getProperty(locale, "Lbl_Rpt_Unknown");	// Unknown
			this.userLabel = ServerLabelManager.getProperty(locale, "Lbl_User");				// User
			this.appIdLabel = ServerLabelManager.getProperty(locale, "Lbl_TokenProperty.appId");				// Application ID
			this.clearDataLabel = ServerLabelManager.getProperty(locale, "Lbl_ClearData");	// ClearData
			this.rangeOfTerminatedTokensLabel = ServerLabelManager.getProperty(locale, "Lbl_rangefTerminatedTokens");
			this.rangeOfOverwrittenTokensLabel = ServerLabelManager.getProperty(locale, "Lbl_rangefOverwrittenTokens");
			this.failedTokensLabel = ServerLabelManager.getProperty(locale, "Lbl_failedTokens");
			this.errorLabel = ServerLabelManager.getProperty(locale, "Lbl_Error");
			this.failedDeletedTokenCountLabel = ServerLabelManager.getProperty(locale, "Lbl_FailedDeletionTokenCount");
			this.failedTokenSerialRangeLabel = ServerLabelManager.getProperty(locale, "Lbl_FailedTokenSerialRange");
			this.deletedTokenCountLabel = ServerLabelManager.getProperty(locale, "Lbl_DeletedTokenCount");
			this.deletedTokenSerialRangeLabel = ServerLabelManager.getProperty(locale, "Lbl_DeletedTokenSerialRange");
			// Sets the separator used in multi-line cells, which differs between CSV and other
			// formats.
			this.setLineSeparatorByReportFormat(isCSV);
		}
		
		/**
		 * Sorted and unmodifiable; each name maps to a getter, so "tokenCount" is read through
		 * getTokenCount().
		 */
		public final static Set<String> FIELD_NAMES =
			Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[]{
					"id", "type", "reportedTime", "result", "targetId", "realActorId",
					"rangeOfSerialNums", "tokenCount", "tokenStatus", "message", "oldTokenGroupId",
					"clearData","importEventDetails", "serverId"
			})));
		
		public String getId() {return audit.getId();}
		public String getType() {return audit.getType();}
		public String getReportedTime() {return audit.getReportedTime();}
		public String getResult() {return audit.getResult();}
		/**
		 * With app id "A1" on an AssignGroup event for group G this returns appIdLabel + " (A1), "
		 * + groupLabel + " (G)"; the ", " follows the app id even when the target part is empty.
		 */
		public String getTargetId() {
			StringBuilder targetId = new StringBuilder();
			if (this.audit.getAppId() != null && this.audit.getAppId().length() > 0) {
				targetId.append(this.appIdLabel);
				targetId.append(" (");
				targetId.append(this.audit.getAppId());
				targetId.append(")");
			}
			String targetIdPart = getTargetIdPart();
			if (targetId.length() > 0)
				targetId.append(", ");
			
			targetId.append(targetIdPart);
			
			return targetId.toString();
		}
		public String getServerId() {return audit.getServerId();}
		/**
		 * Vendor "V", attr3Char32 "100" and attr8Char128 "199" give "V (100 - 199)". Equal bounds
		 * or no upper bound give "V (100)", or "100" without a vendor. Only an upper bound gives
		 * nothing.
		 */
		public String getRangeOfSerialNums() {
			StringBuilder rangeOfSerialNums = new StringBuilder();
			if (this.audit.getAttr2Char16() != null || this.audit.getAttr3Char32() != null) { // FilterCol: tokenVendor, fromTokenSerialNum
				String serialNum = "";
				String serialNum2 = "";
				String vendor = "";
				serialNum = (this.audit.getAttr3Char32() != null) ? this.audit.getAttr3Char32().trim() : null; // FilterCol: fromTokenSerialNum
				serialNum2 = (this.audit.getAttr8Char128() != null) ? this.audit.getAttr8Char128().trim() : null; // FilterCol: toTokenSerialNum
				vendor = (this.audit.getAttr2Char16() != null) ? this.audit.getAttr2Char16().trim() : null; // FilterCol: tokenVendor
				if (!(serialNum == null && serialNum2 == null)) {
					if (serialNum != null && serialNum2 != null && !serialNum.equals(serialNum2)) {
						rangeOfSerialNums.append(vendor);
						rangeOfSerialNums.append(" (");
						rangeOfSerialNums.append(serialNum);
						rangeOfSerialNums.append(" - ");
						rangeOfSerialNums.append(serialNum2);
						rangeOfSerialNums.append(")");
					} else {
						if (vendor!=null && serialNum != null) {
							rangeOfSerialNums.append(vendor);
							rangeOfSerialNums.append(" (");
							rangeOfSerialNums.append(serialNum);
							rangeOfSerialNums.append(")");
						} else if (serialNum != null) {
							rangeOfSerialNums.append(serialNum);
						}
					}
				}
			}
			// For DeleteByRange, the deleted and failed serial ranges are appended, each on its
			// own line.
			if (this.audit.getType().equals(EventTypeTO.DeleteByRange.name())) {
				String deletionInfo = this.getDeletedTokensSerNumRange();
				if (deletionInfo != null) {
					if (rangeOfSerialNums.length() > 0)
						rangeOfSerialNums.append(this.getLineSeparator());
					rangeOfSerialNums.append(deletionInfo);
				} 
				String failedDeletionInfo = this.getFailedDeletionTokensSerNumRange();
				if (failedDeletionInfo != null) {
					if (rangeOfSerialNums.length() > 0)
						rangeOfSerialNums.append(this.getLineSeparator());
					rangeOfSerialNums.append(failedDeletionInfo);
				}
			}
			// Returns null instead of an empty string when nothing applies.
			return rangeOfSerialNums.length() > 0 ? rangeOfSerialNums.toString() : null;
		}
		
		/**
		 * Returns the label, a line break, then "(range)" from the "deletedSerialNumRange"
		 * attribute, or null when that attribute is absent.
		 */
		private String getDeletedTokensSerNumRange() {
			String deletedTokenSerNumRange = this.audit.getAuditAttributeByName("deletedSerialNumRange");
			StringBuilder deletedInfo = new StringBuilder();
			if (deletedTokenSerNumRange != null) {
				if (deletedInfo.length() > 0)
					deletedInfo.append(this.getLineSeparator());
				deletedInfo.append(this.deletedTokenSerialRangeLabel)
					.append(this.getLineSeparator()).append("(").append(deletedTokenSerNumRange).append(")");
			}
			if (deletedInfo.length() > 0)
				return deletedInfo.toString();
			
			return null;
		}
		
		/**
		 * Same shape as the serial range, using the "deletedCount" attribute and the deleted-count
		 * label.
		 */
		private String getDeletedTokensCount() {
			String deletedTokenCount = this.audit.getAuditAttributeByName("deletedCount");
			StringBuilder deletedInfo = new StringBuilder();
			if (deletedTokenCount != null) {
				deletedInfo.append(this.deletedTokenCountLabel)
					.append(this.getLineSeparator()).append("(").append(deletedTokenCount).append(")");
			}
			if (deletedInfo.length() > 0)
				return deletedInfo.toString();
			
			return null;
		}
		
		
		/**
		 * Same shape, using the "failedSerialNumRange" attribute and the failed-range label.
		 */
		private String getFailedDeletionTokensSerNumRange() {
			String failedDeletionTokenSerNumRange = this.audit.getAuditAttributeByName("failedSerialNumRange");
			StringBuilder failedInfo = new StringBuilder();
			if (failedDeletionTokenSerNumRange != null) {
				if (failedInfo.length() > 0)
					failedInfo.append(this.getLineSeparator());
				failedInfo.append(this.failedTokenSerialRangeLabel)
					.append(this.getLineSeparator()).append("(").append(failedDeletionTokenSerNumRange).append(")");
			}
			if (failedInfo.length() > 0)
				return failedInfo.toString();
			
			return null;
		}
		
		/**
		 * Same shape, using the "failedCount" attribute and the failed-count label.
		 */
		private String getFailedDeletionTokensCount(){
			String failedDeletedTokenCount = this.audit.getAuditAttributeByName("failedCount");
			StringBuilder failedInfo = new StringBuilder();
			if(failedDeletedTokenCount != null) {
				failedInfo.append(this.failedDeletedTokenCountLabel)
					.append(this.getLineSeparator()).append("(").append(failedDeletedTokenCount)
					.append(")");
			}
			if (failedInfo.length() > 0)
				return failedInfo.toString();
			
			return null;
		}
		
		public String getRealActorId() {return audit.getRealActorId();}
		/**
		 * Starts from the raw number1 value; for DeleteByRange the deleted and failed counts
		 * follow on separate lines, and null is returned if all are absent.
		 */
		public String getTokenCount() {
			StringBuilder tokenCount = new StringBuilder();
			if (this.au.getNumber1() != null)
				tokenCount.append(this.au.getNumber1().toString());
			
			if (this.audit.getType().equals(EventTypeTO.DeleteByRange.name())) {
				String deletionTokenCount = this.getDeletedTokensCount();
				if (deletionTokenCount != null) {
					if (tokenCount.length() > 0)
						tokenCount.append(this.getLineSeparator());
					tokenCount.append(deletionTokenCount);
				}
				String failedDeletionTokenCount = this.getFailedDeletionTokensCount();
				if (failedDeletionTokenCount != null) {
					if (tokenCount.length() > 0)
						tokenCount.append(this.getLineSeparator());
					tokenCount.append(failedDeletionTokenCount);
				}
			}
			return tokenCount.length() > 0 ? tokenCount.toString() : null;
		}
		/**
		 * Token status comes straight from attr1Char16, null when unset.
		 */
		public String getTokenStatus() {
			if (this.audit.getAttr1Char16() != null)
				return this.audit.getAttr1Char16();

			return null;
		}
		/**
		 * A null message and result code "X" give "-/ " + separator + "X"; with both null the
		 * result is "-/ -".
		 */
		public String getMessage() {
			StringBuilder message = new StringBuilder(this.audit.getMessage() != null ? this.audit.getMessage() : "-");
			message.append("/ ");
			String resultCodeName = this.audit.getResultCodeName();
			if (this.audit.getResultCodeName() != null) {
				message.append(this.getLineSeparator());
				message.append(resultCodeName);
			} else {
				message.append("-");
			}
			
			return message.toString();
		}
		public String getOldTokenGroupId() {return audit.getOldTokenGroupId();}
		/**
		 * Only Token-category VerifyDigitalSignature events with attr8Char128 set show clear data;
		 * this is the same column that holds the upper serial number in other events.
		 */
		public String getClearData() {
			StringBuilder label = new StringBuilder();
			if (this.audit.getCategory().equals(EventCategoryTO.Token.name()) 
					&& this.audit.getType().equals(EventTypeTO.VerifyDigitalSignature.name())
					&& this.audit.getAttr8Char128() != null) {
				label.append(this.clearDataLabel);
				label.append(this.getLineSeparator());
				label.append("(");
				label.append(this.audit.getAttr8Char128());
				label.append(")");
				
				return label.toString();
			}
			return null;
		}
		
		/**
		 * The label depends on the event type: group for the group events, batch for AssignBatch,
		 * batch and group attributes for the import events, user for Assign and Unassign, and
		 * otherwise user or token by target class.
		 */
		private String getTargetIdPart() {
			StringBuilder targetId = new StringBuilder();
			// [ReassignGroup] Audit.TargetID contain OldGroupId
			if (this.audit.getType().equals(EventTypeTO.ReassignGroup.name())
					|| this.audit.getType().equals(EventTypeTO.AssignGroup.name())
					|| this.audit.getType().equals(EventTypeTO.UnassignGroup.name())) {
				targetId.append(this.groupLabel);
				targetId.append(" (");
				targetId.append(this.audit.getTargetId());
				targetId.append(")");
			// [AssignBatch] Audit.TargetID contain BatchId
			} else if (this.audit.getType().equals(EventTypeTO.AssignBatch.name())) {
				targetId.append(this.batchLabel);
				targetId.append(" (");
				targetId.append(this.audit.getTargetId());
				targetId.append(")");
			// [Import] Audit.TargetID contain Token SerialNumberRange List
			} else if (this.audit.getType().equals(EventTypeTO.Import.name()) || this.audit.getType().equals(EventTypeTO.ImportPin.name())
					|| this.audit.getType().equals(EventTypeTO.TriggerTokenPinMailerPrinting.name())) {
				// Only show [Group] and [Batch] column;
				this.au.retrieveAttributesSelectively(J2seServerContext.getInstance());
				String tokenGroup = (String)au.getField("tokenGroup");
				String tokenBatch = (String)au.getField("tokenBatch");
				// Batch is written before group, e.g. batchLabel + " (B1) " + groupLabel + "
				// (G1)".
				if (tokenBatch != null) {
					targetId.append(this.batchLabel);
					targetId.append(" (");
					targetId.append(tokenBatch);
					targetId.append(") ");
				}
				if (tokenGroup != null) {
					targetId.append(this.groupLabel);
					targetId.append(" (");
					targetId.append(tokenGroup);
					targetId.append(")");
				}
			// [Assign][Unassign] Audit.TargetID contain UserId show [User]
			} else if (this.audit.getType().equals(EventTypeTO.Assign.name())
					|| this.audit.getType().equals(EventTypeTO.Unassign.name())) {
				targetId.append(this.userLabel);
				targetId.append(" (");
				// A missing target shows the localized unknown label instead of an empty pair of
				// parentheses.
				if (this.audit.getTargetId() != null)
					targetId.append(this.audit.getTargetId());
				else
					targetId.append(this.unknownLabel);
				targetId.append(")");
			} else {
				// Show [Token], [Group] and [Batch] in one Column
				if (this.audit.getTargetId() != null) {
					// The label is chosen by comparing the target class with the User object class
					// name; any other class is shown as a token.
					if (this.audit.getTargetClass().equals(EnumConstant.ObjectClass.User.name()))
						targetId.append(this.userLabel);
					else 
						targetId.append(this.tokenLabel);
					targetId.append(" (");
					targetId.append(this.audit.getTargetId());
					targetId.append(") ");
				} else {
					targetId.append("-");
				}
				// Only show [Group] and [Batch] column;
				if (this.au.isComplete() == false)
					this.au.retrieveAttributesSelectively(J2seServerContext.getInstance());
				String tokenGroup = (String)au.getField("tokenGroup");
				String tokenBatch = (String)au.getField("tokenBatch");
				if (tokenBatch != null) {
					// The batch is preceded by ", " only when a target was written, and the group
					// only when a batch was; target plus group alone are joined by the trailing
					// space.
					if (this.audit.getTargetId() != null)
						targetId.append(", ");
					targetId.append(this.batchLabel);
					targetId.append("(");
					targetId.append(tokenBatch);
					targetId.append(") ");
				}
				if (tokenGroup != null) {
					if (tokenBatch != null)
						targetId.append(", ");
					targetId.append(this.groupLabel);
					targetId.append(" (");
					targetId.append(tokenGroup);
					targetId.append(") ");
				}
			}
			return targetId.toString();
		}
		/**
		 * Joins the array with the delimiter and inserts a line separator before every 20th item,
		 * so the delimiter follows the break: twenty items give "s1,...,s19" + separator + ",s20".
		 */
		private String convertJSONArrayToCommaStr(JSONArray serialNums, String delimiter) throws JSONException{
			StringBuilder returnBuffer = new StringBuilder();
			if (serialNums != null && serialNums.length() > 0) {
				int count = 0;
				for (int i = 0; i < serialNums.length(); i++) {
					// Break the line after every 19 serial numbers
					if (count == 19) {
							returnBuffer.append(this.getLineSeparator());
							count = 0;
					}
					String str = serialNums.getString(i);
					if (returnBuffer.length() > 0)
						returnBuffer.append(delimiter);
					returnBuffer.append(str);
					count++;
				}
			}
			return returnBuffer.toString();
		}
		
		/**
		 * Attributes are loaded for any incomplete audit, but only Import events produce text;
		 * other types return an empty string, never null.
		 */
		public String getImportEventDetails(){
			StringBuilder data = new StringBuilder();
			if(au.isComplete()==false)
				au.retrieveAttributesSelectively(J2seServerContext.getInstance());
			if (this.audit.getType().equals(EventTypeTO.Import.name())) {
				if (au.getField("terminatedTokenSerialRange") != null)
					data.append(rangeOfTerminatedTokensLabel).append(au.getField("terminatedTokenSerialRange"));
				if (au.getField("overwrittenTokenSerNumsRange") != null) {
					if (data.length() > 0)
						data.append(this.getLineSeparator());
					data.append(rangeOfOverwrittenTokensLabel).append(au.getField("overwrittenTokenSerNumsRange"));
				}
				if (au.getField("failedTokenSerNumsWithReason") != null) {
					if (data.length() > 0)
						data.append(this.getLineSeparator());
					data.append(errorLabel).append(" - ").append(failedTokensLabel);
					// The stored value is JSON text mapping each error to its array of serial
					// numbers.
					data.append(this.convertFailedTokensJSONToStringArray(au.getField("failedTokenSerNumsWithReason").toString()));
				}
			}
			return data.toString();
		}	
		
		/**
		 * A parse failure only prints the stack trace and leaves json null, giving an empty
		 * result.
		 */
		private String convertFailedTokensJSONToStringArray(String JSONString) {
			JSONObject json = null;
			try {
				json = new JSONObject(JSONString);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			StringBuilder data = new StringBuilder();
			if (json != null && JSONString != null && JSONString.length() > 0) {
				// Errors appear in the order JSONObject.keys() yields them, each on a new line;
				// {"E1":["s1","s2"]} gives "E1" + separator + "[s1,s2]".
				for (Iterator i = json.keys(); i.hasNext();) {
					String error = (String) i.next();
					try {
						if (data.length() > 0)
							data.append(this.getLineSeparator());
						JSONArray serialNums = json.get(error)!=null ? (JSONArray)(json.get(error)) : null;
						if (serialNums != null) {
							data.append(error);
							data.append(this.getLineSeparator());
							data.append("[");
							String commaStr = convertJSONArrayToCommaStr(serialNums, ",");
							// A joined list equal to the marker "to_be_set" is left out, leaving
							// empty brackets.
							if (commaStr != null && commaStr.length() > 0 && !commaStr.equals("to_be_set"))
								data.append(commaStr);
							data.append("]");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return data.toString();
		}
	}
}
