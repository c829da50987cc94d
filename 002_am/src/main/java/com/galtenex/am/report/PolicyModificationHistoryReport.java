/*
 * Builds a policy modification history report from audit records. setParameters reads the event
 * result, the date range and an optional query limit from the parameter map. It also fixes the
 * event types and categories to the Policy, Modification and AuthnConfig groups. getDataSource
 * builds an Audit query string with positional ? placeholders, adding each bound value to
 * queryParams in the same order, and may narrow the query to allowed segments. It runs the query
 * through ReportService with a limit one above the requested one.
 * UserModificationHistoryReport.createAuditDataSource then formats the Audit records.
 * setParameters must be called first.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.report.ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PolicyModificationHistoryReport extends AbstractReport {

	private String eventStart;
	private String eventEnd;
	private EventResult eventResult;
	private boolean isCSV = false;
	/**
	 * Both lists are appended to and never cleared, so calling setParameters twice lists each type
	 * and category twice in the query.
	 */
	private List<EventTypeTO> eventList = new ArrayList<EventTypeTO>();
	private List<EventCategoryTO> categoryList = new ArrayList<EventCategoryTO>();
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final String QUERY_BASE_findAudit = "from Audit aud ";
	/**
	 * Begins with "and", so it must come after the where clause that getDataSource opens.
	 */
	private static final String QUERY_BASE_findAudit_result = "and aud.result = ? ";

	static Logger logger = Logger.getLogger(PolicyModificationHistoryReport.class);
	private StopWatch sw = StopWatch.getInstance();
	private Integer userQueryLimit;

	public String getName() {
		return "Policy Modification History Report";
	}

	public String getOrderByQuery() {
		// Rows are grouped by target and then ordered by time, and aud.id comes last to break
		// ties.
		return "order by aud.targetId, aud.reportedTime, aud.serverId, aud.id asc";
	}

	public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		if (params.get("1_EVENT_RESULT") != null && params.get("1_EVENT_RESULT").length() > 0) {
			String lblResult = params.get("1_EVENT_RESULT");
			// A label key gives the single character right after the first underscore as the
			// result code. EventResult.valueOf throws IllegalArgumentException if that character
			// is not a constant name.
			if (lblResult.indexOf("Lbl_") != -1) {
				String result = lblResult.substring(lblResult.indexOf("_") + 1,
						lblResult.indexOf("_") + 2);
				eventResult = EventResult.valueOf(result);
				String resultValue = ServerLabelManager.getProperty(getLocale(), lblResult);
				// Puts the localized label in place of the key so the report shows readable text.
				params.put("1_EVENT_RESULT", resultValue);
			} else {
				// A raw value must not be blank, because substring(0, 1) on the trimmed empty
				// string throws.
				eventResult = EventResult.valueOf(lblResult.trim().substring(0, 1));
			}

		}

		if (params.get("2_START_DATE") != null) {
			eventStart = params.get("2_START_DATE");
		}

		if (params.get("3_END_DATE") != null) {
			eventEnd = params.get("3_END_DATE");
		}

		// userQueryLimit stays null when this parameter is missing or empty, and getDataSource
		// then uses the limit from ReportService.
		if (params.get("4_QUERY_LIMIT") != null && params.get("4_QUERY_LIMIT").length() > 0) {
			userQueryLimit = Integer.parseInt(params.get("4_QUERY_LIMIT"));
		}

		eventList.addAll(EnumConstant.EVENT_TYPES.get(EventCategoryTO.Policy));
		eventList.addAll(EnumConstant.EVENT_TYPES.get(EventCategoryTO.Modification));
		eventList.addAll(EnumConstant.EVENT_TYPES.get(EventCategoryTO.AuthnConfig));

		categoryList.add(EventCategoryTO.Policy);
		categoryList.add(EventCategoryTO.Modification);
		categoryList.add(EventCategoryTO.AuthnConfig);

		if (params.get("format") != null && params.get("format").length() > 0) {
			if (params.get("format").equals("CSV")) {
				isCSV = true;
			}
		}

	}

	public String getDescription() {
		return "Policy Modification History Report";
	}

	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		Map<String, String> params = new HashMap<String, String>();
		List queryParams = new ArrayList();
		J2seServerContext.getInstance().getQueryService();

		StringBuilder queryString = new StringBuilder(QUERY_BASE_findAudit);

		// Target class names are written into the query as quoted enum names rather than bound as
		// parameters.
		if (ObjectClass.ALL_POLICIES != null && ObjectClass.ALL_POLICIES.size() > 0) {
			queryString.append("where aud.targetId is not null and aud.targetClass in (");
			boolean first = true;
			for (ObjectClass o : ObjectClass.ALL_POLICIES.toArray(new ObjectClass[0])) {
				if (!first) {
					queryString.append(", ");
				}
				queryString.append("'");
				queryString.append(o.name());
				queryString.append("'");
				first = false;
			}
			queryString.append(") ");
		}

		// Each ? is added together with its value so placeholders and queryParams stay aligned.
		// Three event types give "in (?  , ?, ?)" with three values.
		if (eventList.size() > 0) {
			queryString.append(" and aud.type in (?  ");
			queryParams.add(eventList.get(0));
			for (int i = 1; i < eventList.size(); i++) {
				queryString.append(", ?");
				queryParams.add(eventList.get(i));
			}
			queryString.append(") ");
		}

		if (categoryList.size() > 0) {
			queryString.append(" and aud.category in (?  ");
			queryParams.add(categoryList.get(0));
			for (int i = 1; i < categoryList.size(); i++) {
				queryString.append(",?");
				queryParams.add(categoryList.get(i));
			}
			queryString.append(") ");
		}

		if (eventResult != null) {
			queryString.append(QUERY_BASE_findAudit_result);
			queryParams.add(eventResult.getEnumValue());
		}

		try {
			// A malformed date is not skipped: it is rethrown as JavaRuntimeException and stops
			// the report.
			if (eventStart != null && eventStart.length() > 0) {
				queryString.append("and aud.reportedTime >= ? ");
				queryParams.add((calendarDateFormat.parse(eventStart)));
			}

			if (eventEnd != null && eventEnd.length() > 0) {
				queryString.append("and aud.reportedTime <= ? ");
				queryParams.add((calendarDateFormat.parse(eventEnd)));
			}
		} catch (ParseException e) {
			throw new JavaRuntimeException("Exception while parse report calendar date. "
					+ e.getMessage(), e);
		}

		// Both the query and its parameter list are replaced by the returned pair, which keeps the
		// segment clause and its values aligned.
		if (this.getAllowedSegUUIDs() != null && this.getAllowedSegUUIDs().size() > 0) {
			// Use Audit SEGMENT AUTHORIZATION CHECKING
			QueryStringParams q = ReportQueryRepository
					.filterByAuditSegmentAuthorizationChecking(queryString, queryParams,
							this.getAllowedSegUUIDs());
			queryString = q.getQueryString();
			queryParams = q.getQueryParams();
		}

		// The order-by clause goes on after any segment filter so that it stays at the end of the
		// query.
		queryString.append(this.getOrderByQuery());

		// Set Query Limit if there has been queryLimit setting in Report
		if (userQueryLimit != null) {
			params.put("persistence.query.limit", new Integer(userQueryLimit + 1).toString());
		} else { // Otherwise read it from the Report Settings.
			// The stored setting is parsed here, so a non-numeric value throws
			// NumberFormatException.
			params.put("persistence.query.limit", new Integer(
					Integer.parseInt(ReportService.getQueryRecordLimit()) + 1).toString());
		}

		sw.lapse("queryAudit");
		J2seServerContext.getInstance().getReportService();
		List<Audit> listResult = ReportService.queryAuditAndAuditAttribute(queryString.toString(),
				queryParams, params);
		sw.lapse("queryAudit.returned");

		Audit[] audit = listResult.toArray(new Audit[0]);

		// Formatting is handed to UserModificationHistoryReport, and userQueryLimit may be null
		// here.
		UserModificationHistoryReport u = new UserModificationHistoryReport();
		ReportDataSource rds = u.createAuditDataSource(audit, getLocale(), this
				.getAllowedSegUUIDs(), isCSV, userQueryLimit);
		callStopWatchToPrintLog(sw, logger);
		return rds;
	}

}
