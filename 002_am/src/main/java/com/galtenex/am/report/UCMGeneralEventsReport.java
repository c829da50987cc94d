/*
 * Builds the data for the UCM general events audit report. setParameters copies the request map
 * into fields, and getDataSource turns those fields into a UCMAuditSearchCriteria, asks the UCM
 * service for matching audit records and converts up to the row limit of them into UCMObject
 * beans. setParameters must run before getDataSource, because the dates, event filter, sort order,
 * limit and CSV flag are all read from the fields it fills. The beans go out either as a
 * JasperReports bean array source or, for CSV, through createCSVDataSource with FIELD_NAMES,
 * together with a flag saying whether the result was cut at the limit.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMAuditObject;
import com.galtenex.am.dto.bean.UCMAuditSearchCriteria;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

public class UCMGeneralEventsReport extends AbstractReport {
    private IServerContext context = J2seServerContext.getInstance();
    private IUCMService service = context.getUCMService();
    /**
     * Parses the incoming start and end dates and formats every time shown in the rows, so report
     * input and output share one pattern with seconds precision.
     */
    private SimpleDateFormat calendarDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String timeSegment;
    private String startDate;
    private String endDate;
    private String actorUserStore;
    private String actorUserId;
    private String credentialId;
    private String targetResourceId;
    /**
     * Starts as "All", but setParameters replaces it with whatever the map holds, including null;
     * getDataSource treats null, empty and "All" alike as no event-type filter.
     */
    private String eventType = "All";
    private String eventResult;
    /**
     * Property names handed to the search criteria as sort keys, in priority order; rebuilt on
     * every setParameters call.
     */
    private List<String> sortingFields = new ArrayList<String>();
    private StopWatch sw = StopWatch.getInstance();
    private Logger logger = Logger.getLogger(UCMUserCredentialReport.class);
    /**
     * Held per report instance; a limit set here stays in place until another non-empty value
     * replaces it.
     */
    private Integer userQueryLimit;
    
    /**
     * setParameters only ever sets this to true and never resets it, so a later call without
     * format CSV leaves an earlier CSV choice in place.
     */
    private boolean isCSV = false;

    private static final String OPTION_SORTING_REQUESTUUID_REPORTEDTIME = "Lbl_SortBy_RequestUUID_ReportedTime";

    @Override
    public String getName() {
        return "UCMGeneralEventsReport";
    }

    @Override
    public String getDescription() {
        return "UCM General Event Report";
    }

    @Override
    public void setParameters(Map<String, String> params) {
        super.setParameters(params);

        // The untranslated value is kept in actorUserStore for the query; only the map copy is
        // rewritten for display.
        if (params.get("00_USER_STORE") != null) {
            actorUserStore = params.get("00_USER_STORE");
            //checking and convert +ALL+ of User store label name to +ALL+
            params.put("00_USER_STORE", checkIsLabelTranslate(
                    ReportUtil.checkAndTranslateUserStoreConstant(actorUserStore, getLocale())));
        }
        actorUserId = params.get("01_USER_ID");

        timeSegment = params.get("02_TIME_SEGMENT");
        startDate = params.get("03_START_DATE");
        endDate = params.get("04_END_DATE");

        targetResourceId = params.get("05_TARGET_RESOURCE_ID");
        credentialId = params.get("06_CREDENTIAL_ID");

        eventType = params.get("07_EVENT_TYPE");

        eventResult = params.get("08_EVENT_RESULT");

        // A non-numeric limit makes Integer.parseInt throw NumberFormatException out of this
        // method.
        if (params.get("09_QUERY_LIMIT") != null && params.get("09_QUERY_LIMIT").length() > 0) {
            userQueryLimit = Integer.parseInt(params.get("09_QUERY_LIMIT"));
        }

        // Cleared first so repeated setParameters calls don't stack sort keys. The request-UUID
        // option sorts by attr4Char32 and then reportedTime; any other value, including null,
        // sorts by reportedTime alone.
        this.sortingFields.clear();
        String optionSorting = params.get("10_SORTING");
        if (OPTION_SORTING_REQUESTUUID_REPORTEDTIME.equalsIgnoreCase(optionSorting)) {
            this.sortingFields.add("attr4Char32");
            this.sortingFields.add("reportedTime");
        } else {
            this.sortingFields.add("reportedTime");
        }
        
        if (params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")) {
            isCSV = true;
        }
        
    }

    /**
     * Runs the audit search and builds the report rows. A date that fails to parse has its stack
     * trace printed and leaves that bound at 0, epoch milliseconds, and the search still runs.
     */
    @Override
    public ReportDataSource getDataSource() {
        Collection<UCMObject> tbColl = new ArrayList<UCMObject>();
        long dateStart = 0, dateEnd = 0;

        callStopWatchToStartTracking(sw);

        try {
            dateStart = calendarDateFormat.parse(startDate).getTime();
            dateEnd = calendarDateFormat.parse(endDate).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        UCMAuditSearchCriteria criteria = new UCMAuditSearchCriteria();

        // The event type parameter is a comma-separated list of EventTypeTO names; names that
        // valueOf rejects are logged at debug level and skipped, so one bad entry doesn't drop the
        // rest.
        if (eventType != null && eventType.length() > 0 && !eventType.equals("All")) {
            List<String> eventTypeList = ReportUtil.convertCommaStringToList(eventType);
            for (String evtType : eventTypeList) {
                //set event type, check if found then add into
                try {
                    EnumConstant.EventTypeTO evtTypeTO = EnumConstant.EventTypeTO.valueOf(evtType);
                    criteria.addEventType(evtTypeTO);
                } catch (Exception e) {
                    this.logger.debug("Failed to get event type object of " + evtType, e);
                }
            }

        }

        // Any result other than "All" is narrowed to two outcomes: the Successful name maps to
        // SUCCESSFUL, and every other value, for example "Failed", maps to FAILED.
        if (!eventResult.equals("All")) {
            criteria.setResult(eventResult.equals(EnumConstant.EventResultTO.Successful.name())
                    ? EventResult.SUCCESSFUL.getEnumValue() : EventResult.FAILED.getEnumValue());
        }
        // Only a case-insensitive "true" turns the time segment on; null or any other text leaves
        // it off.
        criteria.setUseTimeSegment((timeSegment != null) && timeSegment.equalsIgnoreCase("true"));
        criteria.setDateFrom(dateStart);
        criteria.setDateTo(dateEnd);
        criteria.setActorUserStore(actorUserStore);
        criteria.setActorUserId(actorUserId);
        criteria.setCredentialId(credentialId);
        criteria.setTargetResourceId(targetResourceId);
        // The actor user store also serves as the criteria's user store, so both filters receive
        // the same value.
        criteria.setUserStore(actorUserStore);
        criteria.setLocale(getLocale());
        criteria.setSortingFields(this.sortingFields);

        // The query asks for one row more than the limit so that a larger result can be noticed: a
        // user limit of 100 sends "101". Without a user limit, the record limit from ReportService
        // is used, plus one.
        Map<String, String> params = new HashMap<String, String>();
        if (userQueryLimit != null) {
            params.put("persistence.query.limit", new Integer(userQueryLimit + 1).toString());
        } else {
            params.put("persistence.query.limit",
                    new Integer(Integer.parseInt(ReportService.getQueryRecordLimit()) + 1).toString());
        }
        
        List<UCMAuditObject> data =
                this.service.findAuditByCriteria(J2seServerContext.getInstance().getServerSession(), criteria, params);

        Iterator<UCMAuditObject> iterator = data.iterator();

        // 0 is passed to the resolver when no user limit is set. The resolved value, not the
        // fetched count, bounds how many rows the loop builds.
        int resolvedQueryRecordLimit = resolveQueryRecordLimit(userQueryLimit != null ? userQueryLimit.intValue() : 0);

        UCMAuditObject ucmAuditObject = null;
        for (int i = 0; iterator.hasNext() && i < resolvedQueryRecordLimit; i++) {
            ucmAuditObject = iterator.next();
            String checkoutExpiryTime;
            // A missing checkout expiry stays null instead of being passed to format.
            if (ucmAuditObject.getCheckoutExpiryTime() == null) {
                checkoutExpiryTime = null;
            } else {
                checkoutExpiryTime = calendarDateFormat.format(ucmAuditObject.getCheckoutExpiryTime());
            }
            // Reported time is epoch milliseconds formatted with the same pattern as the date
            // parameters; the numeric id becomes its decimal string.
            UCMObject ucmObject = new UCMObject(Long.toString(ucmAuditObject.getId()),
                    calendarDateFormat.format(new java.util.Date(ucmAuditObject.getReportedTime())),
                    ucmAuditObject.getCredentialId(), ucmAuditObject.getUserName(), ucmAuditObject.getEventType(),
                    ucmAuditObject.getEventResult(), ucmAuditObject.getEventMessage(), ucmAuditObject.getGatewayId(),
                    ucmAuditObject.getFunctionalId(), ucmAuditObject.getSharedRootId(), ucmAuditObject.getActorIpAddress(),
                    ucmAuditObject.getUserStore(), ucmAuditObject.getTargetResourceId(), ucmAuditObject.getClientType(),
                    ucmAuditObject.getRequestUUID(), ucmAuditObject.getRequestTitle(), ucmAuditObject.getServerId(),
                    ucmAuditObject.getDeviceId(), ucmAuditObject.getNextApprover(), ucmAuditObject.getCustodian(),
                    ucmAuditObject.getAutoLauncherHost(), checkoutExpiryTime, this.isCSV);

            tbColl.add(ucmObject);

        }

        callStopWatchToPrintLog(sw, logger);

        // Compares the full fetched count, which can be one past the limit because of the extra
        // row requested, with the resolved limit.
        boolean exceed = isReturnRecordsExceedLimit(data.size(), resolvedQueryRecordLimit);

        JRDataSource jds = new JRBeanArrayDataSource(tbColl.toArray());
        // For CSV, the same beans are handed to createCSVDataSource with the nested class's binary
        // name (with the $ separator) and FIELD_NAMES; the bean array source built above is then
        // discarded.
        if (isCSV) {
            List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
            for (Iterator iterator2 = tbColl.iterator(); iterator2.hasNext();) {
                IReportDataObject bean = (IReportDataObject) iterator2.next();
                lBeans.add(bean);
            }
            jds = createCSVDataSource(lBeans, "com.galtenex.am.report.UCMGeneralEventsReport$UCMObject", UCMObject.FIELD_NAMES);
        }
        return new ReportDataSource(jds, exceed);
    }

    /**
     * One immutable report row with every value already turned into text; the CSV flag goes to
     * setLineSeparatorByReportFormat in the base class.
     */
    public static class UCMObject extends ReportDataObject implements IReportDataObject {
        private final String id;
        private final String reportedTime;
        private final String credentialId;
        private final String userId;
        private final String eventType;
        private final String eventResult;
        private final String eventMessage;
        private final String gatewayId;
        private final String functionalId;
        private final String sharedRootId;
        private final String ipAddr;
        private final String userStore;
        private final String resId;
        private final String clientType;
        private final String requestUUID;
        private final String requestTitle;
        private final String serverId;
        private final String deviceId;
        private final String nextApprover;
        private final String custodian;
        private final String autoLauncherHost;

        private final String checkoutExpiryTime;

        
        public UCMObject(String id, String reportedTime, String credentialId, String userId, String eventType,
                String eventResult, String eventMessage, String gatewayId, String functionalId, String sharedRootId,
                String ipAddr, String userStore, String resId, String clientType, String requestUUID, String requestTitle,
                String serverId, String deviceId, String nextApprover, String custodian, String autoLauncherHost,
                String checkoutExpiryTime, boolean isCSV) {
            super();
            this.id = id;
            this.reportedTime = reportedTime;
            this.credentialId = credentialId;
            this.userId = userId;
            this.eventType = eventType;
            this.eventResult = eventResult;
            this.eventMessage = eventMessage;
            this.gatewayId = gatewayId;
            this.functionalId = functionalId;
            this.sharedRootId = sharedRootId;
            this.ipAddr = ipAddr;
            this.userStore = userStore;
            this.resId = resId;
            this.clientType = clientType;
            this.requestUUID = requestUUID;
            this.requestTitle = requestTitle;
            this.serverId = serverId;
            this.deviceId = deviceId;
            this.nextApprover = nextApprover;
            this.custodian = custodian;
            this.autoLauncherHost = autoLauncherHost;
            this.checkoutExpiryTime = checkoutExpiryTime;
            setLineSeparatorByReportFormat(isCSV);
        }
        
        /**
         * Bean property names passed to createCSVDataSource. The TreeSet keeps them in
         * alphabetical order, not field order, and the wrapper makes the set unmodifiable. A new
         * column needs both a getter and an entry here.
         */
        public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(
                "id",
                "reportedTime",
                "credentialId",
                "userId",
                "eventType",
                "eventResult",
                "eventMessage",
                "gatewayId",
                "functionalId",
                "sharedRootId",
                "ipAddr",
                "userStore",
                "resId",
                "clientType",
                "requestUUID",
                "requestTitle",
                "serverId",
                "deviceId",
                "nextApprover",
                "custodian",
                "autoLauncherHost",
                "checkoutExpiryTime"
        )));
        
        public String getId() {
            return id;
        }

        public String getReportedTime() {
            return reportedTime;
        }

        public String getCredentialId() {
            return credentialId;
        }

        public String getUserId() {
            return userId;
        }

        public String getEventType() {
            return eventType;
        }

        public String getEventResult() {
            return eventResult;
        }

        public String getEventMessage() {
            return eventMessage;
        }

        public String getGatewayId() {
            return gatewayId;
        }

        public String getFunctionalId() {
            return functionalId;
        }

        public String getSharedRootId() {
            return sharedRootId;
        }

        public String getIpAddr() {
            return ipAddr;
        }

        public String getUserStore() {
            return userStore;
        }

        public String getResId() {
            return resId;
        }

        public String getClientType() {
            return clientType;
        }

        public String getRequestUUID() {
            return this.requestUUID;
        }

        public String getRequestTitle() {
            return this.requestTitle;
        }

        public String getServerId() {
            return this.serverId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getNextApprover() {
            return this.nextApprover;
        }

        public String getCustodian() {
            return custodian;
        }

        public String getAutoLauncherHost() {
            return autoLauncherHost;
        }

        public String getCheckoutExpiryTime() {
            return checkoutExpiryTime;
        }

    }

}
