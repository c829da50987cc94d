/*
 * Builds the data for a report of audit events on groups. setParameters must run first: it reads
 * the form values into fields, such as the target group pattern, result, date range, event types,
 * row limit and output format, and rewrites a result label in the map to its translated text.
 * getDataSource turns those fields into a parameterized audit query, adds segment-authorization
 * filtering and the order clause, and runs the query through the report service with a limit one
 * above the requested one. It hands the rows to UserModificationHistoryReport, which builds the
 * returned data source.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GroupModificationHistoryReport extends AbstractReport {
    /**
     * Pattern for the group's target id; a '*' becomes the '%' wildcard before it is bound to a
     * like clause, and a null, empty or ASTERIC value adds no id filter.
     */
    private String targetGroupId;

    private String eventStart;

    private String eventEnd;

    private EventResult eventResult;

    private boolean isCSV = false;

    private List<EnumConstant.EventTypeTO> eventList = new ArrayList<EnumConstant.EventTypeTO>();

    private List<EnumConstant.EventCategoryTO> categoryList = new ArrayList<EnumConstant.EventCategoryTO>();

    /**
     * Both date parameters must match this pattern, or getDataSource throws a JavaRuntimeException
     * while building the query.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Query fragments: each and-clause carries one placeholder, so its value must be added to
     * queryParams at the same point the clause is appended.
     */
    private static final String QUERY_BASE_findAudit = "from Audit aud ";

    private static final String QUERY_BASE_findAudit_targetId = "and aud.targetId like ? ";

    private static final String QUERY_BASE_findAudit_result = "and aud.result = ? ";

    static Logger logger = Logger.getLogger(GroupModificationHistoryReport.class);

    private StopWatch sw = StopWatch.getInstance();

    /**
     * Limit set for this report run only; when empty the default record limit applies.
     */
    private Integer userQueryLimit;

    public String getName() {
        return "Group Modification History Report";
    }

    /**
     * Appended last in getDataSource; aud.id as the final key keeps rows with equal target, time
     * and server in a fixed order.
     */
    public String getOrderByQuery() {
        return "order by aud.targetId, aud.reportedTime, aud.serverId, aud.id asc";
    }

    public void setParameters(Map<String, String> params) {
        super.setParameters(params);

        if (params.get("1_TARGET_PRINCIPAL_ID") != null)
            targetGroupId = (params.get("1_TARGET_PRINCIPAL_ID"));

        if (params.get("2_EVENT_RESULT") != null && params.get("2_EVENT_RESULT").length() > 0)
        {
            String lblResult = params.get("2_EVENT_RESULT");
            // For a label key, the result code is the single character after the first underscore,
            // e.g. "Lbl_Xyz" gives "X" for EventResult.valueOf; the map entry is then replaced by
            // the translated label so the report shows readable text.
            if (lblResult.indexOf("Lbl_") != -1)
            {
                String result = lblResult.substring(lblResult.indexOf("_") + 1, lblResult.indexOf("_") + 2);
                eventResult = EventResult.valueOf(result);

                String resultValue = ServerLabelManager.getProperty(getLocale(), lblResult);
                params.put("2_EVENT_RESULT", resultValue);
            }
            else
            {
                // A plain value is trimmed and only its first character is used as the code, e.g.
                // " X1" gives "X".
                eventResult = EventResult.valueOf(lblResult.trim().substring(0, 1));
            }
        }

        if (params.get("3_START_DATE") != null)
            eventStart = params.get("3_START_DATE");

        if (params.get("4_END_DATE") != null)
            eventEnd = params.get("4_END_DATE");

        // When absent, the list stays empty, which getDataSource treats as all group events.
        if (params.get("5_GROUP_EVENT") != null)
            eventList = ReportUtil.convertEventsToQryList(params.get("5_GROUP_EVENT"));

        if (params.get("6_QUERY_LIMIT") != null && params.get("6_QUERY_LIMIT").length() > 0)
        {
            // Integer.parseInt throws NumberFormatException on non-numeric text, so a bad limit
            // fails this call.
            userQueryLimit = Integer.parseInt(params.get("6_QUERY_LIMIT"));
        }
        if (params.get("format") != null && params.get("format").length() > 0)
        {
            // Any other format value leaves isCSV false, so rows are built for the non-CSV layout.
            if (params.get("format").equals("CSV")) isCSV = true;
        }

    }

    public String getDescription() {
        return "Group Modification History Report";
    }


    @SuppressWarnings("unchecked")
    public ReportDataSource getDataSource() {
        callStopWatchToStartTracking(sw);

        Audit[] audit = null;

        Map<String, String> params = new HashMap<String, String>();
        // Each '?' appended below needs its value added here in the same order, because the values
        // line up with the placeholders by position.
        List queryParams = new ArrayList();

        J2seServerContext.getInstance().getQueryService();
        StringBuilder queryString = new StringBuilder(QUERY_BASE_findAudit);
        // Only audit rows in these three fixed categories can appear in the report.
        queryString.append("where aud.category in (?, ?, ?) ");
        queryParams.add(EnumConstant.EventCategoryTO.Principal);
        queryParams.add(EnumConstant.EventCategoryTO.ESSO);
        queryParams.add(EnumConstant.EventCategoryTO.Privilege);

        // no events selected: report on all group events
        if (eventList.size() == 0)
        {
            eventList.addAll(ReportUtil.getEventsByObjectClass("ObjectClassGroup"));
        }
        if (eventList.size() > 0)
        {
            // Writes one placeholder per event; three events give "in (?  , ?, ?) " with their
            // three values added in list order.
            queryString.append("and aud.type in (?  ");
            queryParams.add(eventList.get(0));
            for (int i = 1; i < eventList.size(); i++)
            {
                queryString.append(", ?");
                queryParams.add(eventList.get(i));
            }
            queryString.append(") ");
        }

        queryString.append("and aud.targetId is not null and aud.targetClass = 'Group' ");

        if (targetGroupId != null && targetGroupId.length() > 0 && !targetGroupId.equals(ASTERIC))
        {
            queryString.append(QUERY_BASE_findAudit_targetId);
            // E.g. "grp*" becomes "grp%", matching ids that start with "grp"; the field itself
            // keeps the rewritten value.
            targetGroupId = targetGroupId.replace('*', '%');
            queryParams.add(targetGroupId);
        }

        if (eventResult != null)
        {
            queryString.append(QUERY_BASE_findAudit_result);
            queryParams.add(eventResult.getEnumValue());
        }

        try
        {
            if (eventStart != null && eventStart.length() > 0)
            {
                queryString.append("and aud.reportedTime >= ? ");
                queryParams.add(calendarDateFormat.parse(eventStart));
            }

            if (eventEnd != null && eventEnd.length() > 0)
            {
                queryString.append("and aud.reportedTime <= ? ");
                queryParams.add(calendarDateFormat.parse(eventEnd));
            }
        }
        catch (ParseException e)
        {
            throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. " + e.getMessage(), e);
        }

        // The repository returns a rewritten query string and parameter list, and these replace
        // the local ones so later appends go onto the filtered query.
        if (getAllowedSegUUIDs() != null && getAllowedSegUUIDs().size() > 0)
        {
            ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams q = ReportQueryRepository.filterByAuditSegmentAuthorizationChecking(
                    queryString, queryParams, getAllowedSegUUIDs());
            queryString = q.getQueryString();
            queryParams = q.getQueryParams();
        }

        // The order clause must come after every where condition, including the segment filter
        // added just above.
        queryString.append(getOrderByQuery());

        // Allow 1 report result bonus row to notify frontend that reach query
        // limit of report
        if (userQueryLimit != null)
        {
            // user input limit
            params.put("persistence.query.limit", new Integer(userQueryLimit.intValue() + 1).toString());
        }
        else
        {
            // user not input
            params.put("persistence.query.limit", new Integer(Integer.parseInt(ReportService.getQueryRecordLimit()) + 1)
                    .toString());
        }

        // The limit passed in params is one above the rows to show: a user limit of 50 asks the
        // query for 51, with ReportService.getQueryRecordLimit used when no limit was entered.
        sw.lapse("queryAudit");
        ReportService reportService = J2seServerContext.getInstance().getReportService();
        // Rows come back as IAudit and are copied into an Audit array for the shared row builder.
        List<IAudit> listResult = reportService.queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);

        sw.lapse("queryAudit.returned");
        audit = listResult.toArray(new Audit[0]);

        UserModificationHistoryReport u = new UserModificationHistoryReport();    	
        // Row building is delegated to the user report's createAuditDataSource, which receives the
        // limit without the extra row.
        ReportDataSource rds = u.createAuditDataSource(audit, getLocale(), getAllowedSegUUIDs(), isCSV,
                userQueryLimit != null ? userQueryLimit.intValue() : Integer.parseInt(ReportService.getQueryRecordLimit()));
        callStopWatchToPrintLog(sw, logger);
        return rds;
    }
}
